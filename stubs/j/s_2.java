package j;

/**
 * Stand-in for the Facebook SDK's exception, under the name FacebookLogin uses.
 */
public class s_2 extends RuntimeException {
    public s_2(String message) {
        super(message);
    }
}

package j;

/**
 * Stand-in for the Facebook SDK's callback, under the name FacebookLogin uses: success, cancel,
 * and a(error).
 */
public interface p_2<T> {
    void onSuccess(T result);

    void onCancel();

    void a(s_2 error);
}

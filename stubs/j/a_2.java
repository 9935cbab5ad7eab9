package j;

import java.util.Date;

/**
 * Stand-in for the Facebook SDK's access token, under the name FacebookLogin uses: a user ID, a
 * token and its expiry, and the process's current token (kept while the process lives, set by the
 * login manager).
 */
public class a_2 {
    private static volatile a_2 current;

    private final String token;
    private final String userId;
    private final Date expires;

    public a_2(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    /** The current token, or null. */
    public static a_2 d() {
        return current;
    }

    /** Makes the token current; null clears it. */
    public static void setCurrentAccessToken(a_2 token) {
        current = token;
    }

    /** Whether the token has expired. */
    public boolean o() {
        return new Date().after(expires);
    }

    /** The user ID. */
    public String n() {
        return userId;
    }

    /** The token. */
    public String m() {
        return token;
    }
}

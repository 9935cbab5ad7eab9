package k0;

import j.a_2;

/**
 * Stand-in for the Facebook SDK's login result, under the name FacebookLogin uses: a() is the
 * access token.
 */
public class g0_2 {
    private final a_2 accessToken;

    public g0_2(a_2 accessToken) {
        this.accessToken = accessToken;
    }

    public a_2 a() {
        return accessToken;
    }
}

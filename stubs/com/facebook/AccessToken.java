package com.facebook;

import java.util.Date;

/**
 * Stand-in for the Facebook SDK's AccessToken: a user ID, a
 * token and its expiry, and the process's current token (kept while the process lives, set by the
 * login manager).
 */
public class AccessToken {
    private static volatile AccessToken current;

    private final String token;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    /** Null when there is none. */
    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Makes the token current; null clears it. */
    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}

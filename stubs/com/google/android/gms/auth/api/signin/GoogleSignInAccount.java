package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in's account: its ID, its ID token and when the token expires; like
 * the real one, it counts as expired from five minutes before that.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String idToken;
    private final long expirationTimeSecs;

    public GoogleSignInAccount(String id, String idToken, long expirationTimeSecs) {
        this.id = id;
        this.idToken = idToken;
        this.expirationTimeSecs = expirationTimeSecs;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() / 1000 >= expirationTimeSecs - 300;
    }

    long getExpirationTimeSecs() {
        return expirationTimeSecs;
    }
}

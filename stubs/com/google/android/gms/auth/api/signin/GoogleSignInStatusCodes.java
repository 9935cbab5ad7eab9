package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in's status codes (with the common ones it inherits that the
 * sign-in stand-ins use).
 */
public final class GoogleSignInStatusCodes {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int INTERNAL_ERROR = 8;
    public static final int SIGN_IN_FAILED = 12500;
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInStatusCodes() {
    }
}

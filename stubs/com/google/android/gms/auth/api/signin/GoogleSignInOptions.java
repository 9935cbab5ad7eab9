package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in's options, with the builder calls GoogleLogin makes: the profile,
 * and the web client ID an ID token is asked for.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null);

    final boolean profile;
    final String serverClientId;

    private GoogleSignInOptions(boolean profile, String serverClientId) {
        this.profile = profile;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private boolean profile;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            profile = options.profile;
            serverClientId = options.serverClientId;
        }

        public Builder requestProfile() {
            profile = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(profile, serverClientId);
        }
    }
}

/*
 * Stand-in for the Google Sign-In class GoogleSignInOptions.
 * Here the options are only built and handed to GoogleSignIn.getClient; they change nothing.
 * Written for this project from the app's calls; not the vendor's code.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() { }

    public static final class Builder {

        public Builder(GoogleSignInOptions options) { }

        /**
         * Ignored here; the account's email is returned regardless.
         */
        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}

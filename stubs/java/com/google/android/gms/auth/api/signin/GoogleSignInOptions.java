/*
 * STAND-IN for Google Sign-In's options (play-services-auth), not the real library. Sign-in
 * services are not rebuilt here; the options only exist so that the app can build its client
 * the usual way. The stand-in's answer always carries the email.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {}

    public static final class Builder {

        public Builder(GoogleSignInOptions options) {}

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}

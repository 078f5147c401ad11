/*
 * Stand-in for Google Play services (not on these machines): Google Sign-In. The signed-in account
 * and the scopes granted to it are kept in the application's own storage; Google's account and
 * consent screens are the host, played by the start or a test through hostChooses / hostGrants.
 * See README.md.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /**
     * Only the email flag is kept; the real options also hold requested scopes, extensions and id
     * or profile requests.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

    final boolean requestEmail;

    private GoogleSignInOptions(boolean requestEmail) {
        this.requestEmail = requestEmail;
    }

    public static final class Builder {
        private boolean requestEmail;

        public Builder(GoogleSignInOptions options) {
            requestEmail = options.requestEmail;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestEmail);
        }
    }
}

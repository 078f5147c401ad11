/*
 * Stand-in for Google Play services (not on these machines): Google Sign-In. The signed-in account
 * and the scopes granted to it are kept in the application's own storage; Google's account and
 * consent screens are the host, played by the start or a test through hostChooses / hostGrants.
 * See README.md.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    /** Opens Google's account screen, which answers with the chosen account. */
    public Intent getSignInIntent() {
        // The intent carries none of the client's options, unlike Play services' sign-in intent.
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }
}

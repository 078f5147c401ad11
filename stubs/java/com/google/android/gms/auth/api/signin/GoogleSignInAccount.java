/*
 * Stand-in for Google Play services (not on these machines): Google Sign-In. The signed-in account
 * and the scopes granted to it are kept in the application's own storage; Google's account and
 * consent screens are the host, played by the start or a test through hostChooses / hostGrants.
 * See README.md.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds only an email and granted scopes; Play services' account also gives id, display name and
 * tokens.
 */
public class GoogleSignInAccount {
    private final String email;
    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(String email, Set<Scope> grantedScopes) {
        this.email = email;
        this.grantedScopes = grantedScopes;
    }

    public String getEmail() {
        return email;
    }

    public Set<Scope> getGrantedScopes() {
        return new HashSet<>(grantedScopes);
    }
}

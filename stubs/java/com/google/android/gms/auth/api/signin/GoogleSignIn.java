/*
 * Stand-in for Google Play services (not on these machines): Google Sign-In. The signed-in account
 * and the scopes granted to it are kept in the application's own storage; Google's account and
 * consent screens are the host, played by the start or a test through hostChooses / hostGrants.
 * See README.md.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String ACTION_CONSENT = "com.google.android.gms.auth.GOOGLE_CONSENT";
    private static final String EXTRA_EMAIL = "email";
    private static final String EXTRA_SCOPES = "scopes";
    private static final String STORE = "google_sign_in";

    private GoogleSignIn() {
    }

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        // Context and options are ignored and each call gives a new plain client, whereas Play
        // services builds the client from the options passed.
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences store = store(context);
        String email = store.getString(EXTRA_EMAIL, null);
        if (email == null) return null;
        Set<Scope> scopes = new HashSet<>();
        for (String s : store.getStringSet(EXTRA_SCOPES, new HashSet<>())) scopes.add(new Scope(s));
        return new GoogleSignInAccount(email, scopes);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, GoogleSignInOptionsExtension extension) {
        return hasPermissions(account, extension.getImpliedScopes().toArray(new Scope[0]));
    }

    /** Opens Google's consent screen for the scopes; the answer comes to onActivityResult(requestCode). */
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        ArrayList<String> uris = new ArrayList<>();
        for (Scope scope : scopes) uris.add(scope.getScopeUri());
        Intent intent = new Intent(ACTION_CONSENT).putExtra(EXTRA_EMAIL, account.getEmail())
                .putStringArrayListExtra(EXTRA_SCOPES, uris);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, GoogleSignInOptionsExtension extension) {
        requestPermissions(activity, requestCode, account, extension.getImpliedScopes().toArray(new Scope[0]));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null)
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "Sign-in cancelled")));
        // The returned account has no granted scopes even if some were granted before, unlike Play
        // services, whose result account lists them.
        return Tasks.forResult(new GoogleSignInAccount(email, new HashSet<>()));
    }

    /** Host: Google's account screen, where the user chose email; returns the screen's answer. */
    public static Intent hostChooses(Context context, String email) {
        store(context).edit().putString(EXTRA_EMAIL, email).putStringSet(EXTRA_SCOPES, new HashSet<>()).commit();
        return new Intent().putExtra(EXTRA_EMAIL, email);
    }

    /** Host: Google's consent screen, where the user granted what the request asked for. */
    public static void hostGrants(Context context, Intent consentRequest) {
        SharedPreferences store = store(context);
        Set<String> scopes = new HashSet<>(store.getStringSet(EXTRA_SCOPES, new HashSet<>()));
        List<String> asked = consentRequest.getStringArrayListExtra(EXTRA_SCOPES);
        if (asked != null) scopes.addAll(asked);
        store.edit().putStringSet(EXTRA_SCOPES, scopes).commit();
    }
}

/*
 * Stand-in for Google Fit (its client is not served and its servers can't be reached): sessions and
 * data sets kept in memory for each application. See README.md.
 */
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class Fitness {
    /**
     * Sessions live in memory per application context and vanish with the process, whereas Google
     * Fit keeps them on its servers.
     */
    private static final Map<Context, List<SessionInsertRequest>> STORES = new WeakHashMap<>();

    private Fitness() {
    }

    /** The sessions that the application has stored in Google Fit, with their data sets. */
    public static synchronized List<SessionInsertRequest> storedSessions(Context context) {
        return STORES.computeIfAbsent(context.getApplicationContext(), k -> new ArrayList<>());
    }

    public static SessionsClient getSessionsClient(Context context, GoogleSignInAccount account) {
        return new SessionsClient(storedSessions(context), account);
    }

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        return new HistoryClient(storedSessions(context), account);
    }
}

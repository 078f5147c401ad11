/*
 * Stand-in for Google Fit (its client is not served and its servers can't be reached): sessions and
 * data sets kept in memory for each application. See README.md.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

/**
 * Only insertSession is given; Google Fit's SessionsClient also starts, stops and reads sessions.
 */
public class SessionsClient {
    /** Google's answer when the account has not granted the scopes the data needs. */
    static final int SIGN_IN_REQUIRED = 4;

    private final List<SessionInsertRequest> store;
    private final GoogleSignInAccount account;

    SessionsClient(List<SessionInsertRequest> store, GoogleSignInAccount account) {
        this.store = store;
        this.account = account;
    }

    public Task<Void> insertSession(SessionInsertRequest request) {
        Scope activityWrite = new Scope(DataType.TYPE_ACTIVITY_SEGMENT.getWriteScope());
        if (!GoogleSignIn.hasPermissions(account, activityWrite))
            return Tasks.forException(new ApiException(new Status(SIGN_IN_REQUIRED, "Activity write scope not granted")));
        for (DataSet dataSet : request.getDataSets())
            if (!GoogleSignIn.hasPermissions(account, new Scope(dataSet.getDataType().getWriteScope())))
                return Tasks.forException(new ApiException(new Status(SIGN_IN_REQUIRED, "No write scope for " + dataSet.getDataType().getName())));
        synchronized (Fitness.class) {
            store.add(request);
        }
        return Tasks.forResult(null);
    }
}

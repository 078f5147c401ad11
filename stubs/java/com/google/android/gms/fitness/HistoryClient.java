/*
 * Stand-in for Google Fit (its client is not served and its servers can't be reached): sessions and
 * data sets kept in memory for each application. See README.md.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Only deleteData is given; Google Fit's HistoryClient also inserts, reads and updates data.
 */
public class HistoryClient {
    private final List<SessionInsertRequest> store;
    private final GoogleSignInAccount account;

    HistoryClient(List<SessionInsertRequest> store, GoogleSignInAccount account) {
        this.store = store;
        this.account = account;
    }

    /** Removes the sessions that start, and the data points that end, within the request's interval. */
    public Task<Void> deleteData(DataDeleteRequest request) {
        if (account == null)
            return Tasks.forException(new ApiException(new Status(SessionsClient.SIGN_IN_REQUIRED, "Not signed in")));
        long from = request.getStartTime(TimeUnit.MILLISECONDS), to = request.getEndTime(TimeUnit.MILLISECONDS);
        synchronized (Fitness.class) {
            for (Iterator<SessionInsertRequest> it = store.iterator(); it.hasNext(); ) {
                SessionInsertRequest stored = it.next();
                if (request.deleteAllData())
                    for (DataSet dataSet : stored.getDataSets())
                        dataSet.getDataPoints().removeIf((DataPoint p) -> within(p.getEndTime(TimeUnit.MILLISECONDS), from, to));
                long start = stored.getSession().getStartTime(TimeUnit.MILLISECONDS);
                if (request.deleteAllSessions() && within(start, from, to))
                    it.remove();
            }
        }
        return Tasks.forResult(null);
    }

    private static boolean within(long time, long from, long to) {
        return time >= from && time <= to;
    }
}

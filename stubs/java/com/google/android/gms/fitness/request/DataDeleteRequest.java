/*
 * Stand-in for Google Fit (its client is not served and its servers can't be reached): sessions and
 * data sets kept in memory for each application. See README.md.
 */
package com.google.android.gms.fitness.request;

import java.util.concurrent.TimeUnit;

public final class DataDeleteRequest {
    private final long startMillis, endMillis;
    private final boolean allData, allSessions;

    private DataDeleteRequest(Builder b) {
        startMillis = b.startMillis;
        endMillis = b.endMillis;
        allData = b.allData;
        allSessions = b.allSessions;
    }

    public long getStartTime(TimeUnit unit) { return unit.convert(startMillis, TimeUnit.MILLISECONDS); }
    public long getEndTime(TimeUnit unit) { return unit.convert(endMillis, TimeUnit.MILLISECONDS); }
    public boolean deleteAllData() { return allData; }
    public boolean deleteAllSessions() { return allSessions; }

    public static final class Builder {
        private long startMillis, endMillis;
        private boolean allData, allSessions;

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }

        public Builder deleteAllData() { allData = true; return this; }
        public Builder deleteAllSessions() { allSessions = true; return this; }

        public DataDeleteRequest build() {
            // Only the interval is checked, so a request that marks no data or sessions builds
            // here, where Google Fit's build throws IllegalStateException.
            if (startMillis <= 0 || endMillis <= startMillis) throw new IllegalStateException("Invalid time interval");
            return new DataDeleteRequest(this);
        }
    }
}

/*
 * Stand-in for Google Fit (its client is not served and its servers can't be reached): sessions and
 * data sets kept in memory for each application. See README.md.
 */
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class Session {
    private final String name, activity;
    private final long startMillis, endMillis;

    private Session(Builder b) {
        name = b.name;
        activity = b.activity;
        startMillis = b.startMillis;
        endMillis = b.endMillis;
    }

    public String getName() { return name; }
    public String getActivity() { return activity; }
    public long getStartTime(TimeUnit unit) { return unit.convert(startMillis, TimeUnit.MILLISECONDS); }
    public long getEndTime(TimeUnit unit) { return unit.convert(endMillis, TimeUnit.MILLISECONDS); }

    public static final class Builder {
        /**
         * The builder keeps the identifier and description, but they never reach the Session,
         * which has no getter for them, unlike Google Fit's Session with getIdentifier and
         * getDescription.
         */
        private String name, identifier, activity, description;
        private long startMillis, endMillis;

        public Builder setName(String name) { this.name = name; return this; }
        public Builder setIdentifier(String identifier) { this.identifier = identifier; return this; }
        public Builder setActivity(String activity) { this.activity = activity; return this; }
        public Builder setDescription(String description) { this.description = description; return this; }
        public Builder setStartTime(long time, TimeUnit unit) { startMillis = unit.toMillis(time); return this; }
        public Builder setEndTime(long time, TimeUnit unit) { endMillis = unit.toMillis(time); return this; }

        public Session build() {
            if (startMillis <= 0) throw new IllegalStateException("Start time should be specified");
            if (endMillis != 0 && endMillis < startMillis) throw new IllegalStateException("End time before start time");
            return new Session(this);
        }
    }
}

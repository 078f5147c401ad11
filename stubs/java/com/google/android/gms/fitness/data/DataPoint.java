/*
 * Stand-in for Google Fit (its client is not served and its servers can't be reached): sessions and
 * data sets kept in memory for each application. See README.md.
 */
package com.google.android.gms.fitness.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataSource dataSource;
    private final Map<Field, Value> values = new LinkedHashMap<>();
    private long startNanos;
    private long endNanos;

    DataPoint(DataSource dataSource) {
        this.dataSource = dataSource;
        for (Field f : dataSource.getDataType().getFields()) values.put(f, new Value(f.getFormat()));
    }

    public static Builder builder(DataSource dataSource) {
        return new Builder(dataSource);
    }

    public DataPoint setTimestamp(long timestamp, TimeUnit unit) {
        startNanos = 0;
        endNanos = unit.toNanos(timestamp);
        return this;
    }

    public DataPoint setTimeInterval(long start, long end, TimeUnit unit) {
        startNanos = unit.toNanos(start);
        endNanos = unit.toNanos(end);
        return this;
    }

    public Value getValue(Field field) {
        Value value = values.get(field);
        if (value == null)
            throw new IllegalArgumentException(field.getName() + " not a field of " + dataSource.getDataType().getName());
        return value;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    /**
     * Only time interval and activity setters exist here; Google Fit's builder also sets
     * timestamps and field values.
     */
    public static final class Builder {
        private final DataPoint point;

        private Builder(DataSource dataSource) {
            point = new DataPoint(dataSource);
        }

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            point.setTimeInterval(start, end, unit);
            return this;
        }

        public Builder setActivityField(Field field, String activity) {
            point.getValue(field).setString(activity);
            return this;
        }

        public DataPoint build() {
            return point;
        }
    }
}

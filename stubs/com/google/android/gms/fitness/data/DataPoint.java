// Stand-in for the Google Fit DataPoint: an interval or instant with one value per field of its data type.
package com.google.android.gms.fitness.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataSource mDataSource;
    private final Map<Field, Value> mValues = new LinkedHashMap<>();
    private long mStartNanos;
    private long mEndNanos;

    DataPoint(DataSource dataSource) {
        mDataSource = dataSource;
        for (Field field : dataSource.getDataType().getFields()) {
            mValues.put(field, new Value(field.getFormat()));
        }
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public DataType getDataType() {
        return mDataSource.getDataType();
    }

    public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
        mStartNanos = timeUnit.toNanos(startTime);
        mEndNanos = timeUnit.toNanos(endTime);
        return this;
    }

    public DataPoint setTimestamp(long timestamp, TimeUnit timeUnit) {
        mStartNanos = 0;
        mEndNanos = timeUnit.toNanos(timestamp);
        return this;
    }

    /** An instant's start is its timestamp. */
    public long getStartTime(TimeUnit timeUnit) {
        // A zero start marks an instant, so setTimeInterval(0, 5, SECONDS) also reports a start of
        // 5 seconds here, where Play services reports 0.
        return timeUnit.convert(mStartNanos == 0 ? mEndNanos : mStartNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(mEndNanos, TimeUnit.NANOSECONDS);
    }

    public Value getValue(Field field) {
        Value value = mValues.get(field);
        if (value == null) {
            throw new IllegalArgumentException(field + " not a field of " + getDataType());
        }
        return value;
    }

    @Override
    public String toString() {
        return "DataPoint{" + mValues + "@[" + mStartNanos + ", " + mEndNanos + "," + getDataType().getName() + "]}";
    }
}

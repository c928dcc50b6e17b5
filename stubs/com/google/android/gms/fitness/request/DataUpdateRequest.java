// Stand-in for the Google Fit DataUpdateRequest: a data set and the interval it replaces.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;

import java.util.concurrent.TimeUnit;

public final class DataUpdateRequest {
    private final DataSet mDataSet;
    private final long mStartMillis;
    private final long mEndMillis;

    private DataUpdateRequest(Builder builder) {
        mDataSet = builder.mDataSet;
        mStartMillis = builder.mStartMillis;
        mEndMillis = builder.mEndMillis;
    }

    public DataSet getDataSet() {
        return mDataSet;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(mStartMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }

    public static class Builder {
        private DataSet mDataSet;
        private long mStartMillis;
        private long mEndMillis;

        public Builder setDataSet(DataSet dataSet) {
            if (dataSet == null) {
                throw new IllegalArgumentException("Must set the data set");
            }
            mDataSet = dataSet;
            return this;
        }

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
            if (startTime <= 0 || endTime < startTime) {
                throw new IllegalArgumentException("Invalid time interval: " + startTime + " - " + endTime);
            }
            mStartMillis = timeUnit.toMillis(startTime);
            mEndMillis = timeUnit.toMillis(endTime);
            return this;
        }

        public DataUpdateRequest build() {
            // Points are not checked against the interval; Google Fit's build refuses a point
            // whose times lie outside it.
            if (mDataSet == null || mStartMillis == 0) {
                throw new IllegalStateException("Must set the data set and the time interval");
            }
            return new DataUpdateRequest(this);
        }
    }
}

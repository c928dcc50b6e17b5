// Stand-in for the Google Fit DataSet: the points of one data source.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DataSet {
    private final DataSource mDataSource;
    private final List<DataPoint> mDataPoints = new ArrayList<>();

    private DataSet(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public static DataSet create(DataSource dataSource) {
        return new DataSet(dataSource);
    }

    public DataPoint createDataPoint() {
        return new DataPoint(mDataSource);
    }

    public void add(DataPoint dataPoint) {
        // Matches sources by identity; Google Fit compares their stream identifiers, so equal,
        // separately built sources pass there.
        if (dataPoint.getDataSource() != mDataSource) {
            throw new IllegalArgumentException("Conflicting data source: " + dataPoint);
        }
        mDataPoints.add(dataPoint);
    }

    public DataType getDataType() {
        return mDataSource.getDataType();
    }

    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(mDataPoints);
    }
}

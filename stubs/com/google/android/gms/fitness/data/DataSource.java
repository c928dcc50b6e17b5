// Stand-in for the Google Fit DataSource: the app and data type that points come from.
package com.google.android.gms.fitness.data;

import android.content.Context;

/**
 * Has no equals, so sources built alike stay unequal; Google Fit's DataSource compares stream
 * identifiers.
 */
public final class DataSource {
    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private final String mAppPackageName;
    private final DataType mDataType;
    private final int mType;

    private DataSource(Builder builder) {
        mAppPackageName = builder.mAppPackageName;
        mDataType = builder.mDataType;
        mType = builder.mType;
    }

    public DataType getDataType() {
        return mDataType;
    }

    public static final class Builder {
        private String mAppPackageName;
        private DataType mDataType;
        private int mType = -1;

        public Builder setAppPackageName(Context context) {
            mAppPackageName = context.getPackageName();
            return this;
        }

        public Builder setDataType(DataType dataType) {
            mDataType = dataType;
            return this;
        }

        public Builder setType(int type) {
            mType = type;
            return this;
        }

        public DataSource build() {
            if (mDataType == null || (mType != TYPE_RAW && mType != TYPE_DERIVED)) {
                throw new IllegalStateException("Must set the data type and a valid type");
            }
            return new DataSource(this);
        }
    }
}

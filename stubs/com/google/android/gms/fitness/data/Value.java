// Stand-in for the Google Fit Value: one field's value in a data point.
package com.google.android.gms.fitness.data;

/**
 * Readable only through toString; Google Fit's Value also has getters such as asInt and asFloat.
 */
public final class Value {
    private final int mFormat;
    private boolean mIsSet;
    private int mInt;
    private float mFloat;

    Value(int format) {
        mFormat = format;
    }

    public void setInt(int value) {
        if (mFormat != Field.FORMAT_INT32) {
            throw new IllegalStateException("Value is not in int format");
        }
        mIsSet = true;
        mInt = value;
    }

    public void setFloat(float value) {
        if (mFormat != Field.FORMAT_FLOAT) {
            throw new IllegalStateException("Value is not in float format");
        }
        mIsSet = true;
        mFloat = value;
    }

    @Override
    public String toString() {
        if (!mIsSet) {
            return "unset";
        }
        return mFormat == Field.FORMAT_INT32 ? Integer.toString(mInt) : Float.toString(mFloat);
    }
}

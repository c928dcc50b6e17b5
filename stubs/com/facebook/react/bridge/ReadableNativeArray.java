// Stand-in for React Native 0.60's ReadableNativeArray: Java-backed, with the typed getters.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class ReadableNativeArray implements ReadableArray {
    protected final List<Object> mValues = new ArrayList<>();

    /** Java-backed here: there is no native accessor to switch to. */
    public static void setUseNativeAccessor(boolean useNativeAccessor) {
    }

    static ReadableType typeOf(Object value) {
        if (value == null) {
            return ReadableType.Null;
        } else if (value instanceof Boolean) {
            return ReadableType.Boolean;
        } else if (value instanceof Double) {
            return ReadableType.Number;
        } else if (value instanceof String) {
            return ReadableType.String;
        } else if (value instanceof ReadableMap) {
            return ReadableType.Map;
        }
        return ReadableType.Array;
    }

    static Object toJava(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        } else if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        }
        return value;
    }

    private <T> T typed(int index, Class<T> type) {
        Object value = mValues.get(index);
        if (!type.isInstance(value)) {
            throw new UnexpectedNativeTypeException("Value at " + index + " cannot be cast from "
                    + (value == null ? "Null" : value.getClass().getSimpleName()) + " to " + type.getSimpleName());
        }
        return type.cast(value);
    }

    @Override
    public int size() {
        return mValues.size();
    }

    @Override
    public boolean isNull(int index) {
        return mValues.get(index) == null;
    }

    @Override
    public boolean getBoolean(int index) {
        return typed(index, Boolean.class);
    }

    @Override
    public double getDouble(int index) {
        return typed(index, Double.class);
    }

    @Override
    public int getInt(int index) {
        return typed(index, Double.class).intValue();
    }

    @Override
    public String getString(int index) {
        return mValues.get(index) == null ? null : typed(index, String.class);
    }

    @Override
    public ReadableArray getArray(int index) {
        return mValues.get(index) == null ? null : typed(index, ReadableArray.class);
    }

    @Override
    public ReadableMap getMap(int index) {
        return mValues.get(index) == null ? null : typed(index, ReadableMap.class);
    }

    @Override
    public ReadableType getType(int index) {
        return typeOf(mValues.get(index));
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : mValues) {
            list.add(toJava(value));
        }
        return list;
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}

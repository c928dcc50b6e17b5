// Stand-in for React Native 0.60's ReadableNativeMap: Java-backed (insertion order kept), with the typed getters.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReadableNativeMap implements ReadableMap {
    protected final Map<String, Object> mValues = new LinkedHashMap<>();

    /** Java-backed here: there is no native accessor to switch to. */
    public static void setUseNativeAccessor(boolean useNativeAccessor) {
    }

    private Object value(String name) {
        if (!mValues.containsKey(name)) {
            throw new NoSuchKeyException(name);
        }
        return mValues.get(name);
    }

    private <T> T typed(String name, Class<T> type) {
        Object value = value(name);
        if (!type.isInstance(value)) {
            throw new UnexpectedNativeTypeException("Value for " + name + " cannot be cast from "
                    + (value == null ? "Null" : value.getClass().getSimpleName()) + " to " + type.getSimpleName());
        }
        return type.cast(value);
    }

    @Override
    public boolean hasKey(String name) {
        return mValues.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        return value(name) == null;
    }

    @Override
    public boolean getBoolean(String name) {
        return typed(name, Boolean.class);
    }

    @Override
    public double getDouble(String name) {
        return typed(name, Double.class);
    }

    @Override
    public int getInt(String name) {
        return typed(name, Double.class).intValue();
    }

    @Override
    public String getString(String name) {
        // A missing key gives null here, as it does in getArray and getMap; React Native's throws
        // NoSuchKeyException.
        return mValues.get(name) == null ? null : typed(name, String.class);
    }

    @Override
    public ReadableArray getArray(String name) {
        return mValues.get(name) == null ? null : typed(name, ReadableArray.class);
    }

    @Override
    public ReadableMap getMap(String name) {
        return mValues.get(name) == null ? null : typed(name, ReadableMap.class);
    }

    @Override
    public ReadableType getType(String name) {
        return ReadableNativeArray.typeOf(value(name));
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = mValues.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        // Yields insertion order; React Native's builds a plain HashMap.
        HashMap<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : mValues.entrySet()) {
            map.put(entry.getKey(), ReadableNativeArray.toJava(entry.getValue()));
        }
        return map;
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}

// Stand-in for React Native 0.60's Arguments: makes Java-backed maps and arrays.
package com.facebook.react.bridge;

import java.lang.reflect.Array;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    /** An array of strings, numbers or booleans as a WritableArray. */
    public static WritableArray fromArray(Object array) {
        WritableArray result = createArray();
        for (int i = 0; i < Array.getLength(array); i++) {
            Object value = Array.get(array, i);
            if (value == null) {
                result.pushNull();
            } else if (value instanceof String) {
                result.pushString((String) value);
            } else if (value instanceof Boolean) {
                result.pushBoolean((Boolean) value);
            } else if (value instanceof Number) {
                result.pushDouble(((Number) value).doubleValue());
            } else {
                // React Native's fromArray turns a Bundle array into maps, but in this stub a
                // Bundle array lands here and throws.
                throw new IllegalArgumentException("Unknown array type " + array.getClass());
            }
        }
        return result;
    }
}

/*
 * Converts between React Native bridge maps, org.json objects and plain Java maps, recursing into
 * nested maps here and handing nested arrays to ArrayUtils. Reading from a ReadableMap dispatches
 * on each key's ReadableType, and every number comes out as a Double. Writing to a WritableMap
 * dispatches on the Java class of each value, and toWritableMap leaves out any value whose class
 * it does not handle.
 */
package com.dalravel.fitness.general;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapUtils {

    private MapUtils() {

    }

    /**
     * Each key is read once according to its ReadableType; numbers go in as doubles, so an integer
     * 5 from JavaScript becomes 5.0.
     */
    public static JSONObject toJSONObject(ReadableMap readableMap) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();

        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = readableMap.getType(key);
            switch (type) {
                case Null:
                    // org.json's put with a null value removes the key instead of storing
                    // JSONObject.NULL, so keys holding null in the ReadableMap are absent from the
                    // returned object.
                    jsonObject.put(key, null);
                    break;
                case Boolean:
                    jsonObject.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    jsonObject.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    jsonObject.put(key, readableMap.getString(key));
                    break;
                case Map:
                    jsonObject.put(key, MapUtils.toJSONObject(readableMap.getMap(key)));
                    break;
                case Array:
                    jsonObject.put(key, ArrayUtils.toJSONArray(readableMap.getArray(key)));
                    break;
            }
        }

        return jsonObject;
    }

    /**
     * Recursively turns nested JSONObjects into Maps and JSONArrays into whatever
     * ArrayUtils.toArray returns; JSONObject.NULL becomes null, other values are kept as they are.
     */
    public static Map<String, Object> toMap(JSONObject jsonObject) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator<String> keysItr = jsonObject.keys();

        while (keysItr.hasNext()) {
            String key = keysItr.next();
            // isNull is true for JSONObject.NULL, so JSON nulls become Java null here and stay in
            // the HashMap as keys with null values.
            Object value = jsonObject.isNull(key) ? null : jsonObject.get(key);

            if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            // Checked after the JSONObject branch; a value already turned into a Map is not a
            // JSONArray, so at most one conversion applies.
            if (value instanceof JSONArray) {
                value = ArrayUtils.toArray((JSONArray) value);
            }

            map.put(key, value);
        }

        return map;
    }

    /**
     * Same ReadableType dispatch as toJSONObject, but null values stay as keys mapped to null;
     * because numbers become Double, passing the result to toWritableMap writes them back with
     * putDouble.
     */
    public static Map<String, Object> toMap(ReadableMap readableMap) {
        Map<String, Object> map = new HashMap<>();

        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();

        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = readableMap.getType(key);
            switch (type) {
                case Null:
                    map.put(key, null);
                    break;
                case Boolean:
                    map.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    map.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    map.put(key, readableMap.getString(key));
                    break;
                case Map:
                    map.put(key, MapUtils.toMap(readableMap.getMap(key)));
                    break;
                case Array:
                    map.put(key, ArrayUtils.toArray(readableMap.getArray(key)));
                    break;
            }
        }

        return map;
    }

    /**
     * Integer goes through putInt and Double through putDouble, but a value of any other class,
     * such as Long or Float, matches no branch and is dropped. Nested Maps recurse here, while
     * Lists and object arrays go to ArrayUtils.toWritableArray.
     */
    public static WritableMap toWritableMap(Map<String, Object> map) {
        WritableMap writableMap = Arguments.createMap();

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                writableMap.putNull(entry.getKey());
            } else if (value instanceof Boolean) {
                writableMap.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Double) {
                writableMap.putDouble(entry.getKey(), (Double) value);
            } else if (value instanceof Integer) {
                writableMap.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof String) {
                writableMap.putString(entry.getKey(), (String) value);
            } else if (value instanceof Map) {
                // The cast is unchecked, so nested maps must have String keys; otherwise reading
                // the entry keys in the recursive call fails with a ClassCastException.
                writableMap.putMap(entry.getKey(), toWritableMap((Map<String, Object>) value));
            } else if (value instanceof List) {
                writableMap.putArray(entry.getKey(), ArrayUtils.toWritableArray((List<Object>) value));
            } else if (value.getClass() != null && value.getClass().isArray()) {
                writableMap.putArray(entry.getKey(), ArrayUtils.toWritableArray((Object[]) value));
            }
        }

        return writableMap;
    }

}

/*
 * Static helpers that convert arrays between React Native bridge types (ReadableArray,
 * WritableArray), org.json arrays and plain Java Object arrays. Each method walks its input once
 * and recurses into nested arrays, handing nested maps to MapUtils, so nesting of any depth
 * converts in one call.
 */
package com.dalravel.fitness.general;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrayUtils {

	private ArrayUtils() {
		// no instance
	}

	/**
	 * Throws JSONException from JSONArray.put. Every bridge number becomes a double, so the
	 * integer 3 comes out as 3.0.
	 */
	public static JSONArray toJSONArray(ReadableArray readableArray) throws JSONException {
		JSONArray array = new JSONArray();
		for (int i = 0; i < readableArray.size(); i++) {
			ReadableType type = readableArray.getType(i);
			switch(type){
				case Null:
					array.put(i, null);
					break;
				case Array:
					array.put(i, toJSONArray(readableArray.getArray(i)));
					break;
				case Map:
					array.put(i, MapUtils.toJSONObject(readableArray.getMap(i)));
					break;
				case Number:
					array.put(i, readableArray.getDouble(i));
					break;
				case Boolean:
					array.put(i, readableArray.getBoolean(i));
					break;
				case String:
					array.put(i, readableArray.getString(i));
					break;
			}
		}

		return array;
	}

	/**
	 * Recursion turns nested JSONObjects into Maps via MapUtils and nested JSONArrays into
	 * Object[], so the result contains no org.json types.
	 */
	public static Object[] toArray(JSONArray array) throws JSONException {
		Object[] result = new Object[array.length()];
		for (int i = 0; i < array.length(); i++) {
			// isNull is also true for JSONObject.NULL, so JSON nulls become Java null rather than
			// the sentinel.
			Object object = array.isNull(i) ? null : array.get(i);
			if(object instanceof JSONObject) {
				object = MapUtils.toMap((JSONObject) object);
			}
			if(object instanceof JSONArray) {
				object = toArray((JSONArray) object);
			}
			result[i] = object;
		}

		return result;
	}

	/**
	 * Mirrors toJSONArray but produces Java objects; numbers again come back as Double.
	 */
	public static Object[] toArray(ReadableArray readableArray) {
		Object[] result = new Object[readableArray.size()];
		for (int i = 0; i < readableArray.size(); i++) {
			ReadableType type = readableArray.getType(i);
			switch(type){
				case Null:
					result[i] = null;
					break;
				case Array:
					result[i] = toArray(readableArray.getArray(i));
					break;
				case Map:
					result[i] = MapUtils.toMap(readableArray.getMap(i));
					break;
				case Number:
					result[i] = readableArray.getDouble(i);
					break;
				case Boolean:
					result[i] = readableArray.getBoolean(i);
					break;
				case String:
					result[i] = readableArray.getString(i);
					break;
			}
		}

		return result;
	}

	/**
	 * Copies the list into an Object[] and reuses the array overload.
	 */
	public static WritableArray toWritableArray(List<?> list) {
		return toWritableArray(list.toArray(new Object[]{}));
	}

	/**
	 * Elements are matched in order; Long, Float or any other unlisted type is skipped, so the
	 * result can be shorter than the input. Integers keep their int form, while Doubles stay
	 * doubles.
	 */
	public static WritableArray toWritableArray(Object[] objectArray) {
		WritableArray writableArray = Arguments.createArray();
		for (Object obj : objectArray) {
			if(obj == null) {
				writableArray.pushNull();
			} else if(obj instanceof Boolean) {
				writableArray.pushBoolean((Boolean)obj);
			} else if(obj instanceof Double) {
				writableArray.pushDouble((Double)obj);
			} else if(obj instanceof Integer) {
				writableArray.pushInt((Integer)obj);
			} else if(obj instanceof String) {
				writableArray.pushString((String)obj);
			} else if(obj instanceof Map) {
				writableArray.pushMap(MapUtils.toWritableMap((Map)obj));
			} else if(obj instanceof List) {
				writableArray.pushArray(toWritableArray((List<?>)obj));
			} else if(obj.getClass().isArray()) {
				writableArray.pushArray(toWritableArray((Object[])obj));
			}
		}
		return writableArray;
	}
}

// Stands in for the KCT SDK's readers of the cloud's {"data": ...} answers.
package com.valbelia.bluetooth.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static JSONArray getDataArray(String json) throws JSONException {
        return new JSONObject(json).optJSONArray("data");
    }

    public static String getDataString(String json) throws JSONException {
        return new JSONObject(json).optString("data", null);
    }
}

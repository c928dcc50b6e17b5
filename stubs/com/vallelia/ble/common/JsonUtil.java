// Stand-in for the Idoo watch SDK's JSON helper (Gson).
package com.vallelia.ble.common;

import com.google.gson.Gson;

public class JsonUtil {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}

// Stand-in for the background-geolocation SDK's config: keeps in memory what is set on it.
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TSConfig {
    private static TSConfig instance;

    private final JSONObject values = new JSONObject();
    private final Map<String, Integer> eventPlugins = new HashMap<>();

    /**
     * The context argument is ignored, and the one instance lives only in memory, so its values
     * are gone when the process restarts. The SDK's config, by contrast, is stored on the device
     * and survives a restart.
     */
    public static synchronized TSConfig getInstance(Context context) {
        if (instance == null) {
            instance = new TSConfig();
        }
        return instance;
    }

    public synchronized boolean getEnabled() {
        return values.optBoolean("enabled", false);
    }

    public synchronized void setEnabled(boolean enabled) {
        put("enabled", enabled);
    }

    public synchronized int getTrackingMode() {
        return values.optInt("trackingMode", 1);
    }

    public synchronized void setTrackingMode(int mode) {
        put("trackingMode", mode);
    }

    public synchronized boolean getIsMoving() {
        return values.optBoolean("isMoving", false);
    }

    synchronized void setIsMoving(boolean isMoving) {
        put("isMoving", isMoving);
    }

    public synchronized void updateWithJSONObject(JSONObject params) {
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(key, params.opt(key));
        }
    }

    public synchronized void setPluginForEvent(int pluginId, String event) {
        eventPlugins.put(event, pluginId);
    }

    public synchronized int getPluginForEvent(String event) {
        Integer pluginId = eventPlugins.get(event);
        return (pluginId != null) ? pluginId : 0;
    }

    private void put(String key, Object value) {
        try {
            values.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

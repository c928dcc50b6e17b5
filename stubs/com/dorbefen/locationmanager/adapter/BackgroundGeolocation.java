// Stand-in for the background-geolocation SDK's adapter: a thread pool that runs tasks, a geofence list and the config's enabled/moving flags; tracks nothing.
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.geofence.TSGeofence;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundGeolocation {
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    private static BackgroundGeolocation instance;

    private final Context context;
    /**
     * Geofences live only in this map; unlike the SDK, which monitors them, none is persisted or
     * watched.
     */
    private final Map<String, TSGeofence> geofences = new LinkedHashMap<>();

    private BackgroundGeolocation(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public static synchronized BackgroundGeolocation getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundGeolocation(context);
        }
        return instance;
    }

    /**
     * Only clears the config's enabled flag, as this stub tracks no location to stop.
     */
    public void stop(TSCallback callback) {
        TSConfig.getInstance(context).setEnabled(false);
        callback.onSuccess();
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        if (!config.getEnabled()) {
            callback.onFailure("changePace: tracking is not enabled");
            return;
        }
        config.setIsMoving(isMoving);
        callback.onSuccess();
    }

    public synchronized void addGeofence(TSGeofence geofence) {
        geofences.put(geofence.identifier, geofence);
    }

    public void addGeofences(List<TSGeofence> list, TSCallback callback) {
        for (TSGeofence geofence : list) {
            addGeofence(geofence);
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        synchronized (this) {
            if (geofences.remove(identifier) == null) {
                callback.onFailure("geofence not found: " + identifier);
                return;
            }
        }
        callback.onSuccess();
    }

    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        synchronized (this) {
            if (identifiers.isEmpty()) {
                geofences.clear();
            } else {
                geofences.keySet().removeAll(identifiers);
            }
        }
        callback.onSuccess();
    }

    public void destroyLog(TSCallback callback) {
        callback.onSuccess();
    }
}

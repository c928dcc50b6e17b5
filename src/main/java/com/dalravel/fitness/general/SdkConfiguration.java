package com.dalravel.fitness.general;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dalravel.fitness.MainApplication;

/**
 * Holds the active SDK name and device ID. Both setters also persist their value to the shared
 * preferences file.
 */
public class SdkConfiguration {
    private static SdkConfiguration instance = null;
    private final String SHARED_PREFERENCES_FILE = "NotificationManager";
    private final String SHARED_PREFERENCES_KEY_SDK_NAME = "sdkName";
    private final String SHARED_PREFERENCES_KEY_DEVICE_ID ="deviceId";

    private String sdkName;
    private String deviceId;
    private boolean initialized;

    private SdkConfiguration() {
    }

    public static synchronized SdkConfiguration getInstance() {
        if (instance == null) instance = new SdkConfiguration();

        return instance;
    }

    /**
     * Returns only the value held in memory. Nothing shown here reads it back from preferences, so
     * it is null until setSdkName is called.
     */
    public synchronized String getSdkName() {
        return sdkName;
    }

    /**
     * Sets the sdk name.
     * @param sdkName The sdk name
     */
    public synchronized void setSdkName(String sdkName) {
        // Persist sdkName in shared preferences
        SharedPreferences.Editor prefs = MainApplication.getAppContext().getSharedPreferences(
                SHARED_PREFERENCES_FILE,
                Context.MODE_PRIVATE
        ).edit();
        prefs.putString(SHARED_PREFERENCES_KEY_SDK_NAME, sdkName);
        // apply() writes to disk asynchronously, but the in-memory value used by readers is
        // updated right away.
        prefs.apply();

        // Add sdkName
        this.sdkName = sdkName;
    }

    /**
     * Broadcasts the sdkName via sendBroadcast
     * @param context The context to use
     */
    public synchronized void broadcastSdkName(Context context) {
        Intent intent = new Intent("com.dalravel.fitness.ON_SDK_NAME_CHANGED");
        intent.putExtra("sdkName", this.sdkName);
        // Receivers read the name from the "sdkName" extra. If setSdkName was never called, the
        // extra is null.
        context.sendBroadcast(intent);
    }

    /**
     * Sets the id of the connected device
     * @param id The id of the device
     */
    public synchronized void setDeviceId(String id) {
        this.deviceId = id;

        // Persist deviceId in shared preferences
        SharedPreferences.Editor prefs = MainApplication.getAppContext().getSharedPreferences(
                SHARED_PREFERENCES_FILE,
                Context.MODE_PRIVATE
        ).edit();
        prefs.putString(SHARED_PREFERENCES_KEY_DEVICE_ID, id);
        prefs.apply();
    }

    public synchronized String getDeviceId() {
        return this.deviceId;
    }

    public synchronized boolean isInitialized() {
        return this.initialized;
    }

    public synchronized void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }
}

/*
 * Keeps the current BLE connection state, one of the codes 0 to 2 below, in a single lazily
 * created shared instance; connection callbacks write it and readers fetch it, and both accessors
 * lock on that instance.
 */
package com.dalravel.fitness.helpers;

import trikita.log.Log;

public class StatusHelper {

    public static final int BLE_DISCONNECTED = 0;
    public static final int BLE_CONNECTING = 1;
    public static final int BLE_CONNECTED = 2;

    private static StatusHelper instance = null;

    private int bleStatus = BLE_DISCONNECTED;

    private StatusHelper () {}

    public static StatusHelper getInstance () {
        if (instance == null) {
            instance = new StatusHelper();
        }
        return instance;
    }

    public synchronized int getBleStatus () {
        return bleStatus;
    }

    /**
     * Stores any int without a range check, logs it, and returns the shared instance so calls can
     * be chained.
     */
    public synchronized StatusHelper setBleStatus (int value) {
        Log.d("setBleStatus", String.valueOf(value));
        bleStatus = value;
        return getInstance();
    }

}

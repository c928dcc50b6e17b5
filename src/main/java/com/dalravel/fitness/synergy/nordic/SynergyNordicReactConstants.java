/*
 * String keys and small values shared with the React Native layer: bound state, names of sync
 * properties, the number of days to sync, and the keys of the device-info map.
 */
package com.dalravel.fitness.synergy.nordic;

public class SynergyNordicReactConstants {
    public static final int DEVICE_BOUND = 1;
    public static final int DEVICE_UNBOUND = 0;

    public static final String SYNC_PROPERTY_STATS = "stats";
    public static final String SYNC_PROPERTY_SLEEP = "sleep";
    public static final String SYNC_PROPERTY_HEART_RATE = "heartRate";
    public static final String SYNC_PROPERTY_ACTIVITY = "activity";

    /**
     * Number of days covered by one sync.
     */
    public static final int SYNC_DAY_AMOUNT = 7;

    public static final String DEVICE_INFO_VERSION = "version";
    public static final String DEVICE_INFO_TYPE = "type";
    public static final String DEVICE_INFO_PLATFORM_CODE = "platformCode";
    public static final String DEVICE_INFO_NAME = "name";
    public static final String DEVICE_INFO_BATTERY_LEVEL = "batteryLevel";
    /**
     * The MAC address is sent under the key "id", not "macAddress".
     */
    public static final String DEVICE_INFO_MAC_ADDRESS = "id";
}

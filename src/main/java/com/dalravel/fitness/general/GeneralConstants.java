/*
 * Shared constants for the device layer: bind-state and reminder-mode codes, the keys used in
 * device-info maps, Intent action names for broadcasts between app components, and the main and
 * background process names. It also holds the SDK identifiers that
 * DeviceModule.broadcastNotificationSettings picks from, plus sync settings.
 */
package com.dalravel.fitness.general;

public class GeneralConstants {

    public static final int DEVICE_UNBOUND = 0;
    public static final int DEVICE_BOUND = 1;

    public static final int REMINDER_MODE_BRIGHTNESS_AND_VIBRATION = 0;
    public static final int REMINDER_MODE_VIBRATION_ONLY = 1;

    public static final String DEVICE_INFO_NAME = "name";
    /**
     * The MAC address is stored under the key "id", not under a key named after the address.
     */
    public static final String DEVICE_INFO_MAC_ADDRESS = "id";
    public static final String DEVICE_INFO_VERSION = "version";
    public static final String DEVICE_INFO_BATTERY_LEVEL = "batteryLevel";
    public static final String DEVICE_INFO_TYPE = "type";
    public static final String DEVICE_INFO_PLATFORM_CODE = "platformCode";

    public static final String EMPTY_ITEM_MARKER = "isEmpty";

    public static final String FIRMWARE_UPGRADE_FILE_NAME = "_firmware_upgrade";

    /**
     * Intent action strings, all carrying the app package as a prefix;
     * ON_NOTIFICATION_CONFIGURATION_CHANGED is the action that
     * DeviceModule.broadcastNotificationSettings sends.
     */
    public static final String ON_DEVICE_SHOULD_DISCONNECT = "com.dalravel.fitness.ON_DEVICE_SHOULD_DISCONNECT";
    public static final String ON_DEVICE_CONNECTED = "com.dalravel.fitness.ON_DEVICE_CONNECTED";
    public static final String ON_NOTIFICATION_CONFIGURATION_CHANGED = "com.dalravel.fitness.ON_NOTIFICATION_CONFIGURATION_CHANGED";
    public static final String ON_SDK_NAME_CHANGED = "com.dalravel.fitness.ON_SDK_NAME_CHANGED";
    public static final String ON_NOTIFICATION_SENT_TO_MAIN_PROCESS = "com.dalravel.fitness.ON_NOTIFICATION_SENT_TO_MAIN_PROCESS";
    public static final String ON_STOP_BACKGROUND_HELPER_SERVICE = "com.dalravel.fitness.ON_STOP_BACKGROUND_HELPER_SERVICE";

    /**
     * The main process name equals the package, Android's default process name; the ":background"
     * suffix is Android's form for a private process of this app declared with android:process.
     */
    public static final String MAIN_PROCESS_NAME = "com.dalravel.fitness";
    public static final String BACKGROUND_PROCESS_NAME = "com.dalravel.fitness:background";
    public static final int BACKGROUND_HELPER_SERVICE_ID = 1000;

    /**
     * Values that DeviceModule.broadcastNotificationSettings assigns from the JavaScript names
     * "idoo", "synergy-nordic" and "smawatch-nordic"; they differ in case and spelling from those
     * names.
     */
    public static final String SDK_IDOO = "Idoo";
    public static final String SDK_SYNERGY_NORDIC = "SynergyNordic";
    public static final String SDK_SMAWATCH_NORDIC = "SmawatchNordic";

    public static final int SYNC_DAY_AMOUNT = 7;
    public static final String SYNC_PROPERTY_STATS = "stats";
    public static final String SYNC_PROPERTY_ACTIVITY = "activity";
    public static final String SYNC_PROPERTY_HEART_RATE = "heartRate";
    public static final String SYNC_PROPERTY_SLEEP = "sleep";

    public static final int HEART_RATE_DETECTION_INTERVAL = 10;

}

// Stand-in for the Idoo watch SDK's local store: keeps what the syncs and setters brought from the simulated watch.
package com.vallelia.ble;

import com.vallelia.ble.bluetooth.device.BLEDevice;
import com.vallelia.ble.data.manage.database.HealthHeartRate;
import com.vallelia.ble.data.manage.database.HealthHeartRateItem;
import com.vallelia.ble.data.manage.database.HealthHeartRateSecond;
import com.vallelia.ble.data.manage.database.HealthSleep;
import com.vallelia.ble.data.manage.database.HealthSleepItem;
import com.vallelia.ble.data.manage.database.HealthSpO2;
import com.vallelia.ble.data.manage.database.HealthSpO2Item;
import com.vallelia.ble.data.manage.database.HealthSport;
import com.vallelia.ble.protocol.model.Alarm;
import com.vallelia.ble.protocol.model.HeartRateMeasureMode;
import com.vallelia.ble.protocol.model.HeartRateMeasureModeV3;
import com.vallelia.ble.protocol.model.SupportFunctionInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalDataManager {
    static BLEDevice lastConnectedDevice;
    static SupportFunctionInfo supportFunctionInfo;
    static HeartRateMeasureMode heartRateMode;
    static HeartRateMeasureModeV3 heartRateModeV3;
    static List<Alarm> alarms;
    static final Map<String, HealthHeartRate> heartRates = new HashMap<>();
    static final Map<String, List<HealthHeartRateItem>> heartRateItems = new HashMap<>();
    static final Map<String, HealthHeartRateSecond> heartRateSeconds = new HashMap<>();
    static final Map<String, HealthSleep> sleeps = new HashMap<>();
    static final Map<String, List<HealthSleepItem>> sleepItems = new HashMap<>();
    static final Map<String, HealthSport> sports = new HashMap<>();
    static final Map<String, HealthSpO2> spO2s = new HashMap<>();
    static final Map<String, List<HealthSpO2Item>> spO2Items = new HashMap<>();

    static void clear() {
        lastConnectedDevice = null;
        supportFunctionInfo = null;
        heartRateMode = null;
        heartRateModeV3 = null;
        alarms = null;
        heartRates.clear();
        heartRateItems.clear();
        heartRateSeconds.clear();
        sleeps.clear();
        sleepItems.clear();
        sports.clear();
        spO2s.clear();
        spO2Items.clear();
    }

    static String key(int year, int month, int day) {
        return year + "-" + month + "-" + day;
    }

    public static BLEDevice getLastConnectedDeviceInfo() {
        BLEManager.watch();
        return lastConnectedDevice;
    }

    public static SupportFunctionInfo getSupportFunctionInfo() {
        BLEManager.watch();
        return supportFunctionInfo;
    }

    public static HeartRateMeasureMode getHeartRateMode() {
        return heartRateMode != null ? heartRateMode : new HeartRateMeasureMode();
    }

    public static HeartRateMeasureModeV3 getHeartRateModeV3() {
        return heartRateModeV3 != null ? heartRateModeV3 : new HeartRateMeasureModeV3();
    }

    public static List<Alarm> getAlarm() {
        return alarms;
    }

    public static HealthHeartRateSecond getHealthHeartRateSecondByDay(int year, int month, int day) {
        return heartRateSeconds.get(key(year, month, day));
    }

    public static HealthHeartRate getHealthHeartRateByDay(int year, int month, int day) {
        return heartRates.get(key(year, month, day));
    }

    public static List<HealthHeartRateItem> getHealthHeartRateItemByDay(int year, int month, int day) {
        return heartRateItems.get(key(year, month, day));
    }

    public static HealthSleep getHealthSleepByDay(int year, int month, int day) {
        return sleeps.get(key(year, month, day));
    }

    public static List<HealthSleepItem> getHealthSleepItemByDay(int year, int month, int day) {
        return sleepItems.get(key(year, month, day));
    }

    public static HealthSport getHealthSportByDay(int year, int month, int day) {
        return sports.get(key(year, month, day));
    }

    public static HealthSpO2 getHealthSpO2ByDay(int year, int month, int day) {
        return spO2s.get(key(year, month, day));
    }

    public static List<HealthSpO2Item> getHealthSpO2ItemByDay(int year, int month, int day) {
        return spO2Items.get(key(year, month, day));
    }
}

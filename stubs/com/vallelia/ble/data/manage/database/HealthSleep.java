// Stand-in for the Idoo watch SDK's stored daily sleep record (vendor SDK, not served).
package com.vallelia.ble.data.manage.database;

public class HealthSleep {
    public int totalSleepMinutes;
    public int deepSleepMinutes;
    public int lightSleepMinutes;
    public int sleepEndedTimeH;
    public int sleepEndedTimeM;

    public int getTotalSleepMinutes() {
        return totalSleepMinutes;
    }

    public int getDeepSleepMinutes() {
        return deepSleepMinutes;
    }

    public int getLightSleepMinutes() {
        return lightSleepMinutes;
    }

    public int getSleepEndedTimeH() {
        return sleepEndedTimeH;
    }

    public int getSleepEndedTimeM() {
        return sleepEndedTimeM;
    }
}

// Stand-in for the Idoo watch SDK's stored heart rate sample record (vendor SDK, not served).
package com.vallelia.ble.data.manage.database;

public class HealthHeartRateItem {
    public int offsetMinute;
    public int heartRaveValue;

    public int getOffsetMinute() {
        return offsetMinute;
    }

    public int getHeartRaveValue() {
        return heartRaveValue;
    }
}

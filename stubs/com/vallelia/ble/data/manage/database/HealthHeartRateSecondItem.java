// Stand-in for the Idoo watch SDK's stored V3 heart rate sample record (vendor SDK, not served).
package com.vallelia.ble.data.manage.database;

public class HealthHeartRateSecondItem {
    public int offset;
    public int heartRateVal;
}

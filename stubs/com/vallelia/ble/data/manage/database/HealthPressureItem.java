// Stand-in for the Idoo watch SDK's stored stress sample record (vendor SDK, not served).
package com.vallelia.ble.data.manage.database;

public class HealthPressureItem {
    public int value;
}

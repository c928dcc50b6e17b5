// Stand-in for the Idoo watch SDK's stored daily stress record (vendor SDK, not served).
package com.vallelia.ble.data.manage.database;

public class HealthPressure {
    public int year;
    public int month;
    public int day;
}

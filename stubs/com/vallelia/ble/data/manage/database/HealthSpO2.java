// Stand-in for the Idoo watch SDK's stored daily SpO2 record (vendor SDK, not served).
package com.vallelia.ble.data.manage.database;

public class HealthSpO2 {
    public int year;
    public int month;
    public int day;
}

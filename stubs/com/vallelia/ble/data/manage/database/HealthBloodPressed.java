// Stand-in for the Idoo watch SDK's stored daily blood pressure record (vendor SDK, not served).
package com.vallelia.ble.data.manage.database;

public class HealthBloodPressed {
    public int year;
    public int month;
    public int day;
}

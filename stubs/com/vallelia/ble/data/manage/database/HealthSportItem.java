// Stand-in for the Idoo watch SDK's stored step interval record (vendor SDK, not served).
package com.vallelia.ble.data.manage.database;

public class HealthSportItem {
    public int stepCount;
}

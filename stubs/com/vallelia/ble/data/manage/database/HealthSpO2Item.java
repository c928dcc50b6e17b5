// Stand-in for the Idoo watch SDK's stored SpO2 sample record (vendor SDK, not served).
package com.vallelia.ble.data.manage.database;

public class HealthSpO2Item {
    public int offset;
    public int value;
}

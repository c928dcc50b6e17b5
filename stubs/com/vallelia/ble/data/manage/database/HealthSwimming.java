// Stand-in for the Idoo watch SDK's stored swimming record (vendor SDK, not served).
package com.vallelia.ble.data.manage.database;

public class HealthSwimming {
    public int distance;
}

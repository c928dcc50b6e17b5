// Stand-in for the Idoo watch SDK's stored daily steps record (vendor SDK, not served).
package com.vallelia.ble.data.manage.database;

public class HealthSport {
    public int totalActiveTime;
    public int totalStepCount;
    public int totalCalory;
    public int totalDistance;

    public int getTotalActiveTime() {
        return totalActiveTime;
    }

    public int getTotalStepCount() {
        return totalStepCount;
    }

    public int getTotalCalory() {
        return totalCalory;
    }

    public int getTotalDistance() {
        return totalDistance;
    }
}

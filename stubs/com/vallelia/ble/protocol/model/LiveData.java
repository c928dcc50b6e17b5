// Stand-in for the Idoo watch SDK's live values model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class LiveData {
    public int totalStep;
    public int totalCalories;
    public int totalDistances;
    public int totalActiveTime;
    public int heartRate;
}

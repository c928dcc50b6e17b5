// Stand-in for the Idoo watch SDK's V3 heart rate mode model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class HeartRateMeasureModeV3 {
    public int mode;
    public int hasTimeRange;
    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;
    public int measurementInterval;
}

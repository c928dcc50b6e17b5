// Stand-in for the Idoo watch SDK's SpO2 setting model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class SPO2Param {
    public int onOff;
    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;
}

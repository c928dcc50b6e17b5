// Stand-in for the Idoo watch SDK's time model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class SystemTime {
    public int year;
    public int monuth;
    public int day;
    public int hour;
    public int minute;
    public int second;
}

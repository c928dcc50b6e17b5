// Stand-in for the Idoo watch SDK's watch-started workout start model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class DeviceExchangeDataStartPara {
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int sportType;
}

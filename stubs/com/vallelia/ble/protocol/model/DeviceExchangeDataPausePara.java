// Stand-in for the Idoo watch SDK's watch-started workout pause model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class DeviceExchangeDataPausePara {
    public int day;
    public int hour;
    public int minute;
    public int second;
}

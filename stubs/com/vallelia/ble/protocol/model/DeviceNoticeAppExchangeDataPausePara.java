// Stand-in for the Idoo watch SDK's wristband pause notice model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class DeviceNoticeAppExchangeDataPausePara {
    public int day;
    public int hour;
    public int minute;
    public int second;
}

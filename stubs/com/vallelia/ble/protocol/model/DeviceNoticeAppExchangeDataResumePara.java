// Stand-in for the Idoo watch SDK's wristband resume notice model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class DeviceNoticeAppExchangeDataResumePara {
    public int day;
    public int hour;
    public int minute;
    public int second;
}

// Stand-in for the Idoo watch SDK's app-started workout resume model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class AppExchangeDataResumePara {
    public int day;
    public int hour;
    public int minute;
    public int second;
}

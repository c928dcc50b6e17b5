// Stand-in for the Idoo watch SDK's app-started workout pause model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class AppExchangeDataPausePara {
    public int day;
    public int hour;
    public int minute;
    public int second;
}

// Stand-in for the Idoo watch SDK's workout stop reply model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class AppExchangeDataStopDeviceReplyData {
    public int durations;
    public int calories;
    public int distance;
}

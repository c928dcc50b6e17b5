// Stand-in for the Idoo watch SDK's workout progress reply model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class AppExchangeDataIngDeviceReplyData {
    public int status;
    public int heart_rate;
    public int distance;
    public int calories;
    public int step;
}

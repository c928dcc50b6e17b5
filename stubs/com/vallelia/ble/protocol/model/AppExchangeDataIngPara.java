// Stand-in for the Idoo watch SDK's app-started workout progress model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class AppExchangeDataIngPara {
    public static final int STATUS_ALL_VALID = 3;

    public int day;
    public int hour;
    public int minute;
    public int second;
    public int status;
    public int duration;
    public int calories;
    public int distance;
}

// Stand-in for the Idoo watch SDK's app-started workout stop model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class AppExchangeDataStopPara {
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int durations;
    public int calories;
    public int distance;
    public int sport_type;
    public int is_save;
}

// Stand-in for the SMA watch BLE library's current-weather entity.
package com.bestmafen.smablelib.entity;

public class SmaWeatherRealTime {
    public SmaTime time;
    public int temperature;
    public int weatherCode;
    public int precipitation;
    public int visibility;
    public int windSpeed;
    public int humidity;
}

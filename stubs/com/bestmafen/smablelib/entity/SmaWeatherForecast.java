// Stand-in for the SMA watch BLE library's one-day weather forecast entity.
package com.bestmafen.smablelib.entity;

public class SmaWeatherForecast {
    public int temH;
    public int temL;
    public int weatherCode;
    public int ultraviolet;
}

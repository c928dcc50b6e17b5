// Stand-in for the SMA watch BLE library's date-time entity (year from 2000, month from 1).
package com.bestmafen.smablelib.entity;

public class SmaTime {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
}

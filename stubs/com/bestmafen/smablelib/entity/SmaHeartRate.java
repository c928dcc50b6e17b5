// Stand-in for the SMA watch BLE library's heart-rate record, read from the simulated watch.
package com.bestmafen.smablelib.entity;

public class SmaHeartRate {
    public String time;
    public int value;

    @Override
    public String toString() {
        return "SmaHeartRate{time=" + time + ", value=" + value + "}";
    }
}

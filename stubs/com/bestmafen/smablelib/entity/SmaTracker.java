// Stand-in for the SMA watch BLE library's GPS tracker record type (the simulated watch sends none).
package com.bestmafen.smablelib.entity;

public class SmaTracker {
    public String time;

    @Override
    public String toString() {
        return "SmaTracker{time=" + time + "}";
    }
}

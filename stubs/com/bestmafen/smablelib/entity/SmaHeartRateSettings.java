// Stand-in for the SMA watch BLE library's heart-rate measuring settings entity.
package com.bestmafen.smablelib.entity;

public class SmaHeartRateSettings {
    public int interval;
    public int enabled;
    public int start;
    public int end;

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}

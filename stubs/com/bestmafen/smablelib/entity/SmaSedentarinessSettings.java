// Stand-in for the SMA watch BLE library's long-sit reminder settings entity.
package com.bestmafen.smablelib.entity;

public class SmaSedentarinessSettings {
    public int enabled1;
    public int start1;
    public int end1;
    public int repeat;
    public int interval;
    public int threshold;

    public void setEnabled1(int enabled1) {
        this.enabled1 = enabled1;
    }

    public void setStart1(int start1) {
        this.start1 = start1;
    }

    public void setEnd1(int end1) {
        this.end1 = end1;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }
}

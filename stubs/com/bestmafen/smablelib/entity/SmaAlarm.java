// Stand-in for the SMA watch BLE library's alarm entity (one alarm slot written with write(2, 44, list)).
package com.bestmafen.smablelib.entity;

public class SmaAlarm {
    public long time;
    public String tag;
    public int id;
    public int repeat;
    public int enabled;

    public void setTime(long time) {
        this.time = time;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }
}

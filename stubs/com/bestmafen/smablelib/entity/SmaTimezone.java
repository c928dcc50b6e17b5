// Stand-in for the SMA watch BLE library's time-zone entity: the phone's current offset from UTC.
package com.bestmafen.smablelib.entity;

import java.util.TimeZone;

public class SmaTimezone {
    public int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
}

// Stand-in for the SMA watch BLE library's blood-pressure record, read from the simulated watch.
package com.bestmafen.smablelib.entity;

public class SmaBloodPressure {
    public String time;
    public int systolic;
    public int diastolic;

    @Override
    public String toString() {
        return "SmaBloodPressure{time=" + time + ", systolic=" + systolic + ", diastolic=" + diastolic + "}";
    }
}

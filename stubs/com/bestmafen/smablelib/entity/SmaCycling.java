// Stand-in for the SMA watch BLE library's cycling record, read from the simulated watch.
package com.bestmafen.smablelib.entity;

public class SmaCycling {
    public String start;
    public String end;
    public int calorie;

    @Override
    public String toString() {
        return "SmaCycling{start=" + start + ", end=" + end + ", calorie=" + calorie + "}";
    }
}

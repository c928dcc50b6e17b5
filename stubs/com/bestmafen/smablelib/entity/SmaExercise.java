// Stand-in for the SMA watch BLE library's exercise record type (the simulated watch sends none).
package com.bestmafen.smablelib.entity;

public class SmaExercise {
    public String start;
    public String end;

    @Override
    public String toString() {
        return "SmaExercise{start=" + start + ", end=" + end + "}";
    }
}

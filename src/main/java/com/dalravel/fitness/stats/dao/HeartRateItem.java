package com.dalravel.fitness.stats.dao;

/**
 * One heart-rate sample of a day: its offset from the previous sample (or from the day's start offset)
 * and its value in beats per minute.
 */
public class HeartRateItem {
    private int offset;
    private int hrValue;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getHrValue() {
        return hrValue;
    }

    public void setHrValue(int hrValue) {
        this.hrValue = hrValue;
    }
}

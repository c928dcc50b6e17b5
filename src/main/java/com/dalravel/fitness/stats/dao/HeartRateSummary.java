/*
 * Plain mutable holder for one day's heart-rate summary: the date as separate day, month and year,
 * several minute counters and other integer settings, a start-of-day time in milliseconds, and a
 * list of HeartRateItem readings. It has no logic of its own. Each getter returns its field and
 * each setter overwrites it, so the code that fills it decides the units and ranges.
 */
package com.dalravel.fitness.stats.dao;

import java.util.ArrayList;
import java.util.List;

public class HeartRateSummary {
    /**
     * Every int field is 0 until its setter runs, so a summary that is never filled reports zero
     * minutes and a zero date rather than failing.
     */
    private int aerobicMins;
    private int burnFatMins;
    private int day;
    private int month;
    private int year;
    private int limitMins;
    private int silentHeart;
    private int startOffset;
    private int multiplier;
    private int timeFactor;
    /**
     * A long, unlike the int fields, because millisecond time values exceed the int limit of about
     * 2.1 billion. Nothing here checks it against day, month and year.
     */
    private long startOfDayInMilliseconds;

    /**
     * Starts as an empty list so callers can add readings without a null check. setHeartRates
     * replaces this reference with the caller's list, which can be null.
     */
    private List<HeartRateItem> heartRates = new ArrayList<HeartRateItem>();

    public int getAerobicMins() {
        return aerobicMins;
    }

    public void setAerobicMins(int aerobicMins) {
        this.aerobicMins = aerobicMins;
    }

    public int getBurnFatMins() {
        return burnFatMins;
    }

    public void setBurnFatMins(int burnFatMins) {
        this.burnFatMins = burnFatMins;
    }

    /**
     * Returns the stored list itself, so anything a caller adds or removes changes this summary's
     * readings.
     */
    public List<HeartRateItem> getHeartRates() {
        return heartRates;
    }

    public void setHeartRates(List<HeartRateItem> heartRates) {
        this.heartRates = heartRates;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getLimitMins() {
        return limitMins;
    }

    public void setLimitMins(int limitMins) {
        this.limitMins = limitMins;
    }

    public int getSilentHeart() {
        return silentHeart;
    }

    public void setSilentHeart(int silentHeart) {
        this.silentHeart = silentHeart;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(int multiplier) {
        this.multiplier = multiplier;
    }

    public int getTimeFactor() {
        return timeFactor;
    }

    public void setTimeFactor(int timeFactor) {
        this.timeFactor = timeFactor;
    }

    public long getStartOfDayInMilliseconds() {
        return startOfDayInMilliseconds;
    }

    public void setStartOfDayInMilliseconds(long startOfDayInMilliseconds) {
        this.startOfDayInMilliseconds = startOfDayInMilliseconds;
    }
}

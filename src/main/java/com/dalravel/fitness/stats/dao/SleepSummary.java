/*
 * Plain mutable holder for one night's sleep result: when sleep ended, minutes spent awake, in
 * light sleep and in deep sleep, a total, and the HealthSleepItem segments behind them. Getters
 * return fields as stored and setters overwrite them.
 */
package com.dalravel.fitness.stats.dao;

import com.vallelia.ble.data.manage.database.HealthSleepItem;

import java.util.List;

public class SleepSummary {
    /**
     * The end time is split into separate hour and minute ints, with no range check on either.
     */
    private int sleepEndMinute;
    private int sleepEndHour;
    private int awakeMinutes;
    private int lightSleepMinutes;
    private int deepSleepMinutes;
    /**
     * Stored on its own: nothing here keeps it equal to awake plus light plus deep minutes.
     */
    private int totalSleepMinutes;

    /**
     * Unlike the list in HeartRateSummary this starts null, so it must be set before anyone
     * iterates it.
     */
    private List<HealthSleepItem> sleepItems;

    public int getSleepEndMinute() {
        return sleepEndMinute;
    }

    public void setSleepEndMinute(int sleepEndMinute) {
        this.sleepEndMinute = sleepEndMinute;
    }

    public int getSleepEndHour() {
        return sleepEndHour;
    }

    public void setSleepEndHour(int sleepEndHour) {
        this.sleepEndHour = sleepEndHour;
    }

    public int getAwakeMinutes() {
        return awakeMinutes;
    }

    public void setAwakeMinutes(int awakeMinutes) {
        this.awakeMinutes = awakeMinutes;
    }

    public int getLightSleepMinutes() {
        return lightSleepMinutes;
    }

    public void setLightSleepMinutes(int lightSleepMinutes) {
        this.lightSleepMinutes = lightSleepMinutes;
    }

    public int getDeepSleepMinutes() {
        return deepSleepMinutes;
    }

    public void setDeepSleepMinutes(int deepSleepMinutes) {
        this.deepSleepMinutes = deepSleepMinutes;
    }

    public int getTotalSleepMinutes() {
        return totalSleepMinutes;
    }

    public void setTotalSleepMinutes(int totalSleepMinutes) {
        this.totalSleepMinutes = totalSleepMinutes;
    }

    public List<HealthSleepItem> getSleepItems() {
        return sleepItems;
    }

    public void setSleepItems(List<HealthSleepItem> sleepItems) {
        this.sleepItems = sleepItems;
    }
}

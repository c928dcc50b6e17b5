// Stand-in for the Idoo watch SDK's stored daily heart rate record (vendor SDK, not served).
package com.vallelia.ble.data.manage.database;

import java.util.Date;

public class HealthHeartRate {
    public int year;
    public int month;
    public int day;
    public int aerobic_mins;
    public int silentHeart;
    public int burn_fat_mins;
    public int limit_mins;
    public int startTime;
    public Date date;

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getAerobic_mins() {
        return aerobic_mins;
    }

    public int getSilentHeart() {
        return silentHeart;
    }

    public int getBurn_fat_mins() {
        return burn_fat_mins;
    }

    public int getLimit_mins() {
        return limit_mins;
    }

    public int getStartTime() {
        return startTime;
    }

    public Date getDate() {
        return date;
    }
}

// Stand-in for the Idoo watch SDK's health record decoding: turns the simulated watch's day records into the SDK's stored records and keeps them in LocalDataManager.
package com.vallelia.ble;

import com.vallelia.ble.data.manage.database.HealthActivity;
import com.vallelia.ble.data.manage.database.HealthHeartRate;
import com.vallelia.ble.data.manage.database.HealthHeartRateItem;
import com.vallelia.ble.data.manage.database.HealthHeartRateSecond;
import com.vallelia.ble.data.manage.database.HealthHeartRateSecondItem;
import com.vallelia.ble.data.manage.database.HealthSleep;
import com.vallelia.ble.data.manage.database.HealthSleepItem;
import com.vallelia.ble.data.manage.database.HealthSpO2;
import com.vallelia.ble.data.manage.database.HealthSpO2Item;
import com.vallelia.ble.data.manage.database.HealthSport;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class WatchRecords {
    static final int SLEEP_LIGHT = 2;
    static final int SLEEP_DEEP = 3;

    static class Day {
        HealthSport sport;
        HealthSleep sleep;
        List<HealthSleepItem> sleepItems;
        HealthHeartRate heartRate;
        List<HealthHeartRateItem> heartRateItems;
        HealthHeartRateSecond heartRateSecond;
        HealthSpO2 spO2;
        List<HealthSpO2Item> spO2Items;
    }

    /** Start of the day that lies daysAgo days before today, in local time. */
    static Calendar startOfDay(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return day;
    }

    private static String key(Calendar day) {
        return LocalDataManager.key(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
    }

    /** The V2 health records of one day: steps, sleep and minute heart rate. */
    static Day day(JSONObject json) {
        Day day = new Day();
        Calendar start = startOfDay(json.optInt("daysAgo"));
        String key = key(start);

        JSONObject sport = json.optJSONObject("sport");
        if (sport != null) {
            day.sport = new HealthSport();
            day.sport.totalStepCount = sport.optInt("steps");
            day.sport.totalCalory = sport.optInt("calories");
            day.sport.totalDistance = sport.optInt("distance");
            day.sport.totalActiveTime = sport.optInt("activeMinutes");
            LocalDataManager.sports.put(key, day.sport);
        }

        JSONObject sleep = json.optJSONObject("sleep");
        if (sleep != null) {
            JSONArray phases = sleep.optJSONArray("phases");
            day.sleep = new HealthSleep();
            day.sleep.sleepEndedTimeH = sleep.optInt("endHour");
            day.sleep.sleepEndedTimeM = sleep.optInt("endMinute");
            day.sleepItems = new ArrayList<>();
            for (int i = 0; phases != null && i < phases.length(); i++) {
                JSONObject phase = phases.optJSONObject(i);
                HealthSleepItem item = new HealthSleepItem();
                item.offsetMinute = phase.optInt("minutes");
                item.sleepStatus = phase.optInt("status");
                day.sleep.totalSleepMinutes += item.offsetMinute;
                if (item.sleepStatus == SLEEP_LIGHT) {
                    day.sleep.lightSleepMinutes += item.offsetMinute;
                } else if (item.sleepStatus == SLEEP_DEEP) {
                    day.sleep.deepSleepMinutes += item.offsetMinute;
                }
                day.sleepItems.add(item);
            }
            // The phases run back to back and end at the wake-up time.
            long phaseStart = start.getTimeInMillis()
                    + ((day.sleep.sleepEndedTimeH * 60L + day.sleep.sleepEndedTimeM) - day.sleep.totalSleepMinutes) * 60000L;
            for (HealthSleepItem item : day.sleepItems) {
                item.date = new java.util.Date(phaseStart);
                phaseStart += item.offsetMinute * 60000L;
            }
            LocalDataManager.sleeps.put(key, day.sleep);
            LocalDataManager.sleepItems.put(key, day.sleepItems);
        }

        JSONObject heartRate = json.optJSONObject("heartRate");
        if (heartRate != null) {
            day.heartRate = new HealthHeartRate();
            day.heartRate.year = start.get(Calendar.YEAR);
            day.heartRate.month = start.get(Calendar.MONTH) + 1;
            day.heartRate.day = start.get(Calendar.DAY_OF_MONTH);
            day.heartRate.date = start.getTime();
            day.heartRate.startTime = heartRate.optInt("startMinute");
            day.heartRate.silentHeart = heartRate.optInt("resting");
            day.heartRate.aerobic_mins = heartRate.optInt("aerobicMins");
            day.heartRate.burn_fat_mins = heartRate.optInt("burnFatMins");
            day.heartRate.limit_mins = heartRate.optInt("limitMins");
            day.heartRateItems = new ArrayList<>();
            JSONArray samples = heartRate.optJSONArray("samples");
            for (int i = 0; samples != null && i < samples.length(); i++) {
                HealthHeartRateItem item = new HealthHeartRateItem();
                item.offsetMinute = samples.optJSONObject(i).optInt("offset");
                item.heartRaveValue = samples.optJSONObject(i).optInt("value");
                day.heartRateItems.add(item);
            }
            LocalDataManager.heartRates.put(key, day.heartRate);
            LocalDataManager.heartRateItems.put(key, day.heartRateItems);
        }
        return day;
    }

    /**
     * The V3 health records of one day: SpO2 and, when the function table says so, heart rate with offsets in
     * seconds counted forward from the start of the day.
     */
    static Day dayV3(JSONObject json, boolean heartRateV3) {
        Day day = new Day();
        Calendar start = startOfDay(json.optInt("daysAgo"));
        String key = key(start);

        JSONArray spO2 = json.optJSONArray("spo2");
        if (spO2 != null) {
            day.spO2 = new HealthSpO2();
            day.spO2.year = start.get(Calendar.YEAR);
            day.spO2.month = start.get(Calendar.MONTH) + 1;
            day.spO2.day = start.get(Calendar.DAY_OF_MONTH);
            day.spO2Items = new ArrayList<>();
            for (int i = 0; i < spO2.length(); i++) {
                HealthSpO2Item item = new HealthSpO2Item();
                item.value = spO2.optInt(i);
                day.spO2Items.add(item);
            }
            LocalDataManager.spO2s.put(key, day.spO2);
            LocalDataManager.spO2Items.put(key, day.spO2Items);
        }

        JSONObject heartRate = json.optJSONObject("heartRate");
        if (heartRateV3 && heartRate != null) {
            day.heartRateSecond = new HealthHeartRateSecond();
            day.heartRateSecond.year = start.get(Calendar.YEAR);
            day.heartRateSecond.month = start.get(Calendar.MONTH) + 1;
            day.heartRateSecond.day = start.get(Calendar.DAY_OF_MONTH);
            day.heartRateSecond.date = start.getTime();
            day.heartRateSecond.silentHR = heartRate.optInt("resting");
            day.heartRateSecond.items = new ArrayList<>();
            JSONArray samples = heartRate.optJSONArray("samples");
            int carry = heartRate.optInt("startMinute");
            for (int i = 0; samples != null && i < samples.length(); i++) {
                HealthHeartRateSecondItem item = new HealthHeartRateSecondItem();
                item.offset = (carry + samples.optJSONObject(i).optInt("offset")) * 60;
                item.heartRateVal = samples.optJSONObject(i).optInt("value");
                carry = 0;
                day.heartRateSecond.items.add(item);
            }
            LocalDataManager.heartRateSeconds.put(key, day.heartRateSecond);
        }
        return day;
    }

    static HealthActivity activity(JSONObject json) {
        Calendar start = startOfDay(json.optInt("daysAgo"));
        start.set(Calendar.HOUR_OF_DAY, json.optInt("hour"));
        start.set(Calendar.MINUTE, json.optInt("minute"));
        HealthActivity activity = new HealthActivity();
        activity.date = start.getTime();
        activity.type = json.optInt("type");
        activity.durations = json.optInt("durations");
        activity.distance = json.optInt("distance");
        activity.calories = json.optInt("calories");
        activity.step = json.optInt("step");
        activity.avg_hr_value = json.optInt("avgHeartRate");
        return activity;
    }
}

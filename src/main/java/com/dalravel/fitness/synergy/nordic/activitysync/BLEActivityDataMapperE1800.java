/*
 * Maps one raw activity map from an E1800 band into an Activity, reading each key as a
 * non-negative boxed Integer. The band reports start and end times, so the duration is derived
 * from them, and distance and heart rate stay null.
 */
package com.dalravel.fitness.synergy.nordic.activitysync;

import java.util.Collections;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

public class BLEActivityDataMapperE1800 {
    private final ActivityDataParser activityDataParser;

    public BLEActivityDataMapperE1800(ActivityDataParser activityDataParser) {
        this.activityDataParser = activityDataParser;
    }

    /**
     * A missing, null, non-Integer or negative value for any key throws IllegalArgumentException
     * and stops the whole mapping.
     */
    public Activity map(Object raw) {
        Map<String, Object> mappedActivity =
                activityDataParser.tryCastSportsData(raw);

        int year = activityDataParser.tryCastToNonNegativeInt(mappedActivity.get("year"));
        int month = activityDataParser.tryCastToNonNegativeInt(mappedActivity.get("month"));
        int day = activityDataParser.tryCastToNonNegativeInt(mappedActivity.get("day"));
        int startHour = activityDataParser.tryCastToNonNegativeInt(mappedActivity.get("startHour"));
        int startMinute = activityDataParser.tryCastToNonNegativeInt(mappedActivity.get("startMin"));
        int endHour = activityDataParser.tryCastToNonNegativeInt(mappedActivity.get("endHour"));
        int endMinute = activityDataParser.tryCastToNonNegativeInt(mappedActivity.get("endMin"));
        int type = activityDataParser.tryCastToNonNegativeInt(mappedActivity.get("type"));
        int stepCount = activityDataParser.tryCastToNonNegativeInt(mappedActivity.get("step"));
        // Both times are placed on the same calendar day.
        int durationInSeconds = calculateDuration(year, month, day, startHour, startMinute, endHour, endMinute);

        return new Activity.Builder()
                .year(year)
                .month(month)
                .day(day)
                .startHour(startHour)
                .startMinute(startMinute)
                .type(type)
                .stepCount(stepCount)
                .durationInSeconds(durationInSeconds)
                .gpsRoute(Collections.emptyList())
                .build();
    }

    /**
     * Builds both instants in the default time zone, and invalid fields such as month 13 or hour
     * 24 throw. Start 10:15 and end 11:45 give 5400. An end earlier than the start, such as 23:30
     * to 00:15, gives -83700.
     */
    private int calculateDuration(int year, int month, int day, int startHour, int startMinute, int endHour, int endMinute) {
        DateTime start = new DateTime(year, month, day, startHour, startMinute);
        DateTime end = new DateTime(year, month, day, endHour, endMinute);

        return Seconds.secondsBetween(start, end).getSeconds();
    }
}

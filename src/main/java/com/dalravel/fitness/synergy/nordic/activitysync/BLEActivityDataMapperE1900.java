/*
 * Maps one raw activity map from an E1900 band into an Activity. Unlike E1800 data, duration,
 * distance and average heart rate come straight from the payload, and the start time uses the keys
 * "hour" and "minute".
 */
package com.dalravel.fitness.synergy.nordic.activitysync;

import java.util.Collections;
import java.util.Map;

public class BLEActivityDataMapperE1900 {
    private final ActivityDataParser activityDataParser;

    public BLEActivityDataMapperE1900(ActivityDataParser activityDataParser) {
        this.activityDataParser = activityDataParser;
    }

    public Activity map(Object raw) {
        Map<String, Object> mappedActivity =
                activityDataParser.tryCastSportsData(raw);

        // All ten keys are required: a missing, null, non-Integer or negative value throws
        // IllegalArgumentException, and no partial activity is built. Calendar fields are not
        // range-checked here, so month 13 passes.
        int year = activityDataParser.tryCastToNonNegativeInt(mappedActivity.get("year"));
        int month = activityDataParser.tryCastToNonNegativeInt(mappedActivity.get("month"));
        int day = activityDataParser.tryCastToNonNegativeInt(mappedActivity.get("day"));
        int startHour = activityDataParser.tryCastToNonNegativeInt(mappedActivity.get("hour"));
        int startMinute = activityDataParser.tryCastToNonNegativeInt(mappedActivity.get("minute"));
        int type = activityDataParser.tryCastToNonNegativeInt(mappedActivity.get("type"));
        int stepCount = activityDataParser.tryCastToNonNegativeInt(mappedActivity.get("sportStep"));
        int durationInSeconds = activityDataParser.tryCastToNonNegativeInt(mappedActivity.get("sportTime"));
        int distanceInMeters = activityDataParser.tryCastToNonNegativeInt(mappedActivity.get("sportDistance"));
        int heartRateAverage = activityDataParser.tryCastToNonNegativeInt(mappedActivity.get("avgHeart"));

        return new Activity.Builder()
                .year(year)
                .month(month)
                .day(day)
                .startHour(startHour)
                .startMinute(startMinute)
                .type(type)
                .stepCount(stepCount)
                .durationInSeconds(durationInSeconds)
                .distanceInMeters(distanceInMeters)
                .heartRateAverage(heartRateAverage)
                .gpsRoute(Collections.emptyList())
                .build();
    }
}

/*
 * Turns one raw sport record from an MTK-platform device into an Activity. The injected
 * ActivityDataParser does all casting and number parsing. map first casts the record to a
 * string-keyed map, then reads the start time, location list, counters and a colon-separated heart
 * rate string from it, and passes the results to Activity.Builder. calculateAverageHeartRate and
 * sumOf reduce the heart rate string to one integer average.
 */
package com.dalravel.fitness.synergy.nordic.activitysync;

import android.location.Location;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;

public class MTKActivityDataMapper {
    private final ActivityDataParser activityDataParser;

    public MTKActivityDataMapper(ActivityDataParser activityDataParser) {
        this.activityDataParser = activityDataParser;
    }

    public Activity map(Object activityData) {
        Map<String, Object> mappedData = activityDataParser.tryCastSportsData(activityData);

        // map relies on this returning a date, because its fields fill every field from year
        // through startMinute below.
        LocalDateTime startDateTime = activityDataParser.tryParseDateTime(mappedData.get("startTime"));

        // The double cast through the raw List treats the parser's result as List<Location>
        // without a compile-time check, and each element is then read as a Location in the loop.
        List<Location> locations = (List<Location>) (List) activityDataParser.tryCastListOfLocations(mappedData.get("locationList"));
        List<GpsRouteEntry> gpsRoute = new ArrayList<>();
        // Route entries keep the order of the location list, and GpsRouteEntry takes longitude
        // before latitude.
        for (Location location : locations)
            gpsRoute.add(new GpsRouteEntry(location.getLongitude(), location.getLatitude()));

        return new Activity.Builder()
                .year(startDateTime.getYear())
                .month(startDateTime.getMonthOfYear())
                .day(startDateTime.getDayOfMonth())
                .startHour(startDateTime.getHourOfDay())
                .startMinute(startDateTime.getMinuteOfHour())
                .type(activityDataParser.tryParseInt(mappedData.get("sportType")))
                .stepCount(activityDataParser.tryParseInt(mappedData.get("steps")))
                .durationInSeconds(activityDataParser.tryParseNonNegativeInt(mappedData.get("time")))
                .distanceInMeters(activityDataParser.tryParseNonNegativeInt(mappedData.get("distance")))
                .heartRateAverage(calculateAverageHeartRate(mappedData.get("heartArray")))
                .gpsRoute(gpsRoute)
                .build();
    }

    /**
     * Samples that toNonNegativeIntOrNull maps to null are dropped before averaging, and integer
     * division truncates: "70:81" gives 151 / 2 = 75, and "70:80:90" gives 240 / 3 = 80.
     */
    private int calculateAverageHeartRate(Object heartArrayObject) {
        // A missing "heartArray" entry (null) or any non-String value fails this check and throws
        // IllegalArgumentException.
        Preconditions.checkArgument(heartArrayObject instanceof String);
        List<String> items = Arrays.asList(((String) heartArrayObject).split(":"));
        // Collections2.transform and filter return lazy views, so the parser runs again on each
        // pass over them: in isEmpty, in sumOf and in size.
        Collection<Integer> intItems = Collections2.transform(items, activityDataParser::toNonNegativeIntOrNull);
        Collection<Integer> nonNullIntItems = Collections2.filter(intItems, Predicates.notNull());
        return nonNullIntItems.isEmpty() ?
                0 : sumOf(nonNullIntItems) / nonNullIntItems.size();
    }

    /**
     * The sum is kept in an int, and each Integer is unboxed as it is added.
     */
    private int sumOf(Collection<Integer> values) {
        int sum = 0;
        for (int value : values) {
            sum += value;
        }
        return sum;
    }
}

/*
 * Holds one synced workout as an immutable value and turns raw band data into it. maybeMap picks a
 * mapper by device type (E1800, E1900 or S2400). Each mapper reads a raw map through the one
 * shared ActivityDataParser and fills a Builder, and Builder fields left unset stay null, so which
 * metrics are present depends on the mapper. equals and hashCode define identity for
 * deduplication, and toWritableMap converts the value, including its GPS route, into a React
 * Native map for the JavaScript side.
 */
package com.dalravel.fitness.synergy.nordic.activitysync;

import com.facebook.react.bridge.WritableMap;
import com.google.common.base.Optional;
import com.dalravel.fitness.general.MapUtils;
import com.dalravel.fitness.synergy.nordic.SynergyNordicDeviceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Activity {
    /**
     * Created once when the class loads and shared by all three mappers; the parser holds no state
     * of its own.
     */
    private static ActivityDataParser dataParser = new ActivityDataParser();
    private static BLEActivityDataMapperE1800 bleActivityDataMapperE1800 = new BLEActivityDataMapperE1800(dataParser);
    private static BLEActivityDataMapperE1900 bleActivityDataMapperE1900 = new BLEActivityDataMapperE1900(dataParser);
    private static MTKActivityDataMapper mtkActivityDataMapper = new MTKActivityDataMapper(dataParser);

    public final Integer year;
    public final Integer month;
    public final Integer day;
    public final Integer startHour;
    public final Integer startMinute;
    public final Integer type;
    public final Integer stepCount;
    public final Integer durationInSeconds;
    /**
     * Null when the mapper does not supply it, as with E1800 data; the same holds for
     * distanceInMeters.
     */
    public final Integer heartRateAverage;
    public final Integer distanceInMeters;
    /**
     * Must be non-null before toWritableMap runs; both BLE mappers set an empty list.
     */
    public final List<GpsRouteEntry> gpsRoute;


    /**
     * The date and start-time fields are compared by calling equals on this object's values, so
     * these must be non-null, while type and the metrics may be null. gpsRoute is not compared, so
     * two activities that differ only in route are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Activity activity = (Activity) o;
        return year.equals(activity.year) &&
                month.equals(activity.month) &&
                day.equals(activity.day) &&
                startHour.equals(activity.startHour) &&
                startMinute.equals(activity.startMinute) &&
                Objects.equals(type, activity.type) &&
                Objects.equals(stepCount, activity.stepCount) &&
                Objects.equals(durationInSeconds, activity.durationInSeconds) &&
                Objects.equals(heartRateAverage, activity.heartRateAverage) &&
                Objects.equals(distanceInMeters, activity.distanceInMeters);
    }

    /**
     * Hashes exactly the fields equals compares, keeping the two consistent for hashed
     * collections.
     */
    @Override
    public int hashCode() {
        return Objects.hash(year, month, day, startHour, startMinute, type, stepCount, durationInSeconds, heartRateAverage, distanceInMeters);
    }

    private Activity(Builder builder) {
        year = builder.year;
        month = builder.month;
        day = builder.day;
        startHour = builder.startHour;
        startMinute = builder.startMinute;
        type = builder.type;
        stepCount = builder.stepCount;
        durationInSeconds = builder.durationInSeconds;
        heartRateAverage = builder.heartRateAverage;
        distanceInMeters = builder.distanceInMeters;
        gpsRoute = builder.gpsRoute;
    }

    /**
     * Never returns an absent Optional: a known type yields a mapped activity and any other type
     * throws. A mapper's own parse failures propagate as exceptions, and a null deviceType throws
     * NullPointerException at the first equals.
     */
    public static Optional<Activity> maybeMap(Map<String, Object> obj, SynergyNordicDeviceType deviceType) {
        if (deviceType.equals(SynergyNordicDeviceType.E1800)) {
            return Optional.of(bleActivityDataMapperE1800.map(obj));
        } else if (deviceType.equals(SynergyNordicDeviceType.E1900)) {
            return Optional.of(bleActivityDataMapperE1900.map(obj));
        } else if (deviceType.equals(SynergyNordicDeviceType.S2400)) {
            return Optional.of(mtkActivityDataMapper.map(obj));
        }
        throw new RuntimeException("Unknown device");
    }

    public WritableMap toWritableMap() {
        // Each route entry becomes a plain map of longitude and latitude before the whole
        // structure goes to MapUtils.
        List<Map<String, Object>> gpsRouteWritableMaps = new ArrayList<>();
        for (GpsRouteEntry gpsRouteEntry : gpsRoute) {
            gpsRouteWritableMaps.add(gpsRouteEntry.toMap());
        }

        // Null metrics are put as null values rather than left out.
        return MapUtils.toWritableMap(new HashMap<String, Object>() {{
            put("year", year);
            put("month", month);
            put("day", day);
            put("startHour", startHour);
            put("startMinute", startMinute);
            put("type", type);
            put("stepCount", stepCount);
            put("durationInSeconds", durationInSeconds);
            put("heartRateAverage", heartRateAverage);
            put("distanceInMeters", distanceInMeters);
            put("gpsRoute", gpsRouteWritableMaps);
        }});
    }

    /**
     * Setters only store values and return the builder for chaining. build assigns them without
     * checks, so the route list reference is shared with the builder.
     */
    public static final class Builder {
        private Integer year;
        private Integer month;
        private Integer day;
        private Integer startHour;
        private Integer startMinute;
        private Integer type;
        private Integer stepCount;
        private Integer durationInSeconds;
        private Integer heartRateAverage;
        private Integer distanceInMeters;
        private List<GpsRouteEntry> gpsRoute;

        public Builder() {
        }

        public Builder year(Integer year) {
            this.year = year;
            return this;
        }

        public Builder month(Integer month) {
            this.month = month;
            return this;
        }

        public Builder day(Integer day) {
            this.day = day;
            return this;
        }

        public Builder startHour(Integer startHour) {
            this.startHour = startHour;
            return this;
        }

        public Builder startMinute(Integer startMinute) {
            this.startMinute = startMinute;
            return this;
        }

        public Builder type(Integer type) {
            this.type = type;
            return this;
        }

        public Builder stepCount(Integer stepCount) {
            this.stepCount = stepCount;
            return this;
        }

        public Builder durationInSeconds(Integer durationInSeconds) {
            this.durationInSeconds = durationInSeconds;
            return this;
        }

        public Builder heartRateAverage(Integer heartRateAverage) {
            this.heartRateAverage = heartRateAverage;
            return this;
        }

        public Builder distanceInMeters(Integer distanceInMeters) {
            this.distanceInMeters = distanceInMeters;
            return this;
        }

        public Builder gpsRoute(List<GpsRouteEntry> gpsRoute) {
            this.gpsRoute = gpsRoute;
            return this;
        }

        public Activity build() {
            return new Activity(this);
        }
    }
}

/*
 * Immutable longitude and latitude pair for one point on a workout route; toMap gives the plain
 * map that Activity.toWritableMap puts into its route list.
 */
package com.dalravel.fitness.synergy.nordic.activitysync;

import java.util.HashMap;
import java.util.Map;

class GpsRouteEntry {
    public final double longitude;
    public final double latitude;

    GpsRouteEntry(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public Map<String, Object> toMap() {
        // Each call builds a new map with the values boxed as Double.
        return new HashMap<String, Object>() {{
            put("longitude", longitude);
            put("latitude", latitude);
        }};
    }
}

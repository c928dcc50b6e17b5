// Stand-in for the background-geolocation SDK's location record: wraps an android.location.Location.
package com.dorbefen.locationmanager.location;

import android.location.Location;

public class TSLocation {
    public final Location location;

    public TSLocation(Location location) {
        this.location = location;
    }
}

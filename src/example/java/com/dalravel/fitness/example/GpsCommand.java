package com.dalravel.fitness.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

/** "gps on|off": the user turns the phone's GPS on or off. */
public class GpsCommand implements Command {
    @Override
    public void run(String rest, Bridge bridge) throws Exception {
        LocationManager locationManager = (LocationManager) bridge.context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, "on".equals(rest.trim()));
    }
}

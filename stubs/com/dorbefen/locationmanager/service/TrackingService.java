// Stand-in for the background-geolocation SDK's tracking service: enables tracking and answers with the phone's last known location, if any.
package com.dorbefen.locationmanager.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;

public class TrackingService {
    /** Location unknown. */
    public static final int LOCATION_ERROR_UNKNOWN = 0;

    public static void a(Context context, TSLocationCallback callback) {
        TSConfig.getInstance(context).setEnabled(true);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        try {
            last = (lm != null) ? lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
        } catch (SecurityException e) {
            last = null;
        }
        if (last != null) {
            callback.onLocation(new TSLocation(last));
        } else {
            callback.onError(LOCATION_ERROR_UNKNOWN);
        }
    }

    public static void a(Context context, int trackingMode, TSLocationCallback callback) {
        TSConfig.getInstance(context).setTrackingMode(trackingMode);
        a(context, callback);
    }
}

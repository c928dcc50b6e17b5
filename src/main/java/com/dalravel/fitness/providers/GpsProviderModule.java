/*
 * Reports to React Native whether GPS location is switched on. checkIfGPSEnabled asks the
 * LocationManager about the GPS provider. Only when that service is unavailable does it fall back
 * to the system location mode, read through getLocationMode and isGPSEnabled. The static methods
 * use the context that the constructor stored in a static field, so the module must be constructed
 * before they run.
 */
package com.dalravel.fitness.providers;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class GpsProviderModule extends ReactContextBaseJavaModule {

  private static ReactContext _reactContext;

  public GpsProviderModule(ReactApplicationContext reactContext) {
    super(reactContext);
    _reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "GpsProvider";
  }

  @ReactMethod
  public static void checkIfGPSEnabled(final Promise promise) {
    try {
      LocationManager locationManager = (LocationManager) _reactContext.getSystemService(Context.LOCATION_SERVICE);
      if (locationManager != null) {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
          promise.resolve(true);
        } else {
          promise.resolve(false);
        }
      } else {
        if (isGPSEnabled()) {
          promise.resolve(true);
        } else {
          promise.resolve(false);
        }
      }
    } catch (Exception exception) {
      promise.reject("gps-check-failed", exception.getLocalizedMessage());
    }
  }

  private static boolean isGPSEnabled() {
    int locationMode = getLocationMode();
    // Only the high accuracy and sensors only modes use the GPS provider, so battery saving and
    // off both count as disabled.
    return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY || locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
  }

  private static int getLocationMode() {
    int defValue = Settings.Secure.LOCATION_MODE_OFF;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      try {
        // A missing setting falls back to LOCATION_MODE_OFF.
        return Settings.Secure.getInt(_reactContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
      } catch (Settings.SettingNotFoundException e) {
        e.printStackTrace();
        return defValue;
      }
    } else {
      // Before KitKat there is no mode setting, so a mode is derived from the list of allowed
      // providers. gps with network gives high accuracy, gps alone gives sensors only, network
      // alone gives battery saving, and an empty or null list gives off.
      String locationProviders = Settings.Secure.getString(
              _reactContext.getContentResolver(),
              Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
      if (!TextUtils.isEmpty(locationProviders)) {
        boolean locationEnabled = (locationProviders.contains(LocationManager.GPS_PROVIDER) &&
                locationProviders.contains(LocationManager.NETWORK_PROVIDER));
        if (locationEnabled) {
          return Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else if (locationProviders.contains(LocationManager.GPS_PROVIDER)) {
          return Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
        } else if (locationProviders.contains(LocationManager.NETWORK_PROVIDER)) {
          return Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
        } else {
          return Settings.Secure.LOCATION_MODE_OFF;
        }
      } else {
        return defValue;
      }
    }
  }
}

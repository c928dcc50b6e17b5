// Stand-in for the background-geolocation SDK's location callback.
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.location.TSLocation;

public interface TSLocationCallback {
    void onLocation(TSLocation location);

    void onError(Integer errorCode);
}

// Stand-in for the background-geolocation SDK's success/failure callback.
package com.dorbefen.locationmanager.adapter.callback;

public interface TSCallback {
    void onSuccess();

    void onFailure(String error);
}

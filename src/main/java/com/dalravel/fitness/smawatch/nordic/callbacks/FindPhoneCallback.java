/*
 * Relays the watch's find-phone signal to JavaScript as a "findMyPhone" event whose boolean says
 * whether the phone should ring.
 */
package com.dalravel.fitness.smawatch.nordic.callbacks;

import com.bestmafen.smablelib.component.SimpleSmaCallback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class FindPhoneCallback extends SimpleSmaCallback {
    private ReactContext _reactContext;
    public FindPhoneCallback(ReactContext reactContext) {
        _reactContext = reactContext;
    }

    @Override
    public void onFindPhone(boolean stop) {
        // The flag is inverted: a stop of true emits false, and a stop of false emits true.
        handleButtonPress(!stop);
    }

    private void handleButtonPress(boolean ring) {
        _reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("findMyPhone", ring);
    }
}

/*
 * Forwards watch key presses to JavaScript. Every key code received through onKeyDown is logged,
 * and only the take-photo code becomes a "takePhoto" event.
 */
package com.dalravel.fitness.smawatch.nordic.callbacks;

import com.bestmafen.smablelib.component.SimpleSmaCallback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.dalravel.fitness.general.Utils;
import com.dalravel.fitness.smawatch.nordic.SmawatchNordicConstants;

public class CameraCallback extends SimpleSmaCallback {
    private ReactContext _reactContext;
    public CameraCallback(ReactContext reactContext) {
        _reactContext = reactContext;
    }

    @Override
    public void onKeyDown(byte code) {
        Utils.logToJS(_reactContext,"onKeyDown key: "+code );

        // Codes other than the take-photo code match no case, so they end after the log line.
        switch (code) {
            case SmawatchNordicConstants.D2A_EVENT_TAKE_PHOTO: {
                handleButtonPress();
                break;
            }
        }
    }

    /**
     * Sends only the boolean true, so JavaScript never receives the key code itself.
     */
    private void handleButtonPress() {
        _reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("takePhoto", true);
    }
}

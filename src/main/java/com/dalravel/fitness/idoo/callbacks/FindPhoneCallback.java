/*
 * Relays the wristband's find-phone request to JavaScript as a findMyPhone event with no payload.
 * Only a start request emits. A stop request, the timestamp, and the control, SOS and anti-lost
 * notices are just logged.
 */
package com.dalravel.fitness.idoo.callbacks;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.vallelia.ble.callback.DeviceControlAppCallBack;

import trikita.log.Log;

public class FindPhoneCallback implements DeviceControlAppCallBack.ICallBack {

    private ReactContext _reactContext = null;

    public FindPhoneCallback(ReactContext reactContext) {
        _reactContext = reactContext;
    }

    @Override
    public void onControlEvent(DeviceControlAppCallBack.DeviceControlEventType deviceControlEventType) {
        Log.d("FindPhone", "onControlEvent");
    }

    @Override
    public void onFindPhone(boolean start, long timeStamp) {
        Log.d("FindPhone", "start find phone: " + start);

        // Ending the search emits nothing, so JS gets no matching stop event from here.
        if (start) {
            _reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("findMyPhone", null);
        }
    }

    @Override
    public void onOneKeySOS(boolean start, long timeStamp) {
        Log.d("FindPhone", "onOneKeySOS");
    }

    @Override
    public void onAntiLostNotice(boolean start, long timeStamp) {
        Log.d("FindPhone", "onAntiLostNotice");
    }

}

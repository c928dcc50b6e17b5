/*
 * Settles one JavaScript promise with the device's reply to a settings command: success resolves
 * it with true, and failure rejects it with code command_error. Either way the callback
 * unregisters itself, so it handles exactly one reply, and it does not check which setting type
 * replied.
 */
package com.dalravel.fitness.idoo.callbacks;

import com.facebook.react.bridge.Promise;
import com.vallelia.ble.BLEManager;
import com.vallelia.ble.callback.SettingCallBack;

import trikita.log.Log;

public class DoNotDisturbCallback implements SettingCallBack.ICallBack {

    private Promise _promise = null;

    public DoNotDisturbCallback(Promise promise) {
        _promise = promise;
    }

    @Override
    public void onSuccess(SettingCallBack.SettingType settingType, Object o) {
        Log.d("DoNotDisturb", "successfully set DoNotDisturb");

        _promise.resolve(true);

        BLEManager.unregisterSettingCallBack(this);
    }

    @Override
    public void onFailed(SettingCallBack.SettingType settingType) {
        Log.d("DoNotDisturb", "failed to set DoNotDisturb");

        _promise.reject("command_error", "DoNotDisturbCallback - Failed to set DoNotDisturb");

        BLEManager.unregisterSettingCallBack(this);
    }

}

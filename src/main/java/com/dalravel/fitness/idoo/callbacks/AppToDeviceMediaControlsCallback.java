/*
 * Logs, by enum name, whether each control command the app sent to the device succeeded or failed;
 * nothing else reacts to the result.
 */
package com.dalravel.fitness.idoo.callbacks;

import com.vallelia.ble.callback.AppControlDeviceCallBack;

import trikita.log.Log;

public class AppToDeviceMediaControlsCallback implements AppControlDeviceCallBack.ICallBack {

    @Override
    public void onSuccess(AppControlDeviceCallBack.AppControlType controlType) {
        Log.d("AppToDeviceMediaControls", "success: " + controlType.name());
    }

    @Override
    public void onFailed(AppControlDeviceCallBack.AppControlType controlType) {
        Log.d("AppToDeviceMediaControls", "failure: " + controlType.name());
    }

}

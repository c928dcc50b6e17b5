/*
 * Logs the outcome of each data type the app sends to the device by its enum name; it neither
 * retries nor reports anything to JavaScript.
 */
package com.dalravel.fitness.idoo.callbacks;

import com.vallelia.ble.callback.AppSendDataCallBack;

import trikita.log.Log;

public class AppSendDataCallback implements AppSendDataCallBack.ICallBack {

    @Override
    public void onSuccess(AppSendDataCallBack.DataType dataType) {
        Log.d("AppSendData", dataType.name() + " data sent successfully");
    }

    @Override
    public void onFailed(AppSendDataCallBack.DataType dataType) {
        Log.d("AppSendData", "sending " + dataType.name() + " data failed");
    }

}

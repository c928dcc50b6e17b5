/*
 * Logs each phase of a data exchange started from the device (start, in progress, pause, resume
 * and stop) using the parameter object's string form. It keeps no state and emits nothing to
 * JavaScript, so these messages only appear in the log.
 */
package com.dalravel.fitness.idoo.callbacks;

import com.vallelia.ble.callback.DeviceExchangeDataCallBack;
import com.vallelia.ble.protocol.model.DeviceExchangeDataIngPara;
import com.vallelia.ble.protocol.model.DeviceExchangeDataPausePara;
import com.vallelia.ble.protocol.model.DeviceExchangeDataResumePara;
import com.vallelia.ble.protocol.model.DeviceExchangeDataStartPara;
import com.vallelia.ble.protocol.model.DeviceExchangeDataStopPara;

import trikita.log.Log;

public class DeviceExchangeDataCallback implements DeviceExchangeDataCallBack.ICallBack {

    @Override
    public void onExchangeDataStart(DeviceExchangeDataStartPara deviceExchangeDataStartPara) {
        Log.d("DeviceExchangeData", "Start: " + deviceExchangeDataStartPara.toString());
    }

    @Override
    public void onExchangeDateIng(DeviceExchangeDataIngPara deviceExchangeDataIngPara) {
        // Each in-progress update writes one log line.
        Log.d("DeviceExchangeData", "Ing: " + deviceExchangeDataIngPara.toString());
    }

    @Override
    public void onExchangeDateStop(DeviceExchangeDataStopPara deviceExchangeDataStopPara) {
        Log.d("DeviceExchangeData", "Stop: " + deviceExchangeDataStopPara.toString());
    }

    @Override
    public void onExchangeDatePause(DeviceExchangeDataPausePara deviceExchangeDataPausePara) {
        Log.d("DeviceExchangeData", "Pause: " + deviceExchangeDataPausePara.toString());
    }

    @Override
    public void onExchangeDateResume(DeviceExchangeDataResumePara deviceExchangeDataResumePara) {
        Log.d("DeviceExchangeData", "Resume: " + deviceExchangeDataResumePara.toString());
    }
}

/*
 * Listens for activity-session messages during an app-driven data exchange with the wristband. It
 * forwards the wristband's own stop, pause and resume notices to the JavaScript layer as device
 * events with no payload. The reply handlers for app-initiated steps take no action, so only
 * device notices reach JS. A stop notice also unregisters this instance, while pause and resume
 * leave it registered so they can repeat.
 */
package com.dalravel.fitness.idoo.callbacks;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.vallelia.ble.BLEManager;
import com.vallelia.ble.callback.AppExchangeDataCallBack;
import com.vallelia.ble.protocol.model.AppExchangeDataIngDeviceReplyData;
import com.vallelia.ble.protocol.model.AppExchangeDataPauseDeviceReplyData;
import com.vallelia.ble.protocol.model.AppExchangeDataResumeDeviceReplyData;
import com.vallelia.ble.protocol.model.AppExchangeDataStartDeviceReplyData;
import com.vallelia.ble.protocol.model.AppExchangeDataStopDeviceReplyData;
import com.vallelia.ble.protocol.model.DeviceNoticeAppExchangeDataPausePara;
import com.vallelia.ble.protocol.model.DeviceNoticeAppExchangeDataResumePara;
import com.vallelia.ble.protocol.model.DeviceNoticeAppExchangeDataStopPara;

import trikita.log.Log;

public class AppExchangeDataCallback implements AppExchangeDataCallBack.ICallBack {

    /**
     * Context used only to reach the JS device event emitter; it is set once in the constructor.
     */
    private ReactContext _reactContext = null;

    public AppExchangeDataCallback(ReactContext reactContext) {
        _reactContext = reactContext;
    }

    @Override
    public void onReplyExchangeDataStart(AppExchangeDataStartDeviceReplyData result) {
    }

    @Override
    public void onReplyExchangeDateIng(AppExchangeDataIngDeviceReplyData result) {
    }

    @Override
    public void onReplyExchangeDatePause(AppExchangeDataPauseDeviceReplyData result) {
    }

    @Override
    public void onReplyExchangeDateResume(AppExchangeDataResumeDeviceReplyData result) {
    }

    @Override
    public void onReplyExchangeDateStop(AppExchangeDataStopDeviceReplyData result) {
    }

    /**
     * Logs the notice, emits onActivityStoppedFromWristband, then unregisters itself, so no
     * further exchange messages reach this instance. A later session needs a new registration.
     */
    @Override
    public void onDeviceNoticeAppStop(DeviceNoticeAppExchangeDataStopPara deviceNoticeAppExchangeDataStopPara) {
        Log.d("AppExchangeData", "onDeviceNoticeAppStop" + "\n" + "params: " + deviceNoticeAppExchangeDataStopPara.toString());
        _reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onActivityStoppedFromWristband", null);
        BLEManager.unregisterAppExchangeDataCallBack(this);
    }

    /**
     * Emits onActivityPausedFromWristband and stays registered, so a later resume or stop is still
     * received.
     */
    @Override
    public void onDeviceNoticeAppPause(DeviceNoticeAppExchangeDataPausePara deviceNoticeAppExchangeDataPausePara) {
        Log.d("AppExchangeData", "onDeviceNoticeAppPause" + "\n" + "params: " + deviceNoticeAppExchangeDataPausePara.toString());
        _reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onActivityPausedFromWristband", null);
    }

    /**
     * Emits onActivityResumedFromWristband and, like pause, keeps the callback registered.
     */
    @Override
    public void onDeviceNoticeAppResume(DeviceNoticeAppExchangeDataResumePara deviceNoticeAppExchangeDataResumePara) {
        Log.d("AppExchangeData", "onDeviceNoticeAppResume" + "\n" + "params: " + deviceNoticeAppExchangeDataResumePara.toString());
        _reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onActivityResumedFromWristband", null);
    }
}

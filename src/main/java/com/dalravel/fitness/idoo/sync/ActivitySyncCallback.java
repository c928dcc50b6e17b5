/*
 * Reports a device activity sync to React Native. The JS promise is resolved when the sync starts
 * and again when it stops. Each activity record that arrives is turned into JSON and sent to JS as
 * a syncActivityDataComplete event. The callback unregisters itself from the BLE manager on stop,
 * success, failure or a null record.
 */
package com.dalravel.fitness.idoo.sync;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonObject;
import com.vallelia.ble.BLEManager;
import com.vallelia.ble.callback.SyncCallBack;
import com.vallelia.ble.data.manage.database.HealthActivity;
import com.dalravel.fitness.general.Utils;
import com.dalravel.fitness.idoo.IdooUtils;

import trikita.log.Log;

public class ActivitySyncCallback implements SyncCallBack.IActivityCallBack {
    private ReactContext _reactContext;
    private Promise _promise;

    public ActivitySyncCallback(ReactContext reactContext, Promise promise) {
        _reactContext = reactContext;
        _promise = promise;
    }

    @Override
    public void onStart() {
        Log.d("ActivitySync", "started");
        // Resolves when the sync begins, so JS learns only that the sync started, not that any
        // data arrived.
        _promise.resolve(true);
    }

    @Override
    public void onStop() {
        Log.d("ActivitySync", "stopped");
        _promise.resolve(true);
        BLEManager.unregisterSyncActivityCallBack(this);
    }

    @Override
    public void onSuccess() {
        Log.d("ActivitySync", "success");
        BLEManager.unregisterSyncActivityCallBack(this);
    }

    @Override
    public void onFailed() {
        Log.d("ActivitySync", "failed");
        BLEManager.unregisterSyncActivityCallBack(this);
    }

    @Override
    public void onGetActivityData(HealthActivity healthActivity) {
        // A null record ends this listener's work: JS gets a log message instead of an event, and
        // the callback unregisters itself.
        if (healthActivity != null) {
            Log.d("ActivitySync", "health activity: " + healthActivity.toString());
            JsonObject json = IdooUtils.convertSportDataToJson(healthActivity);
            _reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("syncActivityDataComplete", Utils.convertJsonToMap(json));
        } else {
            Log.d("ActivitySync", "health activity is null");
            Utils.logToJS(_reactContext, "activity sync stopped");
            BLEManager.unregisterSyncActivityCallBack(this);
        }
    }
}

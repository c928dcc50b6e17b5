/*
 * Ends a device binding by waiting on the config sync. On success JS is told the device is bound.
 * On failure the device is unbound and JS is told it is unbound, with an error tag. After either
 * outcome it unregisters the given bind callback and then itself from the BLE manager. Each
 * instance therefore handles a single config sync result.
 */
package com.dalravel.fitness.idoo.sync;

import com.google.gson.JsonObject;
import com.vallelia.ble.BLEManager;
import com.vallelia.ble.callback.SyncCallBack;
import com.dalravel.fitness.general.GeneralConstants;
import com.dalravel.fitness.general.ReactNativeAdapter;
import com.dalravel.fitness.general.Utils;
import com.dalravel.fitness.idoo.callbacks.BindCallback;
import com.dalravel.fitness.idoo.callbacks.UnbindCallback;

import trikita.log.Log;

public class SyncConfigCallback implements SyncCallBack.IConfigCallBack {
    private ReactNativeAdapter reactNativeAdapter;
    private BindCallback bindCallback;

    public SyncConfigCallback(ReactNativeAdapter reactNativeAdapter,
                              BindCallback bindCallback) {

        this.reactNativeAdapter = reactNativeAdapter;
        this.bindCallback = bindCallback;
    }

    @Override
    public void onStart() {
        Log.d("SyncConfig", "started config sync");
    }

    @Override
    public void onStop() {
        Log.d("SyncConfig", "stopped config sync");
    }

    @Override
    public void onSuccess() {
        Log.d("SyncConfig", "successfully synced config");
        emitSuccess();
        BLEManager.unregisterBindCallBack(bindCallback);
        BLEManager.unregisterSyncConfigCallBack(this);
    }

    @Override
    public void onFailed() {
        Log.d("SyncConfig", "failed to sync config");
        // A new UnbindCallback is registered before unbind is called, so a listener is in place
        // for the unbind that follows.
        BLEManager.registerUnbindCallBack(new UnbindCallback());
        BLEManager.unbind();
        emitError();
        BLEManager.unregisterBindCallBack(bindCallback);
        BLEManager.unregisterSyncConfigCallBack(this);
    }

    private void emitSuccess() {
        JsonObject json = new JsonObject();
        json.addProperty("bleBindingStatus", GeneralConstants.DEVICE_BOUND);
        reactNativeAdapter.emitJSEvent("bleBindingStatus", Utils.convertJsonToMap(json));
    }

    private void emitError() {
        JsonObject json = new JsonObject();
        json.addProperty("bleBindingStatus", GeneralConstants.DEVICE_UNBOUND);
        // Uses the same event name as success. The extra error field marks that this unbound
        // status came from a failed config sync.
        json.addProperty("bleBindingStatusError", "handleConfigSyncError");
        reactNativeAdapter.emitJSEvent("bleBindingStatus", Utils.convertJsonToMap(json));
    }
}

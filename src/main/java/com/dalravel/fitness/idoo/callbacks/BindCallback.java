/*
 * Handles the outcome of pairing with the wristband and reports it to JavaScript through the React
 * Native adapter. On success it registers the config-sync callback, announces the binding, then
 * pushes placeholder user info, and the confirmed setting starts the first config sync. On failure
 * or rejection it emits an unbound status with a reason and unbinds the device. It registers a
 * fresh unbind callback first and drops this one last. Cancel and auth requests are only logged.
 */
package com.dalravel.fitness.idoo.callbacks;

import com.google.gson.JsonObject;
import com.vallelia.ble.BLEManager;
import com.vallelia.ble.callback.BindCallBack;
import com.vallelia.ble.callback.SettingCallBack;
import com.vallelia.ble.protocol.model.UserInfo;
import com.dalravel.fitness.general.GeneralConstants;
import com.dalravel.fitness.general.ReactNativeAdapter;
import com.dalravel.fitness.general.Utils;
import com.dalravel.fitness.idoo.sync.SyncConfigCallback;

import trikita.log.Log;

/**
 * Bind process callback.
 */
public class BindCallback implements BindCallBack.ICallBack {

    private final ReactNativeAdapter reactNativeAdapter;

    /**
     * Class initialization.
     *
     * @param reactNativeAdapter Adapter for React-native
     */
    public BindCallback(ReactNativeAdapter reactNativeAdapter) {
        this.reactNativeAdapter = reactNativeAdapter;
    }

    /**
     * Order matters: the one-shot setting callback is registered before the placeholder user info
     * is sent, so the USER_INFO reply cannot arrive with no listener. The sync config callback
     * also receives this instance.
     */
    @Override
    public void onSuccess() {
        Log.d("Bind", "successfully bound");

        BLEManager.registerSyncConfigCallBack(new SyncConfigCallback(reactNativeAdapter, this));
        emitBindingConfirmed();

        setUserInfoCallbackForInitialConfigSync();
        setDummyUserInfo();
    }

    /**
     * Sets placeholder user info so that the first sync can occur
     */
    private void setDummyUserInfo() {
        // Placeholder values are zero height, weight and gender code, and a birth date on the
        // first day of 1900.
        UserInfo userInfo = new UserInfo();
        userInfo.height = 0;
        userInfo.weight = 0;
        userInfo.gender = 0;
        userInfo.year = 1900;
        userInfo.month = 1;
        userInfo.day = 1;

        BLEManager.setUserInfo(userInfo);
    }

    /**
     * Starts the config sync once the user info has been set successfully
     */
    private void setUserInfoCallbackForInitialConfigSync() {
        // Reacts only to USER_INFO. On success it unregisters itself and starts the config sync,
        // and on failure it unregisters without syncing. Replies for other setting types are
        // ignored and leave it registered.
        SettingCallBack.ICallBack callback = new SettingCallBack.ICallBack() {
            @Override
            public void onSuccess(SettingCallBack.SettingType settingType, Object param) {
                if (settingType == SettingCallBack.SettingType.USER_INFO) {
                    BLEManager.unregisterSettingCallBack(this);

                    BLEManager.startSyncConfigInfo();
                }
            }

            @Override
            public void onFailed(SettingCallBack.SettingType settingType) {
                if (settingType == SettingCallBack.SettingType.USER_INFO) {
                    BLEManager.unregisterSettingCallBack(this);
                }
            }
        };

        BLEManager.registerSettingCallBack(callback);
    }

    /**
     * Reports the failure with the error's enum name, then unbinds. The unbind callback is
     * registered before unbind is called so its result is caught, and this callback is
     * unregistered last.
     */
    @Override
    public void onFailed(BindCallBack.BindFailedError bindFailedError) {
        Log.d("Bind", "binding failed", "error code: [" + bindFailedError.name() + "]");

        emitError("handleBindingStartedError error code: " + bindFailedError.name());

        BLEManager.registerUnbindCallBack(new UnbindCallback());
        BLEManager.unbind();
        BLEManager.unregisterBindCallBack(this);
    }

    /**
     * Cancel only logs: no event is emitted and the callback stays registered.
     */
    @Override
    public void onCancel() {
        Log.d("Bind", "binding canceled", "device binding refused");
    }

    @Override
    public void onReject() {
        Log.d("Bind", "binding rejected", "device binding refused");

        emitError("device binding refused");

        BLEManager.registerUnbindCallBack(new UnbindCallback());
        BLEManager.unbind();
        BLEManager.unregisterBindCallBack(this);
    }

    /**
     * Auth requests are logged only; nothing is sent to JS or the device.
     */
    @Override
    public void onNeedAuth() {
        Log.d("Bind", "binding needs auth", "device binding refused");
    }

    /**
     * Emits success on binding
     */
    private void emitBindingConfirmed() {
        reactNativeAdapter.emitJSEvent("bleBindingConfirmed", true);
    }

    /**
     * Emits error
     * @param error Error message
     */
    private void emitError(String error) {
        // The payload always marks the device as unbound and carries the message as
        // bleBindingStatusError, converted to a map for the bridge.
        JsonObject jObject = new JsonObject();
        jObject.addProperty("bleBindingStatus", GeneralConstants.DEVICE_UNBOUND);
        jObject.addProperty("bleBindingStatusError", error);
        reactNativeAdapter.emitJSEvent("bleBindingStatus", Utils.convertJsonToMap(jObject));
    }

}

/*
 * Handles the login result of a bind attempt and reports it to JavaScript as a "bleBindingStatus"
 * event: 1 on success, or 0 with an error text on failure. Both paths stop the timeout timer of
 * the CmdConnectCallback passed in, so a late timeout does not follow the result. On success the
 * watch first receives a set of default settings, and only then does the event go out.
 */
package com.dalravel.fitness.smawatch.nordic.callbacks;

import com.bestmafen.smablelib.component.SimpleSmaCallback;
import com.bestmafen.smablelib.component.SmaManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonObject;
import com.dalravel.fitness.general.Utils;
import com.dalravel.fitness.smawatch.nordic.SmawatchNordicUtils;

public class CmdBindCallback extends SimpleSmaCallback {
    private ReactContext _reactContext;
    private CmdConnectCallback _cmdConnectCallback;

    public CmdBindCallback(ReactContext reactContext, CmdConnectCallback cmdConnectCallback) {
        _reactContext = reactContext;
        _cmdConnectCallback = cmdConnectCallback;
    }

    @Override
    public void onLogin(boolean ok) {
        // Unregisters itself before reading the result, so each instance handles a single login
        // outcome.
        SmaManager.getInstance().removeSmaCallback(this);

        if(ok) {
            handleSuccess();
            return;
        }

        handleError("Binding error");
    }

    public void handleSuccess() {
        JsonObject jsonObj  = new JsonObject();
        _cmdConnectCallback.stopTimer();
        setupDefaultConfig();
        jsonObj.addProperty("bleBindingStatus", 1);
        _reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("bleBindingStatus", Utils.convertJsonToMap(jsonObj));
    }

    public void handleError(String errorMessage) {
        JsonObject jsonObj  = new JsonObject();
        _cmdConnectCallback.stopTimer();
        jsonObj.addProperty("bleBindingStatus", 0);
        jsonObj.addProperty("bleBindingStatusError", errorMessage);
        _reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("bleBindingStatus", Utils.convertJsonToMap(jsonObj));
    }

    /**
     * Writes raw commands and calls SmawatchNordicUtils helpers in a fixed order: a one-byte
     * parameter of 1, the heart-rate settings, two more numeric writes, and then device time,
     * language and alarm reset.
     */
    private void setupDefaultConfig()
    {
        byte [] displayReturnParams = new byte [1];
        displayReturnParams[0] = 1;

        // Raw command / key codes of the watch protocol
        SmaManager.getInstance().write((byte) 2, (byte) 35, displayReturnParams);

        SmawatchNordicUtils.setupHeartRateConfig();
        SmaManager.getInstance().write((byte) 2, (byte) 5, 10000, 4);
        SmaManager.getInstance().write((byte) 2, (byte) 53, true);
        SmawatchNordicUtils.updateDeviceTime();
        SmawatchNordicUtils.updateDeviceLanguage();
        SmawatchNordicUtils.resetAlarms();
    }
}

package com.dalravel.fitness.synergy.nordic.callbacks;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.callback.IDFUProgressCallback;
import com.dalravel.fitness.general.Utils;

/**
 * Forwards firmware upgrade progress to JS. Every terminal event (completion, abort, disconnect,
 * error) unregisters the listener and then emits exactly one success or error event.
 */
public class DfuCallback implements IDFUProgressCallback {
    private ReactContext _reactContext;

    public DfuCallback(ReactContext reactContext) {
        _reactContext = reactContext;
    }

    @Override
    public void onDeviceConnecting(String s) {
        Utils.logToJS(_reactContext, "onDeviceConnecting: " + s);
    }

    @Override
    public void onDeviceConnected(String s) {
        Utils.logToJS(_reactContext, "onDeviceConnected: " + s);
        // Progress 0 is emitted on connect so JS can show the upgrade has begun before any
        // percentage arrives.
        _reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onFirmwareUpgradeProgress", 0);
    }

    @Override
    public void onDfuProcessStarting(String s) {
        Utils.logToJS(_reactContext, "onDfuProcessStarting: " + s);
    }

    @Override
    public void onDfuProcessStarted(String s) {
        Utils.logToJS(_reactContext, "onDfuProcessStarted: " + s);
    }

    @Override
    public void onEnablingDfuMode(String s) {
        Utils.logToJS(_reactContext, "onEnablingDfuMode: " + s);
    }

    @Override
    public void onProgressChanged(String s, int i, float v, float v1, int i1, int i2) {
        Utils.logToJS(_reactContext, "onProgressChanged:\ns: " + s + "\ni: " + i + "\nv: " + v + "\nv1: " + v1 + "\ni1: " + i1 + "\ni2: " + i2);
        _reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onFirmwareUpgradeProgress", i);
    }

    @Override
    public void onFirmwareValidating(String s) {
        Utils.logToJS(_reactContext, "onFirmwareValidating: " + s);
    }

    @Override
    public void onDeviceDisconnecting(String s) {
        Utils.logToJS(_reactContext, "onDeviceDisconnecting: " + s);
    }

    @Override
    public void onDeviceDisconnected(String s) {
        Utils.logToJS(_reactContext, "onDeviceDisconnected: " + s);
        handleError("startFirmwareUpgrade error: onDeviceDisconnected");
    }

    @Override
    public void onDfuCompleted(String s) {
        Utils.logToJS(_reactContext, "onDfuCompleted: " + s);
        handleSuccess();
    }

    @Override
    public void onDfuAborted(String s) {
        Utils.logToJS(_reactContext, "onDfuAborted: " + s);
        handleError("startFirmwareUpgrade error: onDfuAborted");
    }

    @Override
    public void onError(String s, int i, int i1, String s1) {
        Utils.logToJS(_reactContext, "onError:\ns: " + s + "\ni: " + i + "\ni1: " + i1 + "\ns1: " + s1);
        handleError("startFirmwareUpgrade error: onError");
    }

    private void handleSuccess() {
        // Unregistering first keeps later callbacks from this run from emitting further events.
        KCTBluetoothManager.getInstance().unregisterDFUProgressListener();
        _reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onFirmwareUpgradeSuccess", null);
    }

    private void handleError(String err) {
        KCTBluetoothManager.getInstance().unregisterDFUProgressListener();
        _reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onFirmwareUpgradeError", err);
    }
}

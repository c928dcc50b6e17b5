/*
 * Reports a firmware upgrade run by KCTBluetoothManager to JavaScript. Every progress hook is
 * logged through Utils.logToJS, but only the connect, progress and terminal hooks emit events.
 * Progress goes out as "onFirmwareUpgradeProgress" percentages, starting with 0 when the device
 * connects. Completion emits "onFirmwareUpgradeSuccess"; disconnection, abort or error emit
 * "onFirmwareUpgradeError" with a message naming the hook. Both terminal paths unregister the
 * listener from the KCTBluetoothManager singleton before emitting.
 */
package com.dalravel.fitness.synergy.nordic.callbacks;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.callback.IDFUProgressCallback;
import com.dalravel.fitness.general.Utils;

public class DfuCallback implements IDFUProgressCallback {
    /**
     * Used both for logging and to reach the RCTDeviceEventEmitter JS module.
     */
    private ReactContext _reactContext;

    public DfuCallback(ReactContext reactContext) {
        _reactContext = reactContext;
    }

    @Override
    public void onDeviceConnecting(String deviceAddress) {
        Utils.logToJS(_reactContext, "onDeviceConnecting: " + deviceAddress);
    }

    @Override
    public void onDeviceConnected(String deviceAddress) {
        Utils.logToJS(_reactContext, "onDeviceConnected: " + deviceAddress);
        // The first progress event is 0, sent on connect before any onProgressChanged value.
        _reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onFirmwareUpgradeProgress", 0);
    }

    @Override
    public void onDfuProcessStarting(String deviceAddress) {
        Utils.logToJS(_reactContext, "onDfuProcessStarting: " + deviceAddress);
    }

    @Override
    public void onDfuProcessStarted(String deviceAddress) {
        Utils.logToJS(_reactContext, "onDfuProcessStarted: " + deviceAddress);
    }

    @Override
    public void onEnablingDfuMode(String deviceAddress) {
        Utils.logToJS(_reactContext, "onEnablingDfuMode: " + deviceAddress);
    }

    @Override
    public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
        // In the log, s is the address, i the percent, v and v1 the speed and average speed, and
        // i1 and i2 the current part and the total parts.
        Utils.logToJS(_reactContext, "onProgressChanged:\ns: " + deviceAddress + "\ni: " + percent + "\nv: " + speed + "\nv1: " + avgSpeed + "\ni1: " + currentPart + "\ni2: " + partsTotal);
        // Only percent reaches JavaScript; the other figures are only logged.
        _reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onFirmwareUpgradeProgress", percent);
    }

    @Override
    public void onFirmwareValidating(String deviceAddress) {
        Utils.logToJS(_reactContext, "onFirmwareValidating: " + deviceAddress);
    }

    @Override
    public void onDeviceDisconnecting(String deviceAddress) {
        Utils.logToJS(_reactContext, "onDeviceDisconnecting: " + deviceAddress);
    }

    @Override
    public void onDeviceDisconnected(String deviceAddress) {
        Utils.logToJS(_reactContext, "onDeviceDisconnected: " + deviceAddress);
        // Every disconnect reported here is treated as a failed upgrade.
        handleError("startFirmwareUpgrade error: onDeviceDisconnected");
    }

    @Override
    public void onDfuCompleted(String deviceAddress) {
        Utils.logToJS(_reactContext, "onDfuCompleted: " + deviceAddress);
        handleSuccess();
    }

    @Override
    public void onDfuAborted(String deviceAddress) {
        Utils.logToJS(_reactContext, "onDfuAborted: " + deviceAddress);
        handleError("startFirmwareUpgrade error: onDfuAborted");
    }

    @Override
    public void onError(String deviceAddress, int error, int errorType, String message) {
        Utils.logToJS(_reactContext, "onError:\ns: " + deviceAddress + "\ni: " + error + "\ni1: " + errorType + "\ns1: " + message);
        handleError("startFirmwareUpgrade error: onError");
    }

    /**
     * The listener is unregistered before the event is emitted, on success and on error alike.
     */
    private void handleSuccess() {
        KCTBluetoothManager.getInstance().unregisterDFUProgressListener();
        _reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onFirmwareUpgradeSuccess", null);
    }

    /**
     * err names the hook that failed, for example "startFirmwareUpgrade error: onDfuAborted".
     */
    private void handleError(String err) {
        KCTBluetoothManager.getInstance().unregisterDFUProgressListener();
        _reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onFirmwareUpgradeError", err);
    }
}

/*
 * Tracks the phone-to-watch connection and reports it to JavaScript through "bleConnectionStatus"
 * events, using status values from StatusHelper. handleTimeout arms a timer, and onDeviceConnected
 * and onLogin cancel it; if the timer runs out first, its task emits a disconnected status. The
 * connected device is kept both here and in the SmaManager connector, and its address goes to
 * SdkConfiguration and to an app-wide broadcast. The timer handle is shared state, guarded by
 * synchronized on handleTimeout and stopTimer.
 */
package com.dalravel.fitness.smawatch.nordic.callbacks;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.bestmafen.smablelib.component.SimpleSmaCallback;
import com.bestmafen.smablelib.component.SmaManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonObject;
import com.dalravel.fitness.MainApplication;
import com.dalravel.fitness.general.SdkConfiguration;
import com.dalravel.fitness.general.Utils;
import com.dalravel.fitness.helpers.StatusHelper;

public class CmdConnectCallback  extends SimpleSmaCallback {
    private ReactContext _reactContext;
    private Utils.TaskHandle _timer;
    private BluetoothDevice _bleDevice;

    public CmdConnectCallback(ReactContext reactContext)
    {
        _reactContext = reactContext;
    }

    public BluetoothDevice getBleDevice(){ return _bleDevice;}

    /**
     * Cancels any earlier timer and starts a new one; if the delay passes, JS gets connection
     * status 0.
     */
    synchronized public void handleTimeout(int timeOutInMs) {
        stopTimer();
        _timer = Utils.setTimeout(() -> {
            Utils.logToJS(_reactContext, "Timeout reached" );
            emitConnectionStatus(StatusHelper.BLE_DISCONNECTED);
        }, timeOutInMs);
    }

    /**
     * Does nothing before handleTimeout has run, because _timer is null until then.
     */
    synchronized public void stopTimer() {
        if (_timer != null) {
            _timer.invalidate();
        }
    }

    /**
     * The SmaManager connector and this field must point at the same device; getBleDevice returns
     * the field.
     */
    public void setBleDevice(BluetoothDevice device) {
        SmaManager.getInstance().mEaseConnector.setDevice(device);
        _bleDevice = device;
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        Utils.logToJS(_reactContext, "onBLEConnected", "ON BLE CONNECTED." );
        setBleDevice(device);

        Intent intent = new Intent("com.dalravel.fitness.ON_DEVICE_CONNECTED");
        intent.putExtra("id", device.getAddress());
        MainApplication.getAppContext().sendBroadcast(intent);

        SdkConfiguration.getInstance().setDeviceId(device.getAddress());
        StatusHelper.getInstance().setBleStatus(StatusHelper.BLE_CONNECTED);
        // Connection arrived in time, so the pending timeout must not fire a status 0 afterwards.
        // There is none when another part of the app, not connect, made this connection.
        stopTimer();
        JsonObject jsonObj  = new JsonObject();
        // A device counts as bound if Android reports it bonded or if SmaManager reports a bond;
        // either one is enough.
        boolean isDeviceBound = device.getBondState() == BluetoothDevice.BOND_BONDED || SmaManager.getInstance().isBond();
        jsonObj.addProperty("id", device.getAddress());
        jsonObj.addProperty("name", device.getName());

        // Only an unbound device is announced as pending, with its id and name, and this happens
        // before the final status event.
        if(!isDeviceBound) {
            _reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("pendingConnectionDevice", Utils.convertJsonToMap(jsonObj));
        }
        SmaManager.getInstance().connect(false);

        // These arguments must keep this order and these types, because handleSuccess casts them
        // by position.
        handleSuccess(StatusHelper.BLE_CONNECTED,  device.getAddress(), device.getName(), isDeviceBound);
    }

    @Override
    public void onLogin(boolean ok) {
        Utils.logToJS(_reactContext,"onLogin ok: " +(ok ? "true" : "false") );
        stopTimer();

        if(ok)
        {
            StatusHelper.getInstance().setBleStatus(StatusHelper.BLE_CONNECTED);
            // A successful login only updates the stored status and calls connect; no status event
            // is emitted here.
            SmaManager.getInstance().connect(false);
            return;
        }

        // On failure, JavaScript first receives null as the pending device; then both the stored
        // and the emitted status become disconnected.
        _reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("pendingConnectionDevice", null);

        StatusHelper.getInstance().setBleStatus(StatusHelper.BLE_DISCONNECTED);
        emitConnectionStatus(StatusHelper.BLE_DISCONNECTED);
    }

    public  void onConnecting() {
        // The event reaches JavaScript before the stored status changes.
        emitConnectionStatus(StatusHelper.BLE_CONNECTING);
        StatusHelper.getInstance().setBleStatus(StatusHelper.BLE_CONNECTING);
    }

    /**
     * Reads params by position as Integer status, String id, String name and Boolean bound. Fewer
     * than four values throws ArrayIndexOutOfBoundsException, and a value of another type throws
     * ClassCastException.
     */
    public void handleSuccess(Object ...params) {
        int connectionStatus = (Integer)params[0];
        String  deviceId = (String)params[1];
        String deviceName = (String)params[2];
        boolean isDeviceBound = (Boolean)params[3];

        JsonObject jsonObj  = new JsonObject();
        jsonObj.addProperty("connectionStatus", connectionStatus);
        jsonObj.addProperty("deviceId", deviceId);
        jsonObj.addProperty("deviceName", deviceName);
        jsonObj.addProperty("isDeviceBound", isDeviceBound);

        _reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("bleConnectionStatus", Utils.convertJsonToMap(jsonObj));
    }

    public void emitConnectionStatus(int status) {
        JsonObject jsonObj  = new JsonObject();
        jsonObj.addProperty("connectionStatus", status);

        _reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("bleConnectionStatus", Utils.convertJsonToMap(jsonObj));
    }
}

/*
 * Follows one connection attempt to a given BLE device, mirroring each stage into the shared
 * StatusHelper state and emitting bleConnectionStatus events to JavaScript. Connecting sets status
 * 1, success sets 2 and sends the device's address and name, and a failed attempt or dropped link
 * sets 0. The status is stored before each event is emitted, so StatusHelper already holds the new
 * value when JS is told. Start, retry, DFU mode, unbound-device and init-complete notices are only
 * logged.
 */
package com.dalravel.fitness.idoo.callbacks;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonObject;
import com.vallelia.ble.BLEManager;
import com.vallelia.ble.bluetooth.device.BLEDevice;
import com.vallelia.ble.callback.ConnectCallBack;
import com.dalravel.fitness.general.Utils;
import com.dalravel.fitness.helpers.StatusHelper;

import trikita.log.Log;

/**
 * Connection process callback.
 */
public class ConnectCallback implements ConnectCallBack.ICallBack {

    private ReactContext _reactContext = null;
    /**
     * The device is fixed at construction; its address becomes the id and its name the name in
     * emitted payloads.
     */
    private BLEDevice _bleDevice = null;

    /**
     * Class initialization.
     *
     * @param reactContext React-native context
     * @param bleDevice Connected device
     */
    public ConnectCallback(ReactContext reactContext, BLEDevice bleDevice) {
        _reactContext = reactContext;
        _bleDevice = bleDevice;
    }

    @Override
    public void onConnectStart() {
        Log.d("Connect", "onConnectStart");
    }

    @Override
    public void onConnecting() {
        Log.d("Connect", "onConnecting");

        // The stored state and the JS event both use CONNECTING, code 1.
        StatusHelper.getInstance().setBleStatus(StatusHelper.BLE_CONNECTING);
        emitConnectionStatus(StatusHelper.BLE_CONNECTING);
    }

    @Override
    public void onRetry(int i) {
        Log.d("Connect", "onRetry");
    }

    /**
     * When the device is not yet bound, an extra pendingConnectionDevice event carries its id and
     * name, since binding needs a live connection. The status event follows either way and reports
     * the bound flag read at emit time.
     */
    @Override
    public void onConnectSuccess() {
        Log.d("Connect", "successfully connected to BLE device");

        StatusHelper.getInstance().setBleStatus(StatusHelper.BLE_CONNECTED);

        JsonObject connectedDeviceObject = new JsonObject();
        connectedDeviceObject.addProperty("id", _bleDevice.mDeviceAddress);
        connectedDeviceObject.addProperty("name", _bleDevice.mDeviceName);

        // If not already bound, device can only be bound to a connected device,
        // so we must register it as "pending"
        if (!BLEManager.isBind())
            _reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("pendingConnectionDevice", Utils.convertJsonToMap(connectedDeviceObject));

        emitConnectionStatus(StatusHelper.BLE_CONNECTED, _bleDevice.mDeviceAddress, _bleDevice.mDeviceName);
    }

    @Override
    public void onConnectFailed() {
        Log.d("Connect", "failed to connect to BLE device");

        // A failed attempt leaves status 0 and sends an event with no device fields.
        StatusHelper.getInstance().setBleStatus(StatusHelper.BLE_DISCONNECTED);
        emitConnectionStatus(StatusHelper.BLE_DISCONNECTED);
    }

    @Override
    public void onConnectBreak() {
        Log.d("Connect", "lost connection to BLE device");

        // A lost link has the same effect as a failed connect: status 0 is stored and emitted
        // without device fields.
        StatusHelper.getInstance().setBleStatus(StatusHelper.BLE_DISCONNECTED);
        emitConnectionStatus(StatusHelper.BLE_DISCONNECTED);
    }

    @Override
    public void onInDfuMode(BLEDevice bleDevice) {
        Log.d("Connect", "onInDfuMode");
    }

    @Override
    public void onDeviceInNotBindStatus() {
        Log.d("Connect", "onDeviceInNotBindStatus");
    }

    @Override
    public void onInitCompleted() {
        Log.d("Connect", "onInitCompleted");
    }

    /**
     * Emits connection status.
     *
     * @param connectionStatus Status of connection
     */
    private void emitConnectionStatus(int connectionStatus) {
        // The payload carries only connectionStatus, for example {connectionStatus: 1} while
        // connecting.
        JsonObject jObject = new JsonObject();
        jObject.addProperty("connectionStatus", connectionStatus);
        _reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("bleConnectionStatus", Utils.convertJsonToMap(jObject));
    }

    /**
     * Emits connection status.
     *
     * @param connectionStatus Status of connection
     * @param deviceId Device identifier
     * @param deviceName Device name
     */
    private void emitConnectionStatus(int connectionStatus, String deviceId, String deviceName) {
        JsonObject connectionStatusObject = new JsonObject();
        connectionStatusObject.addProperty("connectionStatus", connectionStatus);
        connectionStatusObject.addProperty("deviceId", deviceId);
        connectionStatusObject.addProperty("deviceName", deviceName);
        // isBind is queried on each call, so the flag reflects the binding state at the moment of
        // the event, not at construction.
        connectionStatusObject.addProperty("isDeviceBound", BLEManager.isBind());

        _reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("bleConnectionStatus", Utils.convertJsonToMap(connectionStatusObject));
    }

}

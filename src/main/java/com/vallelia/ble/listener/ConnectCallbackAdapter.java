/*
 * Forwards connection events to a BleConnectionManager. Success, failure and DFU mode call the
 * matching handle method on the owner, and every other event is ignored.
 */
package com.vallelia.ble.listener;

import com.vallelia.ble.bluetooth.device.BLEDevice;
import com.vallelia.ble.callback.ConnectCallBack;

class ConnectCallbackAdapter implements ConnectCallBack.ICallBack {
    final BleConnectionManager owner;
    ConnectCallbackAdapter(BleConnectionManager manager) { this.owner = manager; }
    @Override public void onConnectStart() {}
    @Override public void onConnectSuccess() { owner.handleConnectSuccess(); }
    @Override public void onConnectFailed() { owner.handleConnectFailed(); }
    @Override public void onConnectBreak() {}
    /**
     * The BLEDevice argument is dropped because the owner's handler takes no device.
     */
    @Override public void onInDfuMode(BLEDevice bleDevice) { owner.handleInDfuMode(); }
    @Override public void onConnecting() {}
    @Override public void onRetry(int time) {}
    @Override public void onInitCompleted() {}
    @Override public void onDeviceInNotBindStatus() {}
}

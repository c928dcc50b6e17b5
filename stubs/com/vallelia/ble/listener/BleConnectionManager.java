// Stand-in for the Idoo watch SDK's reconnection manager: scans for the target address, connects to it, then runs the post-connection state machine.
package com.vallelia.ble.listener;

import com.vallelia.ble.BLEManager;
import com.vallelia.ble.bluetooth.core.BleStateMachine;
import com.vallelia.ble.bluetooth.device.BLEDevice;
import com.vallelia.ble.bluetooth.logging.BleLogTags;
import com.vallelia.ble.logs.LogTool;

public class BleConnectionManager {
    public static final String TAG = "CONNECT_MANAGER";
    static final String LOG_TAG = BleLogTags.TAG + "_" + TAG;

    final String targetAddress;
    BLEDevice targetDevice;
    private final ScanCallbackAdapter scanCallback = new ScanCallbackAdapter(this);
    private final ConnectCallbackAdapter connectCallback = new ConnectCallbackAdapter(this);

    public BleConnectionManager(String targetAddress) {
        this.targetAddress = targetAddress;
    }

    public void start() {
        BLEManager.registerScanCallBack(scanCallback);
        BLEManager.startScanDevices();
    }

    void onTargetDeviceFound() {
        BLEManager.unregisterScanCallBack(scanCallback);
        BLEManager.stopScanDevices();
        BLEManager.registerConnectCallBack(connectCallback);
        BLEManager.connect(targetDevice);
    }

    void handleScanFinished() {
        BLEManager.unregisterScanCallBack(scanCallback);
        if (targetDevice == null) {
            LogTool.b(LOG_TAG, "target device " + targetAddress + " not found.");
        }
    }

    void handleConnectSuccess() {
        BLEManager.unregisterConnectCallBack(connectCallback);
        new BleStateMachine(new StateCallbackAdapter(this)).start();
    }

    void handleConnectFailed() {
        BLEManager.unregisterConnectCallBack(connectCallback);
        LogTool.b(LOG_TAG, "connect " + targetAddress + " failed.");
    }

    void handleInDfuMode() {
        BLEManager.unregisterConnectCallBack(connectCallback);
        LogTool.b(LOG_TAG, targetAddress + " is in DFU mode.");
    }

    void handleDone() {
        LogTool.d(LOG_TAG, "connected to " + targetDevice.mDeviceAddress + ", init done.");
    }
}

/*
 * Watches scan results for the owner's target address, storing the matching device on the owner
 * before notifying it, and reports scan completion.
 */
package com.vallelia.ble.listener;

import com.vallelia.ble.bluetooth.device.BLEDevice;
import com.vallelia.ble.callback.ScanCallBack;
import com.vallelia.ble.logs.LogTool;

class ScanCallbackAdapter implements ScanCallBack.ICallBack {
    final BleConnectionManager owner;
    ScanCallbackAdapter(BleConnectionManager manager) { this.owner = manager; }
    @Override public void onStart() {}
    @Override
    public void onFindDevice(BLEDevice bleDevice) {
        // targetAddress must be non-null here, and a repeated match stores and notifies again.
        if (owner.targetAddress.equals(bleDevice.mDeviceAddress)) {
            owner.targetDevice = bleDevice;
            LogTool.d(BleConnectionManager.LOG_TAG, "find target device.");
            owner.onTargetDeviceFound();
        }
    }
    @Override public void onScanFinished() {
        LogTool.d(BleConnectionManager.LOG_TAG, "scan finished.");
        owner.handleScanFinished();
    }
}

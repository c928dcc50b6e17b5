// Stands in for the KCT SDK's bundled BLE scan result: the device, its signal and its advertising record.
package com.valbelia.bluetooth.le.scanner;

import android.bluetooth.BluetoothDevice;

public class ScanResult {
    private final BluetoothDevice device;
    private final int rssi;
    private final ScanRecord scanRecord;

    public ScanResult(BluetoothDevice device, int rssi, ScanRecord scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }
}

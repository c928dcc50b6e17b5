// Stand-in for the SMA watch BLE library's connector: the device the next connection goes to.
package com.bestmafen.easeblelib.connector;

import android.bluetooth.BluetoothDevice;

public class EaseConnector {
    public String mAddress;
    public BluetoothDevice mDevice;

    public void setDevice(BluetoothDevice device) {
        mDevice = device;
        mAddress = device.getAddress();
    }
}

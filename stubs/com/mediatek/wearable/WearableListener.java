// Stands in for MediaTek's wearable SDK listener of the link to an MTK watch.
package com.mediatek.wearable;

import android.bluetooth.BluetoothDevice;

public interface WearableListener {
    void onDeviceScan(BluetoothDevice device);

    void onConnectChange(int oldState, int newState);

    void onDeviceChange(BluetoothDevice device);

    void onModeSwitch(int mode);
}

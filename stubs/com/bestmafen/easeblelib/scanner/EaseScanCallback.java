// Stand-in for the SMA watch BLE library's scan listener.
package com.bestmafen.easeblelib.scanner;

import com.bestmafen.easeblelib.entity.EaseDevice;

public interface EaseScanCallback {
    void onDeviceFound(EaseDevice device);

    void onScanStart(boolean start);

    void onBluetoothDisabled();
}

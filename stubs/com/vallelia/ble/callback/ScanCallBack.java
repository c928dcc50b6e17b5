// Stand-in for the Idoo watch SDK's scan callback (vendor SDK, not served).
package com.vallelia.ble.callback;

import com.vallelia.ble.bluetooth.device.BLEDevice;

public class ScanCallBack {
    public interface ICallBack {
        void onStart();

        void onFindDevice(BLEDevice bleDevice);

        void onScanFinished();
    }
}

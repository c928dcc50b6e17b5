// Stand-in for the Idoo watch SDK's connection callback (vendor SDK, not served).
package com.vallelia.ble.callback;

import com.vallelia.ble.bluetooth.device.BLEDevice;

public class ConnectCallBack {
    public interface ICallBack {
        void onConnectStart();

        void onConnecting();

        void onRetry(int time);

        void onConnectSuccess();

        void onConnectFailed();

        void onConnectBreak();

        void onInDfuMode(BLEDevice bleDevice);

        void onDeviceInNotBindStatus();

        void onInitCompleted();
    }
}

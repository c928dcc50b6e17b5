// Stand-in for the Idoo watch SDK's BLE feature check: whether the phone has Bluetooth LE.
package com.vallelia.ble.bluetooth;

import android.content.pm.PackageManager;

import com.vallelia.ble.common.AppContext;

public class BleFeatureSupport {
    public static boolean isSupported() {
        return AppContext.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}

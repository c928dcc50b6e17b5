// Stands in for the KCT SDK's store of the last connected device (its address, in SharedPreferences).
package com.valbelia.bluetooth.utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class DevicePrefs {
    private static final String PREFS = "kct_device";
    private static final String KEY_ADDRESS = "address";

    public static void saveDevice(Context context, BluetoothDevice device) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_ADDRESS, device == null ? null : device.getAddress()).apply();
    }

    public static String getDeviceAddress(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ADDRESS, null);
    }
}

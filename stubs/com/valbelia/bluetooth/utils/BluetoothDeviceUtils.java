// Stands in for the KCT SDK's bond helpers over BluetoothDevice (removeBond is a hidden platform method).
package com.valbelia.bluetooth.utils;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceUtils {
    public static boolean createBond(BluetoothDevice device) {
        return device.createBond();
    }

    public static boolean removeBond(BluetoothDevice device) {
        try {
            return (Boolean) BluetoothDevice.class.getMethod("removeBond").invoke(device);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("BluetoothDeviceUtils", "removeBond: " + Utils.describe(e));
            return false;
        }
    }

    /** Forgets the bond; true when the device is no longer bonded. */
    public static boolean unpair(BluetoothDevice device) {
        return device.getBondState() == BluetoothDevice.BOND_NONE || removeBond(device);
    }
}

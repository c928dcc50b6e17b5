// Stands in for the KCT SDK's pairing helper that tracks the bonds it started.
package com.valbelia.bluetooth.utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class BluetoothPairingHelper {
    public BluetoothPairingHelper(Context context) {
    }

    public boolean isBonding(BluetoothDevice device) {
        return device.getBondState() == BluetoothDevice.BOND_BONDING;
    }

    public boolean createBond(BluetoothDevice device) {
        return BluetoothDeviceUtils.createBond(device);
    }

    public boolean removeBond(BluetoothDevice device) {
        return BluetoothDeviceUtils.removeBond(device);
    }

    public void close() {
    }
}

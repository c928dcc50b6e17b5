// Stand-in for the Idoo watch SDK's hook that adjusts a characteristic before it is written.
package com.vallelia.ble.bluetooth.setting;

import android.bluetooth.BluetoothGattCharacteristic;

public class BluetoothGattSettingListener {
    public interface IListener {
        BluetoothGattCharacteristic addParaToCharacteristic(BluetoothGattCharacteristic characteristic);
    }

    private static IListener listener;

    public static void setListener(IListener settingListener) {
        listener = settingListener;
    }

    public static BluetoothGattCharacteristic apply(BluetoothGattCharacteristic characteristic) {
        return listener == null ? characteristic : listener.addParaToCharacteristic(characteristic);
    }
}

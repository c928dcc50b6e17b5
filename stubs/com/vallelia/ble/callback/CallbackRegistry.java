// Stand-in for the Idoo watch SDK's GATT callback registry; it fans GATT events out to the registered callbacks.
package com.vallelia.ble.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallbackRegistry {
    private static final CallbackRegistry INSTANCE = new CallbackRegistry();
    private final List<GattCallbacks.GattCallback> gattCallbacks = new CopyOnWriteArrayList<>();

    public static CallbackRegistry getInstance() {
        return INSTANCE;
    }

    public void addGattCallback(GattCallbacks.GattCallback callback) {
        if (!gattCallbacks.contains(callback)) {
            gattCallbacks.add(callback);
        }
    }

    public void removeGattCallback(GattCallbacks.GattCallback callback) {
        gattCallbacks.remove(callback);
    }

    public void clear() {
        gattCallbacks.clear();
    }

    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        for (GattCallbacks.GattCallback callback : gattCallbacks) {
            callback.onCharacteristicChanged(gatt, characteristic);
        }
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        for (GattCallbacks.GattCallback callback : gattCallbacks) {
            callback.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}

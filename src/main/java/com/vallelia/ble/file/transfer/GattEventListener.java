/*
 * Watches GATT notifications during a transfer and acknowledges the step controller when one
 * starts with the marker byte. A null characteristic, a missing value or an empty value is
 * ignored, and write completions do nothing.
 */
package com.vallelia.ble.file.transfer;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.vallelia.ble.callback.GattCallbacks;

class GattEventListener implements GattCallbacks.GattCallback {
    final FileTransferManager manager;

    GattEventListener(FileTransferManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
            characteristic) {
        if (characteristic == null) {
            return;
        }
        if (characteristic.getValue() != null && characteristic.getValue().length > 0) {
            // Java bytes are signed, so the mask maps the first byte to the range 0 to 255. For
            // example, byte -47 becomes 209, which is 0xd1.
            int state = characteristic.getValue()[0] & 0xff;
            // a notification starting with 0xd1 restarts the step timeout
            if (state == 0xd1) {
                manager.stepController.onDataAck();
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
            characteristic, int status) {
    }
}

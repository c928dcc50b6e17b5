/*
 * Routes incoming GATT events. Non-empty notification payloads go to the firmware log dispatcher
 * when it recognizes them, and otherwise to the protocol packet handler, with payloads shorter
 * than 20 bytes first moved into a 20-byte buffer. Each write completion is reported to the packet
 * handler.
 */
package com.vallelia.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.vallelia.ble.callback.GattCallbacks;
import com.vallelia.ble.common.AppContext;
import com.vallelia.ble.firmware.log.FirmwareLogDispatcher;
import com.vallelia.ble.protocol.handler.PacketHandler;

final class GattEventListener implements GattCallbacks.GattCallback {
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        // Null or empty values are dropped before either dispatcher sees them.
        if (data == null || data.length == 0) {
            return;
        }
        // firmware log packets are handled separately from protocol packets
        if (FirmwareLogDispatcher.getInstance().isFirmwareLog(data)) {
            FirmwareLogDispatcher.getInstance().dispatch(data);
            return;
        }
        // short packets are padded to 20 bytes before being handed to the protocol layer
        if (data.length < 20) {
            // The new array starts zero-filled, so bytes not filled by the copy stay zero; a
            // 7-byte payload arrives with 13 zero bytes after it.
            byte[] fd = new byte[20];
            AppContext.copyBytes(data, fd);
            PacketHandler.handleReceivedData(fd);
        } else {
            PacketHandler.handleReceivedData(data);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Runs whatever the status is, so failed writes are reported like successful ones.
        PacketHandler.onWriteComplete();
    }
}

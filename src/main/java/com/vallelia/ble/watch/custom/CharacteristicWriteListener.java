/*
 * Hook for a GATT setting step that switches a characteristic to write-without-response before the
 * write is made.
 */
package com.vallelia.ble.watch.custom;

import android.bluetooth.BluetoothGattCharacteristic;

import com.vallelia.ble.bluetooth.setting.BluetoothGattSettingListener;

class CharacteristicWriteListener implements BluetoothGattSettingListener.IListener {

    private AgpsConfigSetter setter;

    CharacteristicWriteListener(AgpsConfigSetter setter){
        this.setter = setter;
    }

    @Override
    public BluetoothGattCharacteristic addParaToCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        // With this write type the peripheral sends no acknowledgement for each write. The same
        // characteristic object is changed in place and returned.
        bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return bluetoothGattCharacteristic;
    }

}

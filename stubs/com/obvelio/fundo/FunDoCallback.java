// Stands in for the FunDo SDK's callback of one FunDoManager request: onDone (by default onSuccess) with the parsed
// reply, onUnsupported when the watch gives no reply of that kind, onFailure when the link fails.
package com.obvelio.fundo;

import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.conn.BleConnection;
import com.valbelia.bluetooth.conn.BleRequest;
import com.valbelia.bluetooth.pkt.BlePacket;

import java.util.List;

public abstract class FunDoCallback<T> {
    public void onDone(BluetoothLeDevice device, BleConnection connection, BleRequest request, List<BlePacket> responses, T result) {
        onSuccess(device, connection, request, responses, result);
    }

    public void onSuccess(BluetoothLeDevice device, BleConnection connection, BleRequest request, List<BlePacket> responses, T result) {
    }

    public void onUnsupported(BluetoothLeDevice device, BleConnection connection, BleRequest request, List<BlePacket> responses) {
    }

    public void onFailure(BluetoothLeDevice device, BleConnection connection, BleRequest request, Throwable throwable) {
    }
}

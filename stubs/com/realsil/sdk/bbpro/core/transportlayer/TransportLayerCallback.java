// Stand-in for the Realtek (Realsil) SDK's transport-layer callback: empty hooks for subclasses.
package com.realsil.sdk.bbpro.core.transportlayer;

import android.bluetooth.BluetoothDevice;

public class TransportLayerCallback {
    public void onAckReceive(AckPacket ackPacket) {
    }

    public void onConnectionStateChanged(BluetoothDevice bluetoothDevice, boolean success, int status) {
    }

    public void onDataReceive(TransportLayerPacket transportLayerPacket) {
    }

    public void onError(int error) {
    }
}

/*
 * Base for device connection listeners. The connection, scan and command hooks are empty, so
 * subclasses override only what they use. Every success and error handler ends in the same check,
 * which removes this listener from its adapter.
 */
package com.dalravel.fitness.synergy.nordic.callbacks;

import android.bluetooth.BluetoothDevice;

import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.callback.IConnectListener;
import com.dalravel.fitness.synergy.nordic.SynergyNordicAdapter;

public abstract class SynergyNordicCallback implements IConnectListener {
    protected final SynergyNordicAdapter synergyNordicAdapter;

    protected SynergyNordicCallback(SynergyNordicAdapter synergyNordicAdapter) {
        this.synergyNordicAdapter = synergyNordicAdapter;
    }

    public void onConnectState(int error, int state) {}

    public void onConnectDevice(BluetoothDevice bluetoothDevice) {}

    public void onScanDevice(BluetoothLeDevice bleDevice) {}

    public void onCommand_d2a(byte[] data) {}

    /**
     * Unregisters only when shouldUnregisterCallback agrees; subclasses override that to stay
     * registered until their data is complete.
     */
    public void unregisterCallbackWhenFinished() {
        if (shouldUnregisterCallback()) {
            synergyNordicAdapter.unregisterListener(this);
        }
    }

    public boolean shouldUnregisterCallback() {
        return true;
    }

    public void handleSuccess() {
        unregisterCallbackWhenFinished();
    }

    public void handleSuccess(Object... message) {
        unregisterCallbackWhenFinished();
    }

    public void handleError () {
        unregisterCallbackWhenFinished();
    }

    public void handleError (String message) {
        unregisterCallbackWhenFinished();
    }

    protected boolean isEmpty(Object... message) {
        // Counts no arguments, or exactly one empty string, as empty. A single null or any other
        // value counts as data; for example ("") is empty but ("", "") is not.
        return message.length == 0 || (message.length == 1 && message[0] instanceof String && message[0].equals(""));
    }
}

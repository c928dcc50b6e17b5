/*
 * Relays the state machine's completion to the owner's handleDone.
 */
package com.vallelia.ble.listener;

import com.vallelia.ble.bluetooth.core.BleStateMachine;

class StateCallbackAdapter implements BleStateMachine.StateCallback {
    final BleConnectionManager owner;
    StateCallbackAdapter(BleConnectionManager manager) { this.owner = manager; }
    @Override public void onDone() { owner.handleDone(); }
}

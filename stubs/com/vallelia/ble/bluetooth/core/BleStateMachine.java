// Stand-in for the Idoo watch SDK's post-connection state machine: it reports done once the link is initialised.
package com.vallelia.ble.bluetooth.core;

import android.os.Handler;
import android.os.Looper;

public class BleStateMachine {
    public interface StateCallback {
        void onDone();
    }

    private final StateCallback callback;

    public BleStateMachine(StateCallback callback) {
        this.callback = callback;
    }

    public void start() {
        new Handler(Looper.getMainLooper()).post(callback::onDone);
    }
}

// Stand-in for the Idoo watch SDK's transfer step timer: each step must see the watch answer within the timeout.
package com.vallelia.ble.file.transfer;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;

public class TransferTask implements TransferStepController {
    public interface TimeoutListener {
        void onTimeOut();
    }

    static final long STEP_TIMEOUT_MS = 10_000;
    private Timer timer;
    private TimeoutListener listener;

    /** Starts the step timer, replacing a running one. */
    void start() {
        reset();
        timer = new Timer("FILE_TRANSFER", true);
        timer.schedule(new TransferTimerTask(this), STEP_TIMEOUT_MS);
    }

    @Override
    public void reset() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void setTimeoutListener(TimeoutListener timeoutListener) {
        listener = timeoutListener;
    }

    /** The watch answered: the running step gets a fresh timeout. */
    @Override
    public void onDataAck() {
        if (timer != null) {
            start();
        }
    }

    void onTimerFired() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onTimeOut();
            }
        });
    }
}

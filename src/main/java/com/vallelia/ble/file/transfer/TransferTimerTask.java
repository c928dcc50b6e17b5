/*
 * Calls onTimerFired on its TransferTask each time the java.util.Timer runs this task.
 */
package com.vallelia.ble.file.transfer;

import java.util.TimerTask;

class TransferTimerTask extends TimerTask {
    final TransferTask task;

    TransferTimerTask(TransferTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.onTimerFired();
    }
}

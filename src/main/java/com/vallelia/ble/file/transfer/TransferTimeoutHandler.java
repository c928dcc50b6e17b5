/*
 * Reacts to a step timeout based on the manager's current state. A timeout while setting a speed
 * or checking a speed state cancels the running timeout and retries that same step. A timeout
 * during file transfer cancels it and reports an error instead of retrying, and any other state is
 * ignored.
 */
package com.vallelia.ble.file.transfer;

class TransferTimeoutHandler implements TransferTask.TimeoutListener {
    final FileTransferManager manager;

    TransferTimeoutHandler(FileTransferManager manager) {
        this.manager = manager;
    }

    @Override
    public void onTimeOut() {
        if (manager.state == FileTransferManager.TransferState.SET_FAST_SPEED) {
            manager.cancelTimeout();
            manager.setFastSpeed();
        } else if (manager.state == FileTransferManager.TransferState.CHECK_FAST_SPEED_STATE) {
            manager.cancelTimeout();
            manager.checkFastSpeedState();
        } else if (manager.state == FileTransferManager.TransferState.TRANSFER_FILE) {
            manager.cancelTimeout();
            manager.reportError("trans file time out.");
        } else if (manager.state == FileTransferManager.TransferState.SET_SLOW_SPEED) {
            manager.cancelTimeout();
            manager.setSlowSpeed();
        } else if (manager.state == FileTransferManager.TransferState.CHECK_SLOW_SPEED_STATE) {
            manager.cancelTimeout();
            manager.checkSlowSpeedState();
        }
    }
}

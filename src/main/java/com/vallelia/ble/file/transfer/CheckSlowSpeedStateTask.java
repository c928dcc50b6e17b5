/*
 * A Runnable that asks the manager to check the slow-speed state when it runs.
 */
package com.vallelia.ble.file.transfer;

class CheckSlowSpeedStateTask implements Runnable {
    final FileTransferManager manager;

    CheckSlowSpeedStateTask(FileTransferManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.checkSlowSpeedState();
    }
}

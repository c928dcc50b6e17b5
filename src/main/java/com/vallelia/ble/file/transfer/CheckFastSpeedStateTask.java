/*
 * A Runnable that asks the manager to check the fast-speed state when it runs.
 */
package com.vallelia.ble.file.transfer;

class CheckFastSpeedStateTask implements Runnable {
    final FileTransferManager manager;

    CheckFastSpeedStateTask(FileTransferManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.checkFastSpeedState();
    }
}

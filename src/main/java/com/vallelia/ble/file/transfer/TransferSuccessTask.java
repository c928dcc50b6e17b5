/*
 * Runs when a transfer completes. It reports progress 100 and then success to the listener, and
 * releases the manager last.
 */
package com.vallelia.ble.file.transfer;

import com.vallelia.ble.logs.LogTool;

class TransferSuccessTask implements Runnable {
    final FileTransferManager manager;

    TransferSuccessTask(FileTransferManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        LogTool.d(TransferConstants.TAG, "transfer success!");
        manager.transferListener.onProgress(100);
        manager.transferListener.onSuccess();
        manager.release();
    }
}

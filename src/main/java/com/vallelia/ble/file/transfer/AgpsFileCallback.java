/*
 * Passes AGPS file transfer results to FileTransferManager. Each callback first acknowledges the
 * step controller, then reports the failure code, the finish or the progress.
 */
package com.vallelia.ble.file.transfer;

import com.vallelia.ble.gps.callback.GpsCallBack;

class AgpsFileCallback implements GpsCallBack.ITranAgpsFileCallBack {
    final FileTransferManager manager;

    AgpsFileCallback(FileTransferManager manager) {
        this.manager = manager;
    }

    @Override
    public void onFailed(int code) {
        // The acknowledgement comes first on every path, so even a failure restarts the step
        // timeout before the error is reported.
        manager.stepController.onDataAck();
        manager.reportError("transfer progress return code = " + code);
    }

    @Override
    public void onFinish() {
        manager.stepController.onDataAck();
        manager.onTransferFinished();
    }

    @Override
    public void onProgress(int progress) {
        manager.stepController.onDataAck();
        manager.updateProgress(progress);
    }
}

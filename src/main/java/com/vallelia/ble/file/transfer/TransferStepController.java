/*
 * Resets a transfer step, registers its timeout listener and acknowledges incoming data.
 */
package com.vallelia.ble.file.transfer;

public interface TransferStepController {
    void reset();

    void setTimeoutListener(TransferTask.TimeoutListener listener);

    void onDataAck();
}

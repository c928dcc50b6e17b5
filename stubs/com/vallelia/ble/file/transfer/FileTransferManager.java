// Stand-in for the Idoo watch SDK's file transfer: fast link, check it, send the file, slow link, check it, report success; each step timed by the step controller, the watch's answers heard through BLEManager from start to release.
package com.vallelia.ble.file.transfer;

import android.os.Handler;
import android.os.Looper;

import com.vallelia.ble.BLEManager;
import com.vallelia.ble.callback.CallbackRegistry;
import com.vallelia.ble.gps.model.ConnParamReply;
import com.vallelia.ble.logs.LogTool;
import com.vallelia.ble.protocol.handler.PacketHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileTransferManager {
    enum TransferState {
        SET_FAST_SPEED, CHECK_FAST_SPEED_STATE, TRANSFER_FILE, SET_SLOW_SPEED, CHECK_SLOW_SPEED_STATE
    }

    static final int CODE_SET_CONN_PARAM = 5101;
    static final int CODE_GET_CONN_PARAM = 5102;
    static final int CODE_TRANSFER_FILE = 5103;
    static final long CHECK_DELAY_MS = 1000;

    final TransferTask stepTask = new TransferTask();
    TransferStepController stepController = stepTask;
    IFileTransferListener transferListener;
    TransferState state;
    final String filePath;
    private final GattEventListener gattEventListener = new GattEventListener(this);
    private final DeviceReplyCallback deviceReplyCallback = new DeviceReplyCallback(this);
    private final AgpsFileCallback agpsFileCallback = new AgpsFileCallback(this);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public FileTransferManager(String filePath, IFileTransferListener listener) {
        this.filePath = filePath;
        this.transferListener = listener;
    }

    public void start() {
        transferListener.onStart();
        stepController.setTimeoutListener(new TransferTimeoutHandler(this));
        CallbackRegistry.getInstance().addGattCallback(gattEventListener);
        BLEManager.registerDeviceReplySetGpsCallBack(deviceReplyCallback);
        BLEManager.registerTranAgpsFileCallBack(agpsFileCallback);
        setFastSpeed();
    }

    void setFastSpeed() {
        state = TransferState.SET_FAST_SPEED;
        requestStep(CODE_SET_CONN_PARAM, ConnParamReply.MODE_FAST);
    }

    void checkFastSpeedState() {
        state = TransferState.CHECK_FAST_SPEED_STATE;
        requestStep(CODE_GET_CONN_PARAM, -1);
    }

    void setSlowSpeed() {
        state = TransferState.SET_SLOW_SPEED;
        requestStep(CODE_SET_CONN_PARAM, ConnParamReply.MODE_SLOW);
    }

    void checkSlowSpeedState() {
        state = TransferState.CHECK_SLOW_SPEED_STATE;
        requestStep(CODE_GET_CONN_PARAM, -1);
    }

    private void requestStep(int code, int mode) {
        stepTask.start();
        if (mode < 0) {
            PacketHandler.sendCommand(code);
        } else {
            PacketHandler.sendDataCommand(new byte[]{(byte) mode}, code);
        }
    }

    /** The watch's connection mode after a set or a check moves the transfer to its next step. */
    void handleConnParamReply(ConnParamReply reply) {
        stepController.onDataAck();
        if (state == TransferState.SET_FAST_SPEED && reply.currMode == ConnParamReply.MODE_FAST) {
            cancelTimeout();
            handler.postDelayed(new CheckFastSpeedStateTask(this), CHECK_DELAY_MS);
        } else if (state == TransferState.CHECK_FAST_SPEED_STATE && reply.currMode == ConnParamReply.MODE_FAST) {
            transferFile();
        } else if (state == TransferState.SET_SLOW_SPEED && reply.currMode == ConnParamReply.MODE_SLOW) {
            cancelTimeout();
            handler.postDelayed(new CheckSlowSpeedStateTask(this), CHECK_DELAY_MS);
        } else if (state == TransferState.CHECK_SLOW_SPEED_STATE && reply.currMode == ConnParamReply.MODE_SLOW) {
            cancelTimeout();
            handler.post(new TransferSuccessTask(this));
        }
    }

    private void transferFile() {
        state = TransferState.TRANSFER_FILE;
        try {
            byte[] data = Files.readAllBytes(new File(filePath).toPath());
            stepTask.start();
            PacketHandler.sendDataCommand(data, CODE_TRANSFER_FILE);
        } catch (IOException e) {
            reportError("read file failed, " + e.getMessage());
        }
    }

    void updateProgress(int progress) {
        transferListener.onProgress(progress);
    }

    void onTransferFinished() {
        cancelTimeout();
        setSlowSpeed();
    }

    void reportError(String message) {
        LogTool.b(TransferConstants.TAG, message);
        transferListener.onFailed(message);
        release();
    }

    void cancelTimeout() {
        stepController.reset();
    }

    void release() {
        cancelTimeout();
        handler.removeCallbacksAndMessages(null);
        CallbackRegistry.getInstance().removeGattCallback(gattEventListener);
        BLEManager.unregisterDeviceReplySetGpsCallBack(deviceReplyCallback);
        BLEManager.unregisterTranAgpsFileCallBack(agpsFileCallback);
        state = null;
    }
}

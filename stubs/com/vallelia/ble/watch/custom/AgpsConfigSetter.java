// Stand-in for the Idoo watch SDK's AGPS installer: asks for the fast link, sends the AGPS file without write responses, retries up to three times; the watch's answers come through BLEManager until success or the last failure.
package com.vallelia.ble.watch.custom;

import android.os.Handler;
import android.os.Looper;

import com.vallelia.ble.BLEManager;
import com.vallelia.ble.bluetooth.setting.BluetoothGattSettingListener;
import com.vallelia.ble.file.transfer.IFileTransferListener;
import com.vallelia.ble.gps.model.ConnParamReply;
import com.vallelia.ble.protocol.handler.PacketHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class AgpsConfigSetter {
    static final int MAX_RETRY = 3;
    static final int CODE_SET_CONN_PARAM = 5101;
    static final int CODE_AGPS_FILE = 5104;
    static final long RETRY_DELAY_MS = 1000;

    int retryCount;
    final String filePath;
    final IFileTransferListener listener;
    private final GpsSetConfigListener gpsSetConfigListener = new GpsSetConfigListener(this);
    private final AgpsTranslateListener agpsTranslateListener = new AgpsTranslateListener(this);

    public AgpsConfigSetter(String filePath, IFileTransferListener listener) {
        this.filePath = filePath;
        this.listener = listener;
    }

    public void execute() {
        BLEManager.registerDeviceReplySetGpsCallBack(gpsSetConfigListener);
        BLEManager.registerTranAgpsFileCallBack(agpsTranslateListener);
        PacketHandler.sendDataCommand(new byte[]{(byte) ConnParamReply.MODE_FAST}, CODE_SET_CONN_PARAM);
    }

    void handleConnParamReply(ConnParamReply reply) {
        if (reply.currMode != ConnParamReply.MODE_FAST) {
            handleTranslateError("connection mode " + reply.currMode);
            return;
        }
        try {
            byte[] data = Files.readAllBytes(new File(filePath).toPath());
            BluetoothGattSettingListener.setListener(new CharacteristicWriteListener(this));
            PacketHandler.sendDataCommand(data, CODE_AGPS_FILE);
        } catch (IOException e) {
            handleTranslateError("read file failed, " + e.getMessage());
        }
    }

    void handleTranslateProgress(int progress) {
        listener.onProgress(progress);
    }

    void handleTranslateError(String message) {
        BluetoothGattSettingListener.setListener(null);
        if (retryCount < MAX_RETRY) {
            new Handler(Looper.getMainLooper()).postDelayed(new RetryTaskRunnable(this), RETRY_DELAY_MS);
        } else {
            unregister();
            listener.onFailed(message);
        }
    }

    void onAgpsTranslated() {
        BluetoothGattSettingListener.setListener(null);
        unregister();
        listener.onSuccess();
    }

    private void unregister() {
        BLEManager.unregisterDeviceReplySetGpsCallBack(gpsSetConfigListener);
        BLEManager.unregisterTranAgpsFileCallBack(agpsTranslateListener);
    }
}

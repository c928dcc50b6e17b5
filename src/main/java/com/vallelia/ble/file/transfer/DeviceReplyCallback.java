/*
 * Handles device replies to GPS settings, but acts only on connection-parameter replies, which go
 * to the manager's handleConnParamReply. Hot-start, GPS config and GPS control replies are
 * received and ignored.
 */
package com.vallelia.ble.file.transfer;

import com.vallelia.ble.gps.callback.GpsCallBack;
import com.vallelia.ble.gps.model.ConnParamReply;
import com.vallelia.ble.gps.model.ControlGpsReply;

class DeviceReplyCallback implements GpsCallBack.IDeviceReplySetGpsCallBack {
    final FileTransferManager manager;

    DeviceReplyCallback(FileTransferManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSetHotStartGpsPara(boolean result) {
    }

    @Override
    public void onSetConfigGps(boolean result) {
    }

    @Override
    public void onSetConnParam(ConnParamReply connParamReply) {
        manager.handleConnParamReply(connParamReply);
    }

    @Override
    public void onControlGps(ControlGpsReply reply) {

    }
}

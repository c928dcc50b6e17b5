/*
 * Receives the device's replies to GPS setting commands and passes only the connection-parameter
 * reply on to AgpsConfigSetter. The other three replies are received and discarded.
 */
package com.vallelia.ble.watch.custom;

import com.vallelia.ble.gps.callback.GpsCallBack;
import com.vallelia.ble.gps.model.ConnParamReply;
import com.vallelia.ble.gps.model.ControlGpsReply;

class GpsSetConfigListener implements GpsCallBack.IDeviceReplySetGpsCallBack {

    private AgpsConfigSetter setter;

    GpsSetConfigListener(AgpsConfigSetter setter){
        this.setter = setter;
    }

    @Override
    public void onSetConfigGps(boolean b) {}

    @Override
    public void onControlGps(ControlGpsReply controlGpsReply) {}

    @Override
    public void onSetConnParam(ConnParamReply connParamReply) {
        // The reply is handed over unchanged, so the setter decides what it means.
        setter.handleConnParamReply(connParamReply);
    }

    @Override
    public void onSetHotStartGpsPara(boolean b) {}

}

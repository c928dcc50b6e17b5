// Stand-in for the Idoo watch SDK's GPS callbacks (vendor SDK, not served).
package com.vallelia.ble.gps.callback;

import com.vallelia.ble.gps.model.ConnParamReply;
import com.vallelia.ble.gps.model.ControlGpsReply;

public class GpsCallBack {
    public interface ITranAgpsFileCallBack {
        void onFailed(int code);

        void onFinish();

        void onProgress(int progress);
    }

    public interface IDeviceReplySetGpsCallBack {
        void onSetHotStartGpsPara(boolean result);

        void onSetConfigGps(boolean result);

        void onSetConnParam(ConnParamReply reply);

        void onControlGps(ControlGpsReply reply);
    }
}

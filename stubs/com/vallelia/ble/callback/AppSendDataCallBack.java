// Stand-in for the Idoo watch SDK's app-to-watch data callback (vendor SDK, not served).
package com.vallelia.ble.callback;

public class AppSendDataCallBack {
    public enum DataType {
        WEATHER, INCOMING_CALL, NEW_MESSAGE, STOP_INCOMING_CALL
    }

    public interface ICallBack {
        void onSuccess(DataType dataType);

        void onFailed(DataType dataType);
    }
}

// Stand-in for the Idoo watch SDK's bind callback (vendor SDK, not served).
package com.vallelia.ble.callback;

public class BindCallBack {
    public enum BindFailedError {
        TIMEOUT, DEVICE_NOT_CONNECTED, DEVICE_REFUSED
    }

    public interface ICallBack {
        void onSuccess();

        void onFailed(BindFailedError error);

        void onCancel();

        void onReject();

        void onNeedAuth();
    }
}

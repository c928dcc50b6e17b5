// Stand-in for the Idoo watch SDK's reboot callback (vendor SDK, not served).
package com.vallelia.ble.callback;

public class RebootCallback {
    public interface ICallBack {
        void onSuccess();

        void onFailed();
    }
}

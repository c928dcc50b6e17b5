// Stand-in for the Idoo watch SDK's unbind callback (vendor SDK, not served).
package com.vallelia.ble.callback;

public class UnbindCallBack {
    public interface ICallBack {
        void onSuccess();

        void onFailed();
    }
}

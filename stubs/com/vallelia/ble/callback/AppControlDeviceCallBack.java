// Stand-in for the Idoo watch SDK's app-controls-watch callback (vendor SDK, not served).
package com.vallelia.ble.callback;

public class AppControlDeviceCallBack {
    public enum AppControlType {
        ENTER_MUSIC_MODE, EXIT_MUSIC_MODE, ENTER_CAMERA_MODE, EXIT_CAMERA_MODE
    }

    public interface ICallBack {
        void onSuccess(AppControlType controlType);

        void onFailed(AppControlType controlType);
    }
}

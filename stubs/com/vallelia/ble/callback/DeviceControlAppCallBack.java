// Stand-in for the Idoo watch SDK's watch-controls-app callback (vendor SDK, not served).
package com.vallelia.ble.callback;

public class DeviceControlAppCallBack {
    public enum DeviceControlEventType {
        START, PAUSE, STOP, PREVIOUS, NEXT, VOLUME_UP, VOLUME_DOWN, TAKE_ONE_PHOTO, REJECT_PHONE
    }

    public interface ICallBack {
        void onControlEvent(DeviceControlEventType eventType);

        void onFindPhone(boolean start, long timeStamp);

        void onAntiLostNotice(boolean start, long timeStamp);

        void onOneKeySOS(boolean start, long timeStamp);
    }
}

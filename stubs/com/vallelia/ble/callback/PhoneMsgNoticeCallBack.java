// Stand-in for the Idoo watch SDK's phone message notice callback (vendor SDK, not served).
package com.vallelia.ble.callback;

public class PhoneMsgNoticeCallBack {
    public interface ICallBack {
    }
}

/*
 * Relays progress, failure and completion of an AGPS file transfer to the owning AgpsConfigSetter.
 * Beyond that reference, this listener keeps no state of its own.
 */
package com.vallelia.ble.watch.custom;

import com.vallelia.ble.gps.callback.GpsCallBack;

class AgpsTranslateListener implements GpsCallBack.ITranAgpsFileCallBack {

    private AgpsConfigSetter setter;

    AgpsTranslateListener(AgpsConfigSetter setter){
        this.setter = setter;
    }

    @Override
    public void onProgress(int progress) {
        setter.handleTranslateProgress(progress);
    }

    @Override
    public void onFailed(int code) {
        // The failure code reaches the setter only inside this message text, not as a separate
        // value.
        setter.handleTranslateError("translate progress return code = " + code);
    }

    @Override
    public void onFinish() {
        setter.onAgpsTranslated();
    }

}

package com.vallelia.ble.watch.custom;

import com.vallelia.ble.gps.callback.GpsCallBack;

class AgpsTranslateListener implements GpsCallBack.ITranAgpsFileCallBack {

    private AgpsConfigSetter setter;

    AgpsTranslateListener(AgpsConfigSetter setter){
        this.setter = setter;
    }

    @Override
    public void onProgress(int i) {
        setter.handleTranslateProgress(i);
    }

    @Override
    public void onFailed(int i) {
        // The numeric failure code is wrapped in a message string before it is passed to the
        // setter.
        setter.handleTranslateError("translate progress return code = " + i);
    }

    @Override
    public void onFinish() {
        setter.onAgpsTranslated();
    }

}

// Stands in for MediaTek's wearable SDK controller: a named user of the link that sends and hears data.
package com.mediatek.wearable;

public abstract class Controller {
    private final String tag;

    protected Controller(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    protected void sendData(byte[] data) {
        WearableManager.getInstance().send(this, data);
    }

    public void onReceive(byte[] data) {
    }

    public void onConnectionStateChange(int state) {
    }
}

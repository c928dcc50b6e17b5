// Stands in for the KCT SDK's MediaTek controller that carries KCT text frames to and from an MTK watch.
package com.valbelia.bluetooth;

import android.content.Context;

import com.mediatek.wearable.Controller;

public class ControllerHolder extends Controller {
    private static ControllerHolder instance;
    private final ControllerHost host;
    private boolean connected;

    private ControllerHolder(ControllerHost host) {
        super("KCTController");
        this.host = host;
    }

    /** One controller at a time: a new host (a new BtHelper) replaces the last one. */
    public static synchronized ControllerHolder getInstance(ControllerHost host) {
        if (instance == null || instance.host != host) {
            instance = new ControllerHolder(host);
        }
        return instance;
    }

    public void onConnected() {
        connected = true;
    }

    public void onDisconnected() {
        connected = false;
    }

    public void send(byte[] data) {
        if (connected) {
            sendData(data);
        }
    }

    @Override
    public void onReceive(byte[] data) {
        host.onDataReceived(data, null);
    }

    public interface ControllerHost {
        Context getContext();

        void onDataReceived(byte[] data, String event);
    }
}

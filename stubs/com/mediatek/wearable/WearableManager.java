// Stands in for MediaTek's wearable SDK link manager (SPP or DOGP) to an MTK watch: a link to the simulated watch of
// the watch file. Each frame sent prints "watch mtk:<command> <hex>" (a binary frame only "watch mtk <hex>"); the watch
// answers with the text frames of replies.<command>, and `watch <event>` lines bring the frames it starts by itself.
// States: 0 none, 2 connecting, 3 connected, 5 lost.
package com.mediatek.wearable;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.valbelia.bluetooth.conn.SimulatedKctWatch;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import simulated.SimulatedWatch;

public class WearableManager implements SimulatedWatch.Listener {
    public static final int MODE_SPP = 0;
    public static final int MODE_DOGP = 1;

    private static WearableManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Controller> controllers = new CopyOnWriteArrayList<>();
    private final List<WearableListener> listeners = new CopyOnWriteArrayList<>();
    private BluetoothDevice remoteDevice;
    private int mode = MODE_SPP;
    private int state;

    public static synchronized WearableManager getInstance() {
        if (instance == null) {
            instance = new WearableManager();
        }
        return instance;
    }

    public void addController(Controller controller) {
        if (!controllers.contains(controller)) {
            controllers.add(controller);
        }
    }

    public void removeController(Controller controller) {
        controllers.remove(controller);
    }

    public void registerWearableListener(WearableListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterWearableListener(WearableListener listener) {
        listeners.remove(listener);
    }

    public int getWorkingMode() {
        return mode;
    }

    public void switchMode() {
        mode = mode == MODE_SPP ? MODE_DOGP : MODE_SPP;
        final int m = mode;
        handler.post(() -> {
            for (WearableListener l : listeners) {
                l.onModeSwitch(m);
            }
        });
    }

    public void setRemoteDevice(BluetoothDevice device) {
        remoteDevice = device;
        final BluetoothDevice d = device;
        handler.post(() -> {
            for (WearableListener l : listeners) {
                l.onDeviceChange(d);
            }
        });
    }

    public BluetoothDevice getRemoteDevice() {
        return remoteDevice;
    }

    public void connect() {
        if (remoteDevice == null || state == 2 || state == 3) {
            return;
        }
        SimulatedWatch.log("connect", remoteDevice.getAddress());
        setState(2);
        final boolean known = SimulatedKctWatch.device(remoteDevice.getAddress()) != null;
        handler.post(() -> {
            if (state != 2) {
                return;
            }
            if (known) {
                SimulatedWatch.addListener(this);
                setState(3);
            } else {
                setState(4);
            }
        });
    }

    public void disconnect() {
        if (state == 0) {
            return;
        }
        SimulatedWatch.removeListener(this);
        if (state == 3 && remoteDevice != null) {
            SimulatedWatch.log("disconnect", remoteDevice.getAddress());
        }
        setState(0);
    }

    private void setState(final int newState) {
        final int oldState = state;
        state = newState;
        handler.post(() -> {
            for (Controller c : controllers) {
                c.onConnectionStateChange(newState);
            }
            for (WearableListener l : listeners) {
                l.onConnectChange(oldState, newState);
            }
        });
    }

    void send(Controller from, byte[] data) {
        if (state != 3) {
            return;
        }
        String command = SimulatedKctWatch.mtkCommand(data);
        if (command == null) {
            SimulatedKctWatch.log("mtk", data);
            return;
        }
        SimulatedKctWatch.log("mtk:" + command, data);
        deliver(SimulatedKctWatch.replies(command));
    }

    private void deliver(List<String> frames) {
        final List<byte[]> data = new ArrayList<>();
        for (String frame : frames) {
            data.add(frame.getBytes(StandardCharsets.UTF_8));
        }
        handler.post(() -> {
            for (byte[] frame : data) {
                if (state != 3) {
                    return;
                }
                for (Controller c : controllers) {
                    c.onReceive(frame);
                }
            }
        });
    }

    @Override
    public void onWatchEvent(String event, JSONObject args) {
        if (state == 3) {
            deliver(SimulatedKctWatch.eventFrames(event, args));
        }
    }
}

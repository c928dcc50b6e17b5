// Stands in for the KCT SDK's front class: the singleton the app calls, handing each call on to the bundled BtHelper.
package com.valbelia.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.callback.IConnectListener;
import com.valbelia.bluetooth.callback.IDFUProgressCallback;

import java.util.ArrayList;
import java.util.List;

public class KCTBluetoothManager {
    private static KCTBluetoothManager instance;

    private final List<IConnectListener> listeners = new ArrayList<>();
    private Context context;

    public static synchronized KCTBluetoothManager getInstance() {
        if (instance == null) {
            instance = new KCTBluetoothManager();
        }
        return instance;
    }

    public static String deviceTypeName(int deviceType) {
        switch (deviceType) {
            case BluetoothLeDevice.TYPE_BLE:
                return "BLE";
            case BluetoothLeDevice.TYPE_MTK:
                return "MTK";
            case BluetoothLeDevice.TYPE_MTK_SPP:
                return "MTK_SPP";
            case BluetoothLeDevice.TYPE_DFU:
                return "DFU";
            default:
                return null;
        }
    }

    public static String stateName(int state) {
        switch (state) {
            case 0:
                return "STATE_NONE";
            case 1:
                return "STATE_IDLE";
            case 2:
                return "STATE_CONNECTING";
            case 3:
                return "STATE_CONNECTED";
            case 4:
                return "STATE_CONNECT_LOST";
            case 5:
                return "STATE_BOND_AUTH_SENT";
            case 6:
                return "STATE_BOND_AUTH_REJECTED";
            case 7:
            case 8:
            case 9:
            case 10:
                return "STATE_GATT_ERROR_" + state;
            default:
                return "STATE_UNKNOWN_" + state;
        }
    }

    public synchronized void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerListener(IConnectListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(IConnectListener listener) {
        listeners.remove(listener);
    }

    public void scanDevice(boolean scan) {
    }

    public boolean connect(BluetoothDevice device, int deviceType) {
        return connect(device, deviceType, null, false, false);
    }

    public boolean connect(BluetoothDevice device, int deviceType, Boolean shouldPairBeforeConnectGatt, boolean encryptIfSupported, boolean boundAuthIfSupported) {
        return false;
    }

    public boolean sendCommand_a2d(byte[] data) {
        return false;
    }

    public int getConnectState() {
        return 0;
    }

    public int getDeviceType() {
        return 0;
    }

    public BluetoothLeDevice getConnectLeDevice() {
        return null;
    }

    public BluetoothDevice getConnectDevice() {
        return null;
    }

    public void disConnect_a2d() {
    }

    public void close() {
    }

    public void unPair(BluetoothDevice device) {
    }

    public void destroy() {
    }

    public String checkDFU_upgrade(int type) throws Exception {
        throw new java.io.IOException("network unreachable");
    }

    public byte[] getDFU_data(int type) throws Exception {
        throw new java.io.IOException("network unreachable");
    }

    public void registerDFUProgressListener(IDFUProgressCallback callback) {
    }

    public void unregisterDFUProgressListener() {
    }
}

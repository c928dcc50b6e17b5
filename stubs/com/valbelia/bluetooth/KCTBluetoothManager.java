// Stands in for the KCT SDK's front class: the singleton the app calls, handing each call on to the bundled BtHelper.
package com.valbelia.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.callback.IConnectListener;
import com.valbelia.bluetooth.callback.IDFUProgressCallback;

import java.util.HashMap;
import java.util.Map;

public class KCTBluetoothManager {
    private static KCTBluetoothManager instance;

    /** Device types this front connects to: bits 1 (BLE), 2 (MTK), 3 (MTK over SPP) and 4 (DFU mode). */
    private static final long DEVICE_TYPE_MASK = 1L << BluetoothLeDevice.TYPE_BLE | 1L << BluetoothLeDevice.TYPE_MTK
            | 1L << BluetoothLeDevice.TYPE_MTK_SPP | 1L << BluetoothLeDevice.TYPE_DFU;

    private BtHelper btHelper;
    /** The devices heard in scans, by address: connect(BluetoothDevice, type) keeps their advertised name. */
    private final Map<String, BluetoothLeDevice> scanned = new HashMap<>();
    private final IConnectListener scanCache = new IConnectListener() {
        @Override
        public void onConnectState(int error, int state) {
        }

        @Override
        public void onConnectDevice(BluetoothDevice device) {
        }

        @Override
        public void onScanDevice(BluetoothLeDevice device) {
            synchronized (scanned) {
                scanned.put(device.getAddress(), device);
            }
        }

        @Override
        public void onCommand_d2a(byte[] data) {
        }
    };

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
        if (btHelper == null) {
            btHelper = new BtHelper(context, null, null, DEVICE_TYPE_MASK);
            btHelper.addConnectListener(scanCache);
        }
    }

    private synchronized BtHelper helper() {
        if (btHelper == null) {
            throw new IllegalStateException("KCTBluetoothManager.init(Context) not called");
        }
        return btHelper;
    }

    private synchronized BtHelper current() {
        return btHelper;
    }

    public void registerListener(IConnectListener listener) {
        if (listener != null) {
            helper().addConnectListener(listener);
        }
    }

    public synchronized void unregisterListener(IConnectListener listener) {
        if (listener != null && btHelper != null) {
            btHelper.removeConnectListener(listener);
        }
    }

    public void scanDevice(boolean scan) {
        helper().scanDevice(scan);
    }

    public boolean connect(BluetoothDevice device, int deviceType) {
        return connect(device, deviceType, null, false, false);
    }

    public boolean connect(BluetoothDevice device, int deviceType, Boolean shouldPairBeforeConnectGatt, boolean encryptIfSupported, boolean boundAuthIfSupported) {
        if (device == null) {
            return false;
        }
        BluetoothLeDevice known;
        synchronized (scanned) {
            known = scanned.get(device.getAddress());
        }
        BluetoothLeDevice leDevice = new BluetoothLeDevice(device, deviceType, known == null ? null : known.getName(), known == null ? 0 : known.getRssi());
        return helper().connect(leDevice, shouldPairBeforeConnectGatt, encryptIfSupported, boundAuthIfSupported);
    }

    /** False when no watch is connected (or the front was never initialised). */
    public boolean sendCommand_a2d(byte[] data) {
        BtHelper helper = current();
        return data != null && helper != null && helper.sendData(data, false, null, false);
    }

    public int getConnectState() {
        BtHelper helper = current();
        return helper == null ? 0 : helper.getState();
    }

    public int getDeviceType() {
        BtHelper helper = current();
        return helper == null ? 0 : helper.getDeviceType();
    }

    public BluetoothLeDevice getConnectLeDevice() {
        BtHelper helper = current();
        return helper == null ? null : helper.getConnectedDevice();
    }

    public BluetoothDevice getConnectDevice() {
        BluetoothLeDevice device = getConnectLeDevice();
        return device == null ? null : device.getDevice();
    }

    /** Disconnects and keeps the device for a later connect. */
    public void disConnect_a2d() {
        helper().disconnect(null, false);
    }

    /** Disconnects and forgets the device. */
    public void close() {
        helper().disconnect(null, true);
    }

    public void unPair(BluetoothDevice device) {
        helper().removeBond(device);
    }

    public synchronized void destroy() {
        if (btHelper != null) {
            btHelper.release();
            btHelper = null;
        }
    }

    /** The latest firmware version the vendor cloud offers for this firmware type. */
    public String checkDFU_upgrade(int type) throws Exception {
        return helper().fetchServerString(type);
    }

    /** The latest firmware image the vendor cloud offers for this firmware type. */
    public byte[] getDFU_data(int type) throws Exception {
        return helper().fetchServerBytes(type);
    }

    public void registerDFUProgressListener(IDFUProgressCallback callback) {
        helper().registerDfuProgress(callback);
    }

    public void unregisterDFUProgressListener() {
        helper().unregisterDfuProgress();
    }
}

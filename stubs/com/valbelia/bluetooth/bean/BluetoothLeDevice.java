// Stands in for the KCT SDK's scanned-device bean: a BluetoothDevice with its KCT device type and connect options.
package com.valbelia.bluetooth.bean;

import android.bluetooth.BluetoothDevice;

public class BluetoothLeDevice {
    /** Device types: 1 FunDo LE watch, 2 MTK watch over DOGP (LE), 3 MTK watch over SPP, 4 FunDo LE watch in DFU mode. */
    public static final int TYPE_BLE = 1;
    public static final int TYPE_MTK = 2;
    public static final int TYPE_MTK_SPP = 3;
    public static final int TYPE_DFU = 4;

    public static final int CATEGORY_KCT_LE = 1;
    public static final int CATEGORY_MTK = 2;

    public static final int MODE_GATT = 0;
    public static final int MODE_DOGP = 1;
    public static final int MODE_SPP = 2;
    public static final int MODE_DFU = 3;

    private final BluetoothDevice device;
    private final int deviceType;
    private final String name;
    private final int rssi;
    private boolean shouldPairBeforeConnectGatt;
    private boolean encryptIfSupported;
    private boolean boundAuthIfSupported;

    public BluetoothLeDevice(BluetoothDevice device, int deviceType, String name, int rssi) {
        this.device = device;
        this.deviceType = deviceType;
        this.name = name;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getName() {
        return name != null ? name : device.getName();
    }

    public int getRssi() {
        return rssi;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getDeviceCategory() {
        return deviceType == TYPE_MTK || deviceType == TYPE_MTK_SPP ? CATEGORY_MTK : CATEGORY_KCT_LE;
    }

    public int getDeviceMode() {
        switch (deviceType) {
            case TYPE_MTK:
                return MODE_DOGP;
            case TYPE_MTK_SPP:
                return MODE_SPP;
            case TYPE_DFU:
                return MODE_DFU;
            default:
                return MODE_GATT;
        }
    }

    public boolean isKctLeCategory() {
        return getDeviceCategory() == CATEGORY_KCT_LE;
    }

    public boolean isMtkCategory() {
        return getDeviceCategory() == CATEGORY_MTK;
    }

    public boolean isSppMode() {
        return getDeviceMode() == MODE_SPP;
    }

    public boolean isDfuMode() {
        return getDeviceMode() == MODE_DFU;
    }

    public boolean shouldPairBeforeConnectGatt() {
        return shouldPairBeforeConnectGatt;
    }

    public void setShouldPairBeforeConnectGatt(Boolean shouldPair) {
        this.shouldPairBeforeConnectGatt = shouldPair != null && shouldPair;
    }

    public void setEncryptIfSupported(boolean encryptIfSupported) {
        this.encryptIfSupported = encryptIfSupported;
    }

    public boolean isBoundAuthIfSupported() {
        return boundAuthIfSupported;
    }

    public void setBoundAuthIfSupported(boolean boundAuthIfSupported) {
        this.boundAuthIfSupported = boundAuthIfSupported;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BluetoothLeDevice && device.getAddress().equals(((BluetoothLeDevice) o).device.getAddress());
    }

    @Override
    public int hashCode() {
        return device.getAddress().hashCode();
    }

    @Override
    public String toString() {
        return device.getAddress();
    }
}

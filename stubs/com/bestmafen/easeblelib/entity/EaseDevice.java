// Stand-in for the SMA watch BLE library's scanned device (the Android device and its signal strength).
package com.bestmafen.easeblelib.entity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.json.JSONObject;

public class EaseDevice {
    public BluetoothDevice device;
    public int rssi;

    public EaseDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    /**
     * The device a simulated watch entry ({name, address, rssi}) advertises. The name a real radio would read
     * from the advertisement is handed to Robolectric's Bluetooth device (found by reflection, as the stubs do not
     * compile against Robolectric).
     */
    public static EaseDevice of(JSONObject entry) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(entry.optString("address"));
        try {
            Object shadow = Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class).invoke(null, device);
            shadow.getClass().getMethod("setName", String.class).invoke(shadow, entry.optString("name"));
        } catch (ReflectiveOperationException ignored) {
        }
        return new EaseDevice(device, entry.optInt("rssi"));
    }
}

// Stands in for the KCT SDK's bundled BLE scanner: it "hears" the devices of the simulated watch file. Each device
// advertises its name and manufacturer data (company 0xFFFF, then 'K', 'C', its KCT device type); the filters given
// pick which ones a callback hears.
package com.valbelia.bluetooth.le.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.conn.SimulatedKctWatch;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import simulated.SimulatedWatch;

public class BluetoothLeScannerCompat {
    public static final int KCT_MANUFACTURER_ID = 0xFFFF;

    private static BluetoothLeScannerCompat instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<ScanCallback> running = new HashSet<>();

    public static synchronized BluetoothLeScannerCompat getScanner() {
        if (instance == null) {
            instance = new BluetoothLeScannerCompat();
        }
        return instance;
    }

    public void startScan(final List<ScanFilter> filters, ScanSettings settings, final ScanCallback callback) {
        running.add(callback);
        SimulatedWatch.log("scan", "start");
        JSONArray devices = SimulatedKctWatch.data().optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            final JSONObject d = devices.optJSONObject(i);
            handler.post(() -> {
                if (!running.contains(callback)) {
                    return;
                }
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(d.optString("address"));
                SimulatedWatch.phoneLearnsName.accept(device, d.optString("name", null));
                ScanResult result = new ScanResult(device, d.optInt("rssi", -60), new ScanRecord(advertise(d)));
                if (filters == null || filters.isEmpty() || anyMatches(filters, result)) {
                    callback.onScanResult(1, result);
                }
            });
        }
    }

    public void stopScan(ScanCallback callback) {
        if (running.remove(callback)) {
            SimulatedWatch.log("scan", "stop");
        }
    }

    private static boolean anyMatches(List<ScanFilter> filters, ScanResult result) {
        for (ScanFilter f : filters) {
            if (f.matches(result)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] advertise(JSONObject d) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] name = d.optString("name").getBytes(StandardCharsets.UTF_8);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        out.write(6);
        out.write(0xFF);
        out.write(KCT_MANUFACTURER_ID & 0xFF);
        out.write(KCT_MANUFACTURER_ID >> 8);
        out.write('K');
        out.write('C');
        out.write("MTK".equalsIgnoreCase(d.optString("type")) ? BluetoothLeDevice.TYPE_MTK : BluetoothLeDevice.TYPE_BLE);
        return out.toByteArray();
    }
}

// Stand-in for the SMA watch BLE library's scanner: finds the devices of the simulated watch file.
package com.bestmafen.easeblelib.scanner;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.bestmafen.easeblelib.entity.EaseDevice;

import org.json.JSONArray;
import org.json.JSONObject;

import simulated.SimulatedWatch;

public class EaseScanner {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ScanOption mScanOption = new ScanOption();
    private EaseScanCallback mCallback;
    private boolean mScanning;

    public void setScanOption(ScanOption scanOption) {
        mScanOption = scanOption;
    }

    public void setEaseScanCallback(EaseScanCallback callback) {
        mCallback = callback;
    }

    /**
     * Starting reports onScanStart(true), then each device the option accepts; the scan stops after the scan
     * period, or when startScan(false) is called, and reports onScanStart(false).
     */
    public void startScan(boolean start) {
        if (!start) {
            stop();
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            mCallback.onBluetoothDisabled();
            return;
        }
        mScanning = true;
        mCallback.onScanStart(true);
        // Found devices come from the simulated watch file's "sma" device list, not from a
        // Bluetooth scan as in the library; each accepted one reaches the callback through the
        // main looper.
        JSONArray devices = SimulatedWatch.data("sma").optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject entry = devices.optJSONObject(i);
            if (mScanOption.accepts(entry.optString("name"), entry.optInt("rssi"))) {
                mHandler.post(() -> {
                    if (mScanning) mCallback.onDeviceFound(EaseDevice.of(entry));
                });
            }
        }
        mHandler.postDelayed(this::stop, mScanOption.mScanPeriod);
    }

    private void stop() {
        if (!mScanning) return;
        mScanning = false;
        mHandler.removeCallbacksAndMessages(null);
        mCallback.onScanStart(false);
    }

    public void exit() {
        mScanning = false;
        mHandler.removeCallbacksAndMessages(null);
    }
}

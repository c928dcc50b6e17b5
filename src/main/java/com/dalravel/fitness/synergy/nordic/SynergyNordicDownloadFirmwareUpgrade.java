/*
 * Runs off the main thread. It fetches the firmware bytes for a platform code from the Bluetooth
 * manager, writes them to a private app file named by the first argument, and settles a React
 * Native promise with the outcome.
 */
package com.dalravel.fitness.synergy.nordic;

import android.content.Context;
import android.os.AsyncTask;

import com.facebook.react.bridge.Promise;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.dalravel.fitness.MainApplication;

import java.io.FileOutputStream;

public class SynergyNordicDownloadFirmwareUpgrade extends AsyncTask<String, Void, Void> {
    private Promise _promise;
    private int _platformCode;

    public SynergyNordicDownloadFirmwareUpgrade(Promise promise, int platformCode) {
        _promise = promise;
        _platformCode = platformCode;
    }

    @Override
    protected Void doInBackground(String... fileName) {
        try {
            final byte[] data = KCTBluetoothManager.getInstance().getDFU_data(_platformCode);
            // MODE_PRIVATE overwrites any file of that name. try-with-resources closes the stream
            // even when write throws.
            try (FileOutputStream fos = MainApplication.getAppContext().openFileOutput(fileName[0], Context.MODE_PRIVATE)) {
                fos.write(data);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
            // Any failure, in the fetch or the write, rejects the promise and returns early, so
            // resolve is never reached afterwards.
            _promise.reject("getLatestFirmwareVersion error: ", ex.getLocalizedMessage());
            return null;
        }

        // Built from the platform code, not from fileName[0]. For code 3 it is the app files
        // directory followed by "/3_firmware_upgrade".
        final String filePath = MainApplication.getAppContext().getFilesDir().getPath() + "/" + _platformCode + "_firmware_upgrade";
        _promise.resolve(filePath);
        return null;
    }

}

/*
 * Receives health-sync events from the BLE library and reports progress and outcome to the
 * HealthCallbacksJoin given to the constructor, passing this class as the key for each success or
 * failure. onStop and onFailed both count as failures, and onSuccess falls back to a failure
 * report when the joiner throws. The sport, sleep, heart-rate and blood-pressure callbacks only
 * write a log line and do not keep the records they receive.
 */
package com.dalravel.fitness.idoo.sync;

import com.facebook.react.bridge.ObjectAlreadyConsumedException;
import com.vallelia.ble.callback.SyncCallBack;
import com.vallelia.ble.data.manage.database.HealthBloodPressed;
import com.vallelia.ble.data.manage.database.HealthBloodPressedItem;
import com.vallelia.ble.data.manage.database.HealthHeartRate;
import com.vallelia.ble.data.manage.database.HealthHeartRateItem;
import com.vallelia.ble.data.manage.database.HealthSleep;
import com.vallelia.ble.data.manage.database.HealthSleepItem;
import com.vallelia.ble.data.manage.database.HealthSport;
import com.vallelia.ble.data.manage.database.HealthSportItem;

import java.util.List;

import trikita.log.Log;

public class SyncHealthDataCallback implements SyncCallBack.IHealthCallBack {

    private final String TAG = "SyncHealthData";
    /**
     * Set once in the constructor; every progress and outcome event from this callback goes
     * through it.
     */
    private final HealthCallbacksJoin _joiner;

    public SyncHealthDataCallback(final HealthCallbacksJoin joiner) {
        _joiner = joiner;
    }

    @Override
    public void onProgress(final int progress) {
        Log.d(TAG,  "progress: " + progress);
        // Forwards the raw progress number unchanged; its range is whatever the library reports.
        _joiner.progress(progress);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
        // A stopped sync is reported the same way as a failed one.
        _joiner.notifyFailure(this.getClass());
    }

    @Override
    public void onSuccess() {
        // If notifySuccess throws ObjectAlreadyConsumedException, the React Native error for a
        // bridge object used after it was consumed, the sync is reported as failed and the
        // exception is logged.
        try {
            Log.d(TAG, "successfully synced health data");
            _joiner.notifySuccess(this.getClass());
        } catch (final ObjectAlreadyConsumedException e) {
            _joiner.notifyFailure(this.getClass());
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onFailed() {
        Log.d(TAG, "failed to sync health data");
        _joiner.notifyFailure(this.getClass());
    }

    @Override
    public void onGetSportData(final HealthSport healthSport, final List<HealthSportItem> list, final boolean b) {
        // Only logs; the records and the flag are dropped. This line and the blood-pressure line
        // use a literal tag instead of TAG, so filtering on TAG misses them.
        Log.d("SyncCallback", "Sync Sport Data");
    }

    @Override
    public void onGetSleepData(final HealthSleep healthSleep, final List<HealthSleepItem> list) {
        Log.d(TAG, "Sync Sleep Data");
    }

    @Override
    public void onGetHeartRateData(final HealthHeartRate healthHeartRate, final List<HealthHeartRateItem> list, final boolean b) {
        Log.d(TAG, "Sync Heart Rates ");
    }

    @Override
    public void onGetBloodPressureData(final HealthBloodPressed healthBloodPressed, final List<HealthBloodPressedItem> healthBloodPressedItemList, final boolean b) {
        Log.d("SyncCallback", "Blood pressure data sync completed.");
    }
}

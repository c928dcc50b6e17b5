/*
 * Handles events from the V3 sync in the same way as the other health callback. Progress goes to
 * progressV3 instead of progress, and the outcome goes to the joiner's notifySuccess or
 * notifyFailure with this class as the key. SpO2, pressure, per-second heart-rate and swimming
 * data are only logged, and activity data is ignored. onStop and onFailed both report failure.
 */
package com.dalravel.fitness.idoo.sync;

import com.vallelia.ble.callback.SyncV3CallBack;
import com.vallelia.ble.data.manage.database.HealthActivity;
import com.vallelia.ble.data.manage.database.HealthHeartRateSecond;
import com.vallelia.ble.data.manage.database.HealthPressure;
import com.vallelia.ble.data.manage.database.HealthPressureItem;
import com.vallelia.ble.data.manage.database.HealthSpO2;
import com.vallelia.ble.data.manage.database.HealthSpO2Item;
import com.vallelia.ble.data.manage.database.HealthSwimming;

import java.util.List;

import trikita.log.Log;

public class SyncV3HealthCallback implements SyncV3CallBack.ICallBack {
    /**
     * Set once in the constructor and used by every progress and outcome callback.
     */
    private final HealthCallbacksJoin _joiner;

    public SyncV3HealthCallback(final HealthCallbacksJoin joiner) {
        _joiner = joiner;
    }

    @Override
    public void onProgress(final int progress) {
        Log.d("Sync Health Rate Seconds Data");
        // V3 progress uses progressV3, so the joiner receives it apart from progress sent through
        // progress().
        _joiner.progressV3(progress);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
        // A stop counts as a failure for this class's entry in the joiner.
        _joiner.notifyFailure(this.getClass());
    }

    @Override
    public void onSuccess() {
        Log.d("Sync Health Rate Seconds Data");
        // No exception from notifySuccess is caught here, so any exception reaches the library
        // that made the call.
        _joiner.notifySuccess(this.getClass());
    }

    @Override
    public void onFailed() {
        Log.d("Sync Health Rate Seconds Data");
        _joiner.notifyFailure(this.getClass());
    }

    @Override
    public void onGetHealthSpO2Data(final HealthSpO2 healthSpO2, final List<HealthSpO2Item> list, final boolean b) {
        // Only logs; the received SpO2 records are not stored or forwarded.
        Log.d("Sync Health Rate Seconds Data");
    }

    @Override
    public void onGetHealthPressureData(final HealthPressure healthPressure, final List<HealthPressureItem> list, final boolean b) {
        Log.d("Sync Health Rate Seconds Data");
    }

    @Override
    public void onGetHealthHeartRateSecondData(final HealthHeartRateSecond healthHeartRateSecond, final boolean b) {
        Log.d("Sync Health Rate Seconds Data");
    }

    @Override
    public void onGetHealthSwimmingData(final HealthSwimming healthSwimming) {
        Log.d("Sync Health Rate Seconds Data");
    }

    /**
     * Activity data is dropped without even a log line.
     */
    @Override
    public void onGetHealthActivityV3Data(final HealthActivity healthActivity) {
    }
}

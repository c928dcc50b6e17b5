/*
 * Each sport, heart-rate, sleep and cycling read stores its list in syncData under its own key and
 * advances a simulated progress counter. Blood-pressure, exercise and tracker reads are only
 * logged. When onReadDataFinished arrives, the callback unregisters itself and emits progress 100.
 * It then either sends syncData as "syncActivityAllDataComplete" followed by "syncComplete", or
 * sends only "syncComplete" with isEmpty. Progress is built from random steps, not from the amount
 * of data read.
 */
package com.dalravel.fitness.smawatch.nordic.callbacks;

import com.bestmafen.smablelib.component.SimpleSmaCallback;
import com.bestmafen.smablelib.component.SmaManager;
import com.bestmafen.smablelib.entity.SmaBloodPressure;
import com.bestmafen.smablelib.entity.SmaCycling;
import com.bestmafen.smablelib.entity.SmaExercise;
import com.bestmafen.smablelib.entity.SmaHeartRate;
import com.bestmafen.smablelib.entity.SmaSleep;
import com.bestmafen.smablelib.entity.SmaSport;
import com.bestmafen.smablelib.entity.SmaTracker;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonObject;
import com.dalravel.fitness.general.Utils;
import com.dalravel.fitness.smawatch.nordic.SmawatchNordicUtils;

import java.util.Date;
import java.util.List;

/**
 * Gathers one full sync into syncData and sends progress events; the promise form also resolves
 * when the sync ends, with or without data.
 */
public class SyncCallback extends SimpleSmaCallback {
    private ReactContext _reactContext;
    private Promise _promise;
    /**
     * Stays at or below 99 during the sync; only handleSuccess emits 100.
     */
    private int _syncProgress = 0;
    private WritableMap syncData = new WritableNativeMap();
    /**
     * True only for the promise constructor, and it guards every _promise.resolve call; the
     * one-argument form leaves _promise null.
     */
    private boolean _shouldResolveOnStop = false;

    public SyncCallback(ReactContext reactContext) {
        _reactContext = reactContext;
    }

    public SyncCallback(ReactContext reactContext, Promise promise) {
        _reactContext = reactContext;
        _promise = promise;
        _shouldResolveOnStop = true;
    }

    @Override
    public void onReadSportData(List<SmaSport> dataList) {
        Utils.logToJS(_reactContext,"onReadSportData: "+dataList.toString());
        // "sportMinutes" holds the analysed per-minute status, while "stats" receives the raw
        // list.
        List<SmaSport> analysedSports = SmaSport.anolyseSports(dataList);
        WritableArray array = Arguments.fromArray(SmaSport.getSportStatus(analysedSports));

        syncData.putArray("sportMinutes", array);
        handleSyncData("stats", dataList);
    }

    @Override
    public void onReadHeartRateData(List<SmaHeartRate> dataList) {
        Utils.logToJS(_reactContext,"onReadHeartRateData: "+dataList.toString());
        handleSyncData("heartRate",dataList );
    }

    @Override
    public void onReadSleepData(List<SmaSleep> dataList) {
        Utils.logToJS(_reactContext,"onReadSleepData: "+dataList.toString());
        List<SmaSleep> analysedSleeps = SmaSleep.analyseSleeps(dataList);
        WritableArray array = Arguments.fromArray(SmaSleep.getSleepStatus(analysedSleeps));

        syncData.putArray("sleepMinutes", array);

        // Sleep differs from sport here: the analysed list, not the raw one, is stored under
        // "sleep".
        handleSyncData("sleep", analysedSleeps);
    }

    @Override
    public void onReadBloodPressure(List<SmaBloodPressure> dataList) {
        // Logged only; nothing reaches syncData or the progress counter.
        Utils.logToJS(_reactContext,"onReadBloodPressure: "+dataList.toString());
    }

    @Override
    public void onReadCycling(List<SmaCycling> dataList) {
        Utils.logToJS(_reactContext,"onReadCycling: "+dataList.toString());
        handleSyncData("cycling", dataList );
    }

    @Override
    public void onReadExercise(List<SmaExercise> dataList) {
        Utils.logToJS(_reactContext,"onReadExercise: "+dataList.toString());
    }

    @Override
    public void onReadTracker(List<SmaTracker> dataList) {
        Utils.logToJS(_reactContext,"onReadTracker: "+dataList.toString());
    }

    @Override
    public void onReadDataFinished(boolean ok) {
        Utils.logToJS(_reactContext,"onReadDataFinished: ok ? "+(ok ? "true" : "false"));
        // Runs whether ok is true or false, so a failed read still completes the sync and resolves
        // the promise when one was given.
        handleSuccess();
    }

    private void handleSyncData(String key, List data) {
        // The first store emits progress 1 without changing _syncProgress, so the loop below still
        // starts from 0.
        if(_syncProgress == 0) {
            emitProgress(1);
        }

        // Each store emits ten progress events, each adding a random step from
        // Utils.getRandomInt(1, 10) with a cap at 99. For example, 95 plus 7 gives 99, and once
        // the counter is at 99 the remaining events repeat 99.
        for(int i = 0;i<10;i++) {
            if(_syncProgress < 99) {
                int increaseValue = Utils.getRandomInt(1, 10);
                _syncProgress = (_syncProgress + increaseValue) > 99 ? 99 : (_syncProgress + increaseValue);
            }

            emitProgress(_syncProgress);
        }

        WritableArray writableArray = SmawatchNordicUtils.convertListToWritableArray(data);
        // A second read of the same kind overwrites the earlier array under that key.
        syncData.putArray(key, writableArray);
    }

    public void handleSuccess() {
        // Unregisters before emitting, so this instance stops receiving reads once the sync ends.
        SmaManager.getInstance().removeSmaCallback(this);
        emitProgress(100);
        JsonObject map  = new JsonObject();
        long timestamp = new Date().getTime();
        map.addProperty("timestamp", timestamp);

        String [] keysToCheck = { "stats" };
        boolean shouldStopSyncing = Utils.shouldStopSyncing(syncData, keysToCheck);

        // Without "stats" the sync counts as empty: "syncComplete" carries isEmpty and the promise
        // resolves all the same.
        if(!shouldStopSyncing) {
            map.addProperty("isEmpty", true);

            _reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("syncComplete", Utils.convertJsonToMap(map));
            if(_shouldResolveOnStop){
                _promise.resolve(null);
            }
            return;
        }

        // With data, the whole syncData map is sent first, followed by "syncComplete" carrying
        // only the timestamp and no isEmpty key.
        _reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("syncActivityAllDataComplete", syncData);

        _reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("syncComplete", Utils.convertJsonToMap(map));
        if(_shouldResolveOnStop){
            _promise.resolve(null);
        }
    }

    private void emitProgress(int progress) {
        JsonObject map  = new JsonObject();
        map.addProperty("progress", progress);

        _reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("syncProgress", Utils.convertJsonToMap(map));
    }
}

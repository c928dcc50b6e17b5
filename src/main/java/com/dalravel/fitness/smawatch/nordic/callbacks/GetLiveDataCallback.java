/*
 * Turns live reads from the watch into JavaScript events. The last entry of each sport list
 * becomes a "pedometerReading", and the last heart-rate entry becomes a "heartRateReading";
 * earlier entries are dropped. Timestamps come from the phone clock when the event is built, not
 * from the watch sample. The callback unregisters itself when the read finishes, whether or not it
 * succeeded.
 */
package com.dalravel.fitness.smawatch.nordic.callbacks;

import com.bestmafen.smablelib.component.SimpleSmaCallback;
import com.bestmafen.smablelib.component.SmaManager;
import com.bestmafen.smablelib.entity.SmaHeartRate;
import com.bestmafen.smablelib.entity.SmaSport;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonObject;
import com.dalravel.fitness.general.Utils;

import java.util.Date;
import java.util.List;

public class GetLiveDataCallback extends SimpleSmaCallback {
    private ReactContext _reactContext;

    public GetLiveDataCallback(ReactContext reactContext) {
        _reactContext = reactContext;
    }

    @Override
    public void onReadSportData(List<SmaSport> dataList) {
        // An empty list emits nothing; for a list of three entries, only index 2 is sent.
        if (dataList.size() < 1) return;
        int lastIndex = dataList.size() - 1;
        SmaSport sport = dataList.get(lastIndex);
        handleSteps(sport.step, sport.calorie, sport.distance);
    }

    @Override
    public void onReadHeartRateData(List<SmaHeartRate> dataList) {
        if (dataList.size() < 1) return;
        int lastIndex = dataList.size() - 1;
        SmaHeartRate data = dataList.get(lastIndex);
        handleHeartRate(data.value);
    }

    @Override
    public void onReadDataFinished(boolean ok) {
        // This runs with ok false as well, so a failed read also ends live updates for this
        // instance.
        SmaManager.getInstance().removeSmaCallback(this);
    }

    /**
     * Step values sit in a nested "data" object beside the timestamp and type tag 1, whereas the
     * heart-rate event puts all its fields on one level.
     */
    private void handleSteps(int step, double calories, int distance) {
        JsonObject jsonmap  = new JsonObject();
        JsonObject map  = new JsonObject();
        long timestamp = new Date().getTime();

        map.addProperty("numberOfSteps", step);
        map.addProperty("calories", calories);
        map.addProperty("distance", distance);

        jsonmap.addProperty("timestamp", timestamp);
        jsonmap.addProperty("type", 1);
        jsonmap.add("data", map );

        _reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("pedometerReading", Utils.convertJsonToMap(jsonmap));
    }

    private void handleHeartRate(int heartRate) {
        JsonObject map  = new JsonObject();
        long timestamp = new Date().getTime();

        map.addProperty("timestamp", timestamp);
        map.addProperty("type", 3);
        map.addProperty("heartRate", heartRate);

        _reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("heartRateReading", Utils.convertJsonToMap(map));

    }
}

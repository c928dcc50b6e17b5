/*
 * Waits for one sport-data read and emits the newest entry's steps, calories and distance as
 * "activityPrepared". It then unregisters itself and resolves the promise with true.
 */
package com.dalravel.fitness.smawatch.nordic.callbacks;

import com.bestmafen.smablelib.component.SimpleSmaCallback;
import com.bestmafen.smablelib.component.SmaManager;
import com.bestmafen.smablelib.entity.SmaSport;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonObject;
import com.dalravel.fitness.general.Utils;

import java.util.List;

public class GetInitialActivityValuesCallback extends SimpleSmaCallback {

    private ReactContext _reactContext;
    private Promise _promise;

    public GetInitialActivityValuesCallback(ReactContext reactContext, Promise promise) {
        this._reactContext = reactContext;
        this._promise = promise;
    }

    @Override
    public void onReadSportData(List<SmaSport> dataList) {
        // An empty list leaves the callback registered and the promise pending, so a later
        // non-empty read can still complete it.
        if (dataList.size() < 1) return;

        int lastIndex = dataList.size() - 1;
        // The last entry is taken as the newest reading.
        SmaSport sport = dataList.get(lastIndex);

        JsonObject map  = new JsonObject();
        map.addProperty("steps", sport.step);
        map.addProperty("calories", sport.calorie);
        map.addProperty("distance", sport.distance);

        _reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("activityPrepared", Utils.convertJsonToMap(map));

        // Removing the callback here means a later sport read does not emit or resolve a second
        // time.
        SmaManager.getInstance().removeSmaCallback(this);
        this._promise.resolve(true);
    }
}

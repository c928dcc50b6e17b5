/*
 * Parses a device-to-app command into a step, calorie and distance summary, stores it in a map,
 * emits it to JavaScript as "activityPrepared" and resolves the promise. The path depends on
 * whether the adapter reports an MTK device: MTK readings arrive as string maps under one event
 * id, and other devices send typed values under another. Both paths call handleStepsEvent before
 * handleSuccess, because the overridden shouldUnregisterCallback only lets the base class
 * unregister once all three keys are in the map.
 */
package com.dalravel.fitness.synergy.nordic.callbacks;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.dalravel.fitness.general.ReactNativeAdapter;
import com.dalravel.fitness.synergy.nordic.SynergyNordicAdapter;
import com.dalravel.fitness.synergy.nordic.SynergyNordicBLEConstants;
import com.dalravel.fitness.synergy.nordic.SynergyNordicMTKConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import trikita.log.Log;

public class GetInitialActivityValuesCallback extends SynergyNordicCallbackWithReactContext {
    /**
     * Holds the latest summary. It starts empty, so shouldUnregisterCallback returns false until
     * handleStepsEvent has filled it.
     */
    private WritableMap syncData;
    private Promise _promise;

    public GetInitialActivityValuesCallback(ReactContext reactContext, Promise promise) {
        super(
                new ReactNativeAdapter(reactContext),
                new SynergyNordicAdapter()
        );
        syncData = Arguments.createMap();
        _promise = promise;
    }

    @Override
    public void onCommand_d2a(byte[] data) {
        synergyNordicAdapter.parseCommand(
                reactNativeAdapter.getReactContext(),
                data,
                (int eventId, boolean state, Object... args) -> {
                    // Failed events and empty payloads (no args, or a single empty string) are
                    // dropped without touching the promise, so it stays pending until a usable
                    // reading arrives.
                    if (!state || isEmpty(args)) return;

                    if (synergyNordicAdapter.isMTKDevice()) {
                        // MTK devices report the daily step summary as a list of string maps
                        if (eventId == SynergyNordicMTKConstants.D2A_SEND_MTK_CURRENT_ALL_RUN) {
                            // Only the first map of the list is read. Its values are numbers held
                            // as text, so a missing key or non-numeric text makes the parse calls
                            // below throw.
                            ArrayList<HashMap<String, String>> stepsData = (ArrayList<HashMap<String, String>>) args[0];
                            if (stepsData != null && stepsData.size() > 0) {
                                HashMap<String, String> activityData = stepsData.get(0);

                                int step = Integer.parseInt(activityData.get("step"));
                                float calories = Float.parseFloat(activityData.get("calorie"));
                                float distance = Float.parseFloat(activityData.get("distance"));

                                handleStepsEvent(step, calories, distance);
                                handleSuccess();
                                // Resolves with no value; the readings reach JavaScript through
                                // the event that handleSuccess emits.
                                _promise.resolve(null);
                            }
                        }
                    } else {
                        if (eventId == SynergyNordicBLEConstants.D2A_EVENT_REAL_TIME_STEPS) {
                            // Non-MTK payloads must hold steps, calories and distance in that
                            // order as boxed int, float and float; any other type makes the casts
                            // throw.
                            int step = (int) args[0];
                            float calories = (float) args[1];
                            float distance = (float) args[2];

                            handleStepsEvent(step, calories, distance);
                            handleSuccess();
                            _promise.resolve(null);
                        }
                    }
                }
        );
    }

    @Override
    public boolean shouldUnregisterCallback() {
        // Returns false at the first missing key. With all three present it returns true and the
        // base class unregisters this callback.
        for(String key: Arrays.asList("steps", "calories", "distance")) {
            Log.d("syncData has " + key + "? " + Boolean.toString(syncData.hasKey(key)));
            if (!syncData.hasKey(key)) return false;
        }
        return true;
    }

    @Override
    public void handleSuccess() {
        // The base call runs first, so the listener may already be unregistered when the event
        // goes out; the event is emitted either way.
        super.handleSuccess();
        reactNativeAdapter.emitJSEvent("activityPrepared", syncData);
    }

    private void handleStepsEvent(int steps, float calories, float distance) {
        syncData.putInt("steps", steps);
        // Calories and distance are widened from float to double because the map's fractional
        // setter takes a double.
        syncData.putDouble("calories", calories);
        syncData.putDouble("distance", distance);
    }
}

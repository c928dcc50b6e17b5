/*
 * Collects a full activity sync. Steps, heart rate and sleep events are routed to one list per
 * kind, and each handled event advances a randomised progress value sent as "syncProgress". The
 * outcome is emitted as "syncActivityAllDataComplete" followed by "syncComplete". Subclasses
 * decide which event ids belong to each kind, how readings are stored and what an empty reading
 * looks like; postOnReceiveHook lets them act after each stored event. A failed event of any of
 * the three kinds ends the sync through handleError with an empty result map.
 */
package com.dalravel.fitness.synergy.nordic.sync;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonObject;
import com.valbelia.command.IReceiveListener;
import com.dalravel.fitness.general.MapUtils;
import com.dalravel.fitness.general.ReactNativeAdapter;
import com.dalravel.fitness.general.Utils;
import com.dalravel.fitness.synergy.nordic.SynergyNordicAdapter;
import com.dalravel.fitness.synergy.nordic.SynergyNordicReactConstants;
import com.dalravel.fitness.synergy.nordic.callbacks.SynergyNordicCallbackWithReactContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Instant;

import trikita.log.Log;

public abstract class AbstractSyncCallback extends SynergyNordicCallbackWithReactContext {
    /**
     * Each outer entry is one batch of readings, a list of maps; subclasses decide whether batches
     * for the same day are merged.
     */
    protected List<List<Map<String, Object>>> stats = new ArrayList<>();
    protected List<List<Map<String, Object>>> sleep = new ArrayList<>();
    protected List<List<Map<String, Object>>> heartRate = new ArrayList<>();
    /**
     * Stays between 0 and 99 while readings arrive; 100 is only sent by handleSuccess and
     * handleError.
     */
    private int syncProgress = 0;
    /**
     * Records which kinds have been seen, so that allDataProcessed can compare it with the full
     * set of three names.
     */
    private final Set<String> keysOfProcessedData = new HashSet<>();

    protected AbstractSyncCallback(ReactContext reactContext, SynergyNordicAdapter synergyNordicAdapter) {
        super(
                new ReactNativeAdapter(reactContext),
                synergyNordicAdapter
        );
    }

    @Override
    public void onCommand_d2a(byte[] data) {
        IReceiveListener listener = (eventId, state, args) -> {
            if (!state) {
                // Failures of other event ids are ignored, so unrelated commands do not abort the
                // sync.
                if (isStepsEvent(eventId) || isHeartRateEvent(eventId) || isSleepEvent(eventId)) {
                    handleError();
                }
                return;
            }

            if (isStepsEvent(eventId)) {
                handleStepData(args);
                // The kind is marked as processed even when its payload was empty.
                keysOfProcessedData.add("stats");
            } else if (isHeartRateEvent(eventId)) {
                handleHeartRateData(args);
                keysOfProcessedData.add("heartRate");
            } else if (isSleepEvent(eventId)) {
                handleSleepData(args);
                keysOfProcessedData.add("sleep");
            } else {
                // Unrelated events return here, before the hook, so they never trigger
                // postOnReceiveHook.
                return;
            }

            postOnReceiveHook();
        };

        synergyNordicAdapter.parseCommand(
                reactNativeAdapter.getReactContext(),
                data,
                listener
        );
    }

    private void handleStepData(Object... args) {
        updateAndEmitProgress();

        // An empty payload is not parsed; the subclass adds its placeholder entry to the list
        // instead.
        if (isEmpty(args)) {
            Log.d("Empty stats data");
            handleEmptyReadings(stats);
            return;
        }

        addStepData(args);
    }

    private void handleHeartRateData(Object... args) {
        updateAndEmitProgress();

        if (isEmpty(args)) {
            Log.d("Empty heart rate data");
            handleEmptyReadings(heartRate);
            return;
        }

        addHeartRateData(args);
    }

    private void handleSleepData(Object... args) {
        updateAndEmitProgress();

        if (isEmpty(args)) {
            Log.d("Empty sleep data");
            handleEmptyReadings(sleep);
            return;
        }

        addSleepData(args);
    }

    protected boolean allDataProcessed() {
        final ImmutableSet<String> requiredKeys = ImmutableSet.of("stats", "heartRate", "sleep");
        // Keys are only ever added from these three names, so equality means each kind has arrived
        // at least once.
        return keysOfProcessedData.equals(requiredKeys);
    }

    protected void updateAndEmitProgress() {
        // The first call sends 1 before the first random step. For example, with a roll of 7 the
        // events carry 1 and then 7.
        if (syncProgress == 0) {
            emitProgress(1);
        }
        if (syncProgress < 99) {
            int randomProgress = Utils.getRandomInt(1, 10);
            // Capped at 99: from 95 a roll of 8 gives min(103, 99) = 99, and later calls keep
            // sending 99.
            syncProgress = Math.min(syncProgress + randomProgress, 99);
        }
        emitProgress(syncProgress);
    }

    protected void emitProgress(int progress) {
        JsonObject progressPayload = new JsonObject();
        progressPayload.addProperty("progress", progress);

        reactNativeAdapter.emitJSEvent("syncProgress", Utils.convertJsonToMap(progressPayload));
    }

    // METHODS TO OVERRIDE
    @Override
    public void handleSuccess() {
        // The base call runs first, so the listener may be unregistered before the result events
        // are emitted.
        super.handleSuccess();

        final Map<String, Object> result = new HashMap<>();
        result.put("dayAmount", SynergyNordicReactConstants.SYNC_DAY_AMOUNT);
        result.put("stats", stats);
        result.put("heartRate", heartRate);
        result.put("sleep", sleep);
        emitProgress(100);
        emitResult(MapUtils.toWritableMap(result));
        emitSyncComplete();
    }

    @Override
    public void handleError() {
        super.handleError();
        emitProgress(100);
        // On error JavaScript receives an empty map, with no day amount and no lists, and then the
        // usual syncComplete event.
        emitResult(MapUtils.toWritableMap(Collections.emptyMap()));
        emitSyncComplete();
    }
    // END METHODS TO OVERRIDE

    protected void emitResult(WritableMap result) {
        reactNativeAdapter.emitJSEvent("syncActivityAllDataComplete", result);
    }

    protected void emitSyncComplete() {
        JsonObject completePayload = new JsonObject();
        // The completion timestamp is the current time in epoch milliseconds.
        completePayload.addProperty("timestamp", Instant.now().getMillis());

        reactNativeAdapter.emitJSEvent("syncComplete", Utils.convertJsonToMap(completePayload));
    }

    /**
     * Builds a new list of shallow copies of each map, so later key renames do not change the maps
     * handed over by the parser. Each map must be a HashMap, or the cast throws.
     */
    protected List<Map<String, Object>> cloneReadings(List<Map<String, Object>> readings) {
        List<Map<String, Object>> clonedObject = new ArrayList<>(readings.size());
        for (Map<String, Object> singleReading : readings) {
            clonedObject.add((Map<String, Object>) ((HashMap<String, Object>) singleReading).clone());
        }
        return clonedObject;
    }

    /**
     * Empty by default. It is called once per stored steps, heart rate or sleep event, after the
     * data has been added.
     */
    protected void postOnReceiveHook() {};

    protected abstract boolean isStepsEvent(int eventId);
    protected abstract boolean isHeartRateEvent(int eventId);
    protected abstract boolean isSleepEvent(int eventId);
    protected abstract void handleEmptyReadings(List<List<Map<String, Object>>> readings);
    protected abstract void addStepData(Object[] args);
    protected abstract void addHeartRateData(Object[] args);
    protected abstract void addSleepData(Object[] args);
}

/*
 * Turns real-time readings from non-MTK devices into JavaScript events. Heart rate events become
 * "heartRateReading" with type 3, and steps events become "pedometerReading" with type 1; each is
 * stamped with the current time in milliseconds. Every parsed event is logged first, then failed
 * events and all events from MTK devices are ignored. Any of the three real-time event ids then
 * calls handleSuccess, and because shouldUnregisterCallback is not overridden, this listener
 * unregisters after the first such event.
 */
package com.dalravel.fitness.synergy.nordic.callbacks;

import com.facebook.react.bridge.ReactContext;
import com.google.gson.JsonObject;
import com.valbelia.command.IReceiveListener;
import com.dalravel.fitness.general.ReactNativeAdapter;
import com.dalravel.fitness.general.Utils;
import com.dalravel.fitness.synergy.nordic.SynergyNordicAdapter;
import com.dalravel.fitness.synergy.nordic.SynergyNordicBLEConstants;
import com.dalravel.fitness.synergy.nordic.SynergyNordicUtils;

import java.util.Date;

public class GetLiveDataCallback extends SynergyNordicCallbackWithReactContext {

    public GetLiveDataCallback(ReactContext reactContext) {
        super(
                new ReactNativeAdapter(reactContext),
                new SynergyNordicAdapter()
        );
    }

    @Override
    public void onCommand_d2a(byte[] data) {
        synergyNordicAdapter.parseCommand(
                reactNativeAdapter.getReactContext(),
                data,
                new IReceiveListener() {
                    @Override
                    public void onReceive(int eventId, boolean state, Object... args) {
                        SynergyNordicUtils.printEventData(eventId, state, args);

                        if (!state || synergyNordicAdapter.isMTKDevice()) return;

                        boolean empty = isEmpty(args);

                        // Both heart rate event ids share one handler, which reads args[0] as an
                        // int.
                        if (!empty && (eventId == SynergyNordicBLEConstants.D2A_EVENT_REAL_TIME_HEART_RATE || eventId == SynergyNordicBLEConstants.D2A_EVENT_REAL_TIME_HEART_RATE_ADDITIONAL)) {
                            handleHeartRate(args);
                        }
                        if (!empty && eventId == SynergyNordicBLEConstants.D2A_EVENT_REAL_TIME_STEPS) {
                            handleSteps(args);
                        }
                        // This check sits outside the emptiness test, so an empty payload still
                        // counts as success and ends the listener.
                        if (eventId == SynergyNordicBLEConstants.D2A_EVENT_REAL_TIME_HEART_RATE || eventId == SynergyNordicBLEConstants.D2A_EVENT_REAL_TIME_STEPS || eventId == SynergyNordicBLEConstants.D2A_EVENT_REAL_TIME_HEART_RATE_ADDITIONAL) {
                            handleSuccess();
                        }
                    }
                });
    }

    private void handleSteps(Object... args) {
        // Expects steps, calories and distance in that order as int, float and float; a different
        // type makes the cast throw.
        int stepsReading = (int) args[0];
        float caloriesReading = (float) args[1];
        float distanceReading = (float) args[2];

        JsonObject stepsPayload = new JsonObject();
        JsonObject dataNode = new JsonObject();
        // The timestamp is taken on the phone when the event is handled, not read from the device
        // payload.
        long date = new Date().getTime();

        dataNode.addProperty("numberOfSteps", stepsReading);
        dataNode.addProperty("calories", caloriesReading);
        dataNode.addProperty("distance", distanceReading);
        stepsPayload.addProperty("timestamp", date);
        // Payload shape is {timestamp, type: 1, data: {numberOfSteps, calories, distance}}, while
        // heart rate uses a flat object with type 3.
        stepsPayload.addProperty("type", 1);
        stepsPayload.add("data", dataNode);
        reactNativeAdapter.emitJSEvent("pedometerReading", Utils.convertJsonToMap(stepsPayload));
    }

    private void handleHeartRate(Object... args) {
        int heartRateReading = (int) args[0];
        JsonObject heartRatePayload = new JsonObject();
        long date = new Date().getTime();

        heartRatePayload.addProperty("timestamp", date);
        heartRatePayload.addProperty("type", 3);
        heartRatePayload.addProperty("heartRate", heartRateReading);
        reactNativeAdapter.emitJSEvent("heartRateReading", Utils.convertJsonToMap(heartRatePayload));
    }
}

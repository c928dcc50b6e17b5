/*
 * Listens for the band reporting that a workout was stopped on the wristband and passes that on to
 * JavaScript. SynergyNordicAdapter.parseCommand decodes the raw bytes and calls the listener with
 * the event type, success flag and data.
 */
package com.dalravel.fitness.synergy.nordic.activitysync;

import com.facebook.react.bridge.ReactContext;
import com.valbelia.command.IReceiveListener;
import com.dalravel.fitness.general.ReactNativeAdapter;
import com.dalravel.fitness.synergy.nordic.SynergyNordicAdapter;
import com.dalravel.fitness.synergy.nordic.SynergyNordicBLEConstants;
import com.dalravel.fitness.synergy.nordic.callbacks.SynergyNordicCallbackWithReactContext;

public class ActivityStopCallback extends SynergyNordicCallbackWithReactContext {
    public ActivityStopCallback(ReactContext reactContext) {
        super(new ReactNativeAdapter(reactContext), new SynergyNordicAdapter());
    }

    // -76 is event 0xB4 as a signed byte
    @Override
    public void onCommand_d2a(byte[] responseBytes) {
        IReceiveListener receiveListener = (eventType, isSuccess, datas) -> {
            if (!isSuccess) {
                return;
            }
            // Short-circuit order matters: the empty check runs before datas[0] is read. The cast
            // throws ClassCastException if the first item is not an Integer, and only the value 1
            // counts.
            boolean isOK = !ActivityStopCallback.this.isEmpty(datas) && eventType == SynergyNordicBLEConstants.D2A_EVENT_ACTIVITY_STOPPED_FROM_WRISTBAND && (Integer) datas[0] == 1;

            if (isOK) {
                ActivityStopCallback.this.handleSuccess();
            }
        };
        synergyNordicAdapter.parseCommand(reactNativeAdapter.getReactContext(), responseBytes, receiveListener);
    }

    @Override
    public void handleSuccess() {
        // Base-class success handling runs first, then the event is sent with no payload.
        super.handleSuccess();
        reactNativeAdapter.emitJSEvent("onActivityStoppedFromWristband", null);
    }
}

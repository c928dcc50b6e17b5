/*
 * Forwards a take-photo request from the watch to JavaScript as a "takePhoto" event. Each raw
 * command goes to SynergyNordicAdapter.parseCommand, which reports back through an
 * IReceiveListener. The listener tells MTK devices apart from other devices, because each kind
 * uses its own event key constants and payload shape. shouldUnregisterCallback returns false, so
 * the callback keeps receiving commands.
 */
package com.dalravel.fitness.synergy.nordic.callbacks;

import com.facebook.react.bridge.ReactContext;
import com.valbelia.command.IReceiveListener;
import com.dalravel.fitness.general.ReactNativeAdapter;
import com.dalravel.fitness.synergy.nordic.SynergyNordicAdapter;
import com.dalravel.fitness.synergy.nordic.SynergyNordicBLEConstants;
import com.dalravel.fitness.synergy.nordic.SynergyNordicMTKConstants;
import com.dalravel.fitness.synergy.nordic.SynergyNordicUtils;

import java.util.Objects;

public class CameraCallback extends SynergyNordicCallbackWithReactContext {

    public CameraCallback(ReactContext reactContext) {
        super(new ReactNativeAdapter(reactContext), new SynergyNordicAdapter());
    }

    @Override
    public void onCommand_d2a(byte[] command) {
        synergyNordicAdapter.parseCommand(reactNativeAdapter.getReactContext(), command, new IReceiveListener() {
            @Override
            public void onReceive(int key, boolean result, Object... backData) {
                SynergyNordicUtils.printEventData(key, result, backData);

                // Failed parses are still logged by the line above and are then ignored.
                if (!result) return;

                if (!synergyNordicAdapter.isMTKDevice() && key == SynergyNordicBLEConstants.D2A_EVENT_TAKE_PHOTO) {
                    sendTakePhotoEvent();
                } else if (synergyNordicAdapter.isMTKDevice() && key == SynergyNordicMTKConstants.D2A_CAMERA) {
                    // On MTK devices the camera key carries a string code in backData[0], and only
                    // "2" triggers a photo event.
                    if (Objects.equals(backData[0], "2")) {
                        sendTakePhotoEvent();
                    } else if (Objects.equals(backData[0], "RSP")) {
                        boolean isOpen = Objects.equals(backData[1], "0");
                    } else if (Objects.equals(backData[0], "REQ")) {
                        boolean isOpen = Objects.equals(backData[1], "2");
                    }
                }
            }
        });
    }

    @Override
    public boolean shouldUnregisterCallback() {
        return false;
    }

    private void sendTakePhotoEvent() {
        reactNativeAdapter.emitJSEvent("takePhoto", true);
    }
}

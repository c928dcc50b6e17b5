/*
 * Forwards a find-my-phone request from the device to JavaScript as a "findMyPhone" event, whose
 * flag is true when the request carries the close code "0". Non-MTK devices send a dedicated
 * event, and its payload is not inspected, so it is always reported with false. MTK devices use
 * one key for both phone and device finding, so the payload must be either a single code "0" or
 * "1", or "REQ" followed by such a code. The adapter is passed in rather than created, and the
 * callback stays registered.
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

public class FindPhoneCallback extends SynergyNordicCallbackWithReactContext {

    public FindPhoneCallback(ReactContext reactContext, SynergyNordicAdapter synergyNordicAdapter) {
        super(new ReactNativeAdapter(reactContext), synergyNordicAdapter);
    }

    @Override
    public void onCommand_d2a(byte[] command) {
        synergyNordicAdapter.parseCommand(reactNativeAdapter.getReactContext(), command, new IReceiveListener() {
            @Override
            public void onReceive(int key, boolean result, Object... backData) {
                SynergyNordicUtils.printEventData(key, result, backData);

                if (!result) return;

                if (!synergyNordicAdapter.isMTKDevice() && key == SynergyNordicBLEConstants.D2A_EVENT_FIND_PHONE) {
                    sendFindMyPhoneEvent(false);
                } else if (synergyNordicAdapter.isMTKDevice() && key == SynergyNordicMTKConstants.D2A_FIND_PHONE_OR_DEVICE) {
                    if (isEmpty(backData))
                        return;

                    // Worked cases: ["1"] emits false, ["0"] emits true, ["REQ","0"] emits true,
                    // and ["RSP","1"] is not a request and emits nothing.
                    if (containsFindPhoneRequest(backData)) {
                        sendFindMyPhoneEvent(containsCloseCommand(backData));
                    }
                }
            }
        });
    }

    @Override
    public boolean shouldUnregisterCallback() {
        return false;
    }

    /**
     * A "0" in either position counts as close; for ["REQ","0"] the second element decides,
     * because the first is "REQ".
     */
    private boolean containsCloseCommand(Object... backData) {
        return Objects.equals(backData[0], "0") ||
                ((backData.length == 2) && (Objects.equals(backData[1], "0")));
    }

    private boolean containsFindPhoneRequest(Object... backData) {
        // && binds tighter than ||, so this means either one element that is a code, or two
        // elements where "REQ" is followed by a code.
        return (backData.length == 1) && isOpenOrCloseCommand(backData[0]) ||
                backData.length == 2 && Objects.equals(backData[0], "REQ") && isOpenOrCloseCommand(backData[1]);
    }

    private boolean isOpenOrCloseCommand(Object commandCode) {
        return Objects.equals(commandCode, "0") || Objects.equals(commandCode, "1");
    }

    private void sendFindMyPhoneEvent(boolean isCloseCommand) {
        reactNativeAdapter.emitJSEvent("findMyPhone", isCloseCommand);
    }
}

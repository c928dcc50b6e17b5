/*
 * Watches connection state changes. When the state code is 4, it marks the BLE status as
 * disconnected and tells JavaScript the connection is gone: it clears "pendingConnectionDevice"
 * and emits "bleConnectionStatus" 0. The base class still sees every state first through
 * super.onConnectState, and all other states are left alone.
 */
package com.dalravel.fitness.synergy.nordic.callbacks;

import com.facebook.react.bridge.ReactContext;
import com.google.gson.JsonObject;
import com.dalravel.fitness.general.ReactNativeAdapter;
import com.dalravel.fitness.general.Utils;
import com.dalravel.fitness.helpers.StatusHelper;
import com.dalravel.fitness.synergy.nordic.SynergyNordicAdapter;

public class CmdConnectionLostCallback extends SynergyNordicCallbackWithReactContext {

    public CmdConnectionLostCallback(ReactContext reactContext) {
        super(new ReactNativeAdapter(reactContext), new SynergyNordicAdapter());
    }

    @Override
    public void onConnectState(int error, int state) {
        super.onConnectState(error, state);

        switch (state) {
            case 4:
                StatusHelper.getInstance().setBleStatus(StatusHelper.BLE_DISCONNECTED);
                emitConnectionLost();
                break;
            default:
                break;
        }
    }

    /**
     * The pending device is cleared before the status event is sent.
     */
    private void emitConnectionLost(){
        reactNativeAdapter.emitJSEvent("pendingConnectionDevice", null);

        JsonObject connDetails = new JsonObject();
        connDetails.addProperty("connectionStatus", 0);
        reactNativeAdapter.emitJSEvent("bleConnectionStatus", Utils.convertJsonToMap(connDetails));
    }
}

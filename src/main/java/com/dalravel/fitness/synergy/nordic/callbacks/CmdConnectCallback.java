/*
 * Tracks the BLE connection lifecycle and mirrors it both to JavaScript and to the StatusHelper
 * singleton. onConnectDevice stores the connected BluetoothDevice and announces it as
 * "pendingConnectionDevice". onConnectState then turns the reported state code into a
 * "bleConnectionStatus" event with status 0, 1 or 2, and ends the callback through handleSuccess
 * or handleError. The stored device is needed later, when the success state arrives, to attach its
 * address and name.
 */
package com.dalravel.fitness.synergy.nordic.callbacks;

import android.bluetooth.BluetoothDevice;

import com.facebook.react.bridge.ReactContext;
import com.google.gson.JsonObject;
import com.dalravel.fitness.general.ReactNativeAdapter;
import com.dalravel.fitness.general.Utils;
import com.dalravel.fitness.helpers.StatusHelper;
import com.dalravel.fitness.synergy.nordic.SynergyNordicAdapter;

import trikita.log.Log;

public class CmdConnectCallback extends SynergyNordicCallbackWithReactContext {
    /**
     * Set by onConnectDevice and read when state 3 arrives; it is null until a device has been
     * reported.
     */
    private BluetoothDevice currentDevice;

    public CmdConnectCallback(ReactContext reactContext) {
        super(new ReactNativeAdapter(reactContext), new SynergyNordicAdapter());
        currentDevice = null;
    }

    @Override
    public void onConnectState(int error, int state) {
        Utils.logToJS(reactNativeAdapter.getReactContext(), "onConnectState: " + state);
        switch (state) {
            // State 2 sends status 1 to JavaScript and marks the helper as connecting.
            case 2:
                emitConnectionStatus(1);
                StatusHelper.getInstance().setBleStatus(StatusHelper.BLE_CONNECTING);
                break;
            // Reads currentDevice, so onConnectDevice must have run before this state arrives.
            case 3:
                emitConnectionStatus(2,
                        currentDevice.getAddress(),
                        currentDevice.getName());
                handleSuccess();
                break;
            // State 5 changes nothing.
            case 5:
                break;
            // State 4 clears the pending device and fails the callback before doing the same work
            // as the default branch; any other unlisted state does only that default work.
            case 4:
                reactNativeAdapter.emitJSEvent("pendingConnectionDevice", null);
                handleError();
                // falls through to the disconnected handling
            default:
                StatusHelper.getInstance().setBleStatus(StatusHelper.BLE_DISCONNECTED);
                emitConnectionStatus(0);
                break;
        }
    }

    @Override
    public void onConnectDevice(BluetoothDevice bleDevice) {
        Log.d("onBLEConnected", "ON BLE CONNECTED.");

        // The helper is marked connected here, but JavaScript still gets status 1, the same value
        // as state 2; status 2 is sent only when state 3 arrives.
        StatusHelper.getInstance().setBleStatus(StatusHelper.BLE_CONNECTED);

        currentDevice = bleDevice;

        JsonObject activeDevice = new JsonObject();

        Utils.logToJS(reactNativeAdapter.getReactContext(), "bleDevice.getBondState(): " + bleDevice.getBondState());

        activeDevice.addProperty("id", bleDevice.getAddress());
        activeDevice.addProperty("name", bleDevice.getName());
        reactNativeAdapter.emitJSEvent("pendingConnectionDevice", Utils.convertJsonToMap(activeDevice));

        emitConnectionStatus(1);
    }

    private void emitConnectionStatus(int status){
        JsonObject connDetails = new JsonObject();
        connDetails.addProperty("connectionStatus", status);
        reactNativeAdapter.emitJSEvent("bleConnectionStatus", Utils.convertJsonToMap(connDetails));
    }

    /**
     * Used only for the success status; it adds the deviceId and deviceName keys.
     */
    private void emitConnectionStatus(int status, String id, String name){
        JsonObject connDetails = new JsonObject();
        connDetails.addProperty("connectionStatus", status);
        connDetails.addProperty("deviceId", id);
        connDetails.addProperty("deviceName", name);
        reactNativeAdapter.emitJSEvent("bleConnectionStatus", Utils.convertJsonToMap(connDetails));
    }
}

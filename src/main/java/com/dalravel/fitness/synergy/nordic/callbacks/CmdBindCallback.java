/*
 * Handles the device's answer to a bind request and reports the outcome to JavaScript as
 * "bleBindingStatus": 1 on success, or 0 with an error message. MTK devices answer with a Boolean
 * in backData[0] under their bond key. Other devices answer under the bind-request key with the
 * result flag, and may also send configuration packets, which are stored in the
 * SynergyNordicConfiguration singleton. On success the callback first pushes a default setup to
 * the device and only then emits the event.
 */
package com.dalravel.fitness.synergy.nordic.callbacks;

import com.facebook.react.bridge.ReactContext;
import com.google.gson.JsonObject;
import com.valbelia.command.BLEBluetoothManager;
import com.valbelia.command.IReceiveListener;
import com.dalravel.fitness.general.ReactNativeAdapter;
import com.dalravel.fitness.general.Utils;
import com.dalravel.fitness.synergy.nordic.SynergyNordicAdapter;
import com.dalravel.fitness.synergy.nordic.SynergyNordicBLEConstants;
import com.dalravel.fitness.synergy.nordic.SynergyNordicConfiguration;
import com.dalravel.fitness.synergy.nordic.SynergyNordicMTKConstants;
import com.dalravel.fitness.synergy.nordic.SynergyNordicUtils;

public class CmdBindCallback extends SynergyNordicCallbackWithReactContext {

    public CmdBindCallback(ReactContext reactContext) {
        super(new ReactNativeAdapter(reactContext), new SynergyNordicAdapter());
    }

    @Override
    public void onCommand_d2a(byte[] command) {
        synergyNordicAdapter.parseCommand(reactNativeAdapter.getReactContext(), command, new IReceiveListener() {
            @Override
            public void onReceive(int key, boolean result, Object... backData) {
                if (synergyNordicAdapter.isMTKDevice()) {
                    // The length and type checks guard the Boolean cast, so MTK packets under this
                    // key without a Boolean payload are ignored.
                    if (key == SynergyNordicMTKConstants.D2A_BOND_AUTH && backData.length > 0 && backData[0] instanceof Boolean) {
                        if ((Boolean) backData[0]) {
                            handleSuccess();
                        } else {
                            // A rejected bond drops the connection before JavaScript is told about
                            // the error.
                            synergyNordicAdapter.disConnect_a2d();
                            handleError("Binding error");
                        }
                    }
                } else if (key == SynergyNordicBLEConstants.D2A_EVENT_CONFIGURATION) {
                    // Configuration packets only update shared state and neither finish nor fail
                    // the bind.
                    SynergyNordicConfiguration.getInstance().updateState(backData);
                } else if (key == SynergyNordicBLEConstants.D2A_EVENT_BIND_REQUEST) {
                    if (result) {
                        handleSuccess();
                    } else {
                        handleError("Binding error");
                    }
                }
            }

        });
    }

    @Override
    public void handleSuccess() {
        // Base-class success handling runs first, and the default configuration commands are sent
        // before JavaScript receives status 1.
        super.handleSuccess();
        JsonObject props = new JsonObject();
        setupDefaultConfig();
        props.addProperty("bleBindingStatus", 1);
        reactNativeAdapter.emitJSEvent("bleBindingStatus", Utils.convertJsonToMap(props));
    }

    @Override
    public void handleError(String message) {
        // The message is not passed to the base class; it is used only in the emitted event.
        super.handleError();
        JsonObject props = new JsonObject();
        props.addProperty("bleBindingStatus", 0);
        props.addProperty("bleBindingStatusError", message);
        reactNativeAdapter.emitJSEvent("bleBindingStatus", Utils.convertJsonToMap(props));
    }

    /**
     * Commands go out in a fixed order: heart rate configuration, gesture (type 0 with gestures
     * and the take-photo gesture on), phone system data from the React context, current time, and
     * then the alarm reset.
     */
    private void setupDefaultConfig(){
        SynergyNordicUtils.setupHeartRateConfig(synergyNordicAdapter);

        boolean enable = true;
        boolean takePhotoEnable = true;
        int gestureType = 0;
        byte[] command = BLEBluetoothManager.BLE_COMMAND_a2d_setGesture_pack(gestureType, enable, takePhotoEnable);
        synergyNordicAdapter.sendCommand_a2d(command);

        command = BLEBluetoothManager.BLE_COMMAND_a2d_setSystemData_pack(reactNativeAdapter.getReactContext());
        synergyNordicAdapter.sendCommand_a2d(command);

        command = BLEBluetoothManager.BLE_COMMAND_a2d_settime_pack();
        synergyNordicAdapter.sendCommand_a2d(command);

        SynergyNordicUtils.resetAlarms(synergyNordicAdapter);
    }
}

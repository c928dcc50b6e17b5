/*
 * Collects the connected device's id, name, battery level, firmware version and platform code into
 * one JSON object and emits it to JavaScript as "activeDevice". The id and name are read from
 * KCTBluetoothManager's connected device at construction, so a device must be connected when the
 * callback is created. Incoming packets are parsed through SynergyNordicAdapter, and each fills
 * some fields. After each successful packet, shouldUnregisterCallback decides whether the object
 * is complete; if it is, handleSuccess emits it. Battery level is replaced on every report, while
 * version and platform code keep their first values.
 */
package com.dalravel.fitness.synergy.nordic.callbacks;

import android.bluetooth.BluetoothDevice;

import com.facebook.react.bridge.ReactContext;
import com.google.gson.JsonObject;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.command.IReceiveListener;
import com.dalravel.fitness.general.ReactNativeAdapter;
import com.dalravel.fitness.general.Utils;
import com.dalravel.fitness.synergy.nordic.SynergyNordicAdapter;
import com.dalravel.fitness.synergy.nordic.SynergyNordicBLEConstants;
import com.dalravel.fitness.synergy.nordic.SynergyNordicConfiguration;
import com.dalravel.fitness.synergy.nordic.SynergyNordicMTKConstants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class GetDeviceInfoCallback extends SynergyNordicCallbackWithReactContext {
    private GetDeviceInfoCallback _instance;
    /**
     * Accumulates across packets, and "type" is always 1 here.
     */
    private JsonObject deviceInfo = new JsonObject();

    public GetDeviceInfoCallback(ReactContext reactContext) {
        super(new ReactNativeAdapter(reactContext), new SynergyNordicAdapter());
        BluetoothDevice device = KCTBluetoothManager.getInstance().getConnectDevice();
        deviceInfo.addProperty("id", device.getAddress());
        deviceInfo.addProperty("name", device.getName());
        deviceInfo.addProperty("type", 1);
    }

    @Override
    public void onCommand_d2a(byte[] command) {
        synergyNordicAdapter.parseCommand(reactNativeAdapter.getReactContext(), command, new IReceiveListener() {
            @Override
            public void onReceive(int key, boolean result, Object... backData) {
                // Failed packets return before the completeness check, so they never trigger the
                // emit.
                if (!result) return;

                if (synergyNordicAdapter.isMTKDevice()) {
                    if (key == SynergyNordicMTKConstants.D2A_SEND_MTK_CONFIG) {
                        // An MTK device delivers everything at once as a map in backData[0], so one
                        // packet completes the info.
                        HashMap<String, String> deviceInformations = (HashMap<String, String>) backData[0];

                        // Battery is refreshed on every report, unlike version and platform code,
                        // which keep their first value.
                        deviceInfo.remove("batteryLevel");
                        deviceInfo.addProperty("batteryLevel", deviceInformations.get("battery"));
                        if (!deviceInfo.has("version"))
                            deviceInfo.addProperty("version", deviceInformations.get("version"));
                        if (!deviceInfo.has("platformCode"))
                            deviceInfo.addProperty("platformCode", deviceInformations.get("software_version"));
                    }
                } else if (key == SynergyNordicBLEConstants.D2A_EVENT_CONFIGURATION) {
                    // Configuration packets only update the shared configuration singleton.
                    SynergyNordicConfiguration.getInstance().updateState(backData);
                } else if (key == SynergyNordicBLEConstants.D2A_EVENT_BATTERY) {
                    deviceInfo.remove("batteryLevel");
                    deviceInfo.addProperty("batteryLevel", backData[0].toString());
                } else if (key == SynergyNordicBLEConstants.D2A_EVENT_FIRMWARE_INFORMATION) {

                    // backData[0] is used as the version and backData[2] as the platform code;
                    // backData[1] is not read.
                    if (!deviceInfo.has("version"))
                        deviceInfo.addProperty("version", backData[0].toString());
                    if (!deviceInfo.has("platformCode"))
                        deviceInfo.addProperty("platformCode", backData[2].toString());
                }

                // For MTK devices this check is always true, so any successful packet, whatever
                // its key, leads to handleSuccess.
                if (shouldUnregisterCallback()) {
                    handleSuccess();
                }
            }
        });
    }

    @Override
    public boolean shouldUnregisterCallback() {

        // Non-MTK example: after only a battery packet this returns false, and once firmware
        // information adds version and platformCode, all three keys are present and it returns
        // true.
        if (synergyNordicAdapter.isMTKDevice()) return true;

        List<String> props = Arrays.asList("batteryLevel", "version", "platformCode");
        for (String prop : props) {
            if (!deviceInfo.has(prop))
                return false;
        }

        return true;
    }

    @Override
    public void handleSuccess() {
        // After base-class success handling, the accumulated object goes to JavaScript as it
        // stands at that moment.
        super.handleSuccess();
        reactNativeAdapter.emitJSEvent("activeDevice", Utils.convertJsonToMap(deviceInfo));
    }
}

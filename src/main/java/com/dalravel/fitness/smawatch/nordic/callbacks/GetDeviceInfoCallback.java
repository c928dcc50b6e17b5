/*
 * Collects the saved watch's id, name, battery level and system version into one JSON object. It
 * emits this object to JavaScript as "activeDevice" once both the battery and the version have
 * arrived. refreshActiveDeviceInfo starts a fresh object and drops earlier readings; once both
 * keys exist, each further battery or version read emits again.
 */
package com.dalravel.fitness.smawatch.nordic.callbacks;

import com.bestmafen.smablelib.component.SimpleSmaCallback;
import com.bestmafen.smablelib.component.SmaManager;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonObject;
import com.dalravel.fitness.general.Utils;

public class GetDeviceInfoCallback extends SimpleSmaCallback {
    private ReactContext _reactContext;
    private JsonObject deviceInfo = new JsonObject();

    public GetDeviceInfoCallback(ReactContext reactContext) {
        _reactContext = reactContext;
    }

    public void refreshActiveDeviceInfo() {
        deviceInfo = new JsonObject();
        deviceInfo.addProperty("id", SmaManager.getInstance().getSavedAddress());
        deviceInfo.addProperty("name",SmaManager.getInstance().getSavedName());
        deviceInfo.addProperty("type", 1);
    }

    @Override
    public void onReadBattery(int battery) {
        // The newest battery reading replaces any earlier one.
        deviceInfo.remove("batteryLevel");
        deviceInfo.addProperty("batteryLevel", battery);
        boolean shouldStopCallback = shouldStopCallback();

        if(shouldStopCallback) {
            handleSuccess();
        }
    }

    @Override
    public void onReadVersion(String versionUi, String versionSystem) {
        // Unlike battery, the first version kept wins, and later versions are ignored until
        // refreshActiveDeviceInfo clears the object. versionUi is not stored.
        if(!deviceInfo.has("version")){
           deviceInfo.addProperty( "version",versionSystem );
        }

        boolean shouldStopCallback = shouldStopCallback();

        if(shouldStopCallback) {
            handleSuccess();
        }
    }

    /**
     * Returns true only when both "batteryLevel" and "version" are present.
     */
    public boolean shouldStopCallback() {
        String [] keys = {"batteryLevel", "version"};

        for(String key : keys){
            if(!deviceInfo.has(key)) {
               return  false;
            }
        }
        return true;
    }

    public void handleSuccess() {
        _reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("activeDevice", Utils.convertJsonToMap(deviceInfo));
    }
}

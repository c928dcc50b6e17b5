/*
 * Converts one live-data reply into timestamped samples for JavaScript. A pedometer sample is
 * emitted every time; a heart-rate sample is emitted only when the reported rate is positive, and
 * otherwise the rate is logged to JS through Utils.logToJS. Both samples are stamped with the
 * phone's clock at handling time, not with a device time. No promise is involved. The instance
 * unregisters after the first live-data reply, so each further reading needs a newly registered
 * callback.
 */
package com.dalravel.fitness.idoo.callbacks;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonObject;
import com.vallelia.ble.BLEManager;
import com.vallelia.ble.callback.GetDeviceInfoCallBack;
import com.vallelia.ble.protocol.model.ActivityDataCount;
import com.vallelia.ble.protocol.model.BasicInfo;
import com.vallelia.ble.protocol.model.BatteryInfo;
import com.vallelia.ble.protocol.model.CanDownLangInfo;
import com.vallelia.ble.protocol.model.DeviceSummarySoftVersionInfo;
import com.vallelia.ble.protocol.model.FlashBinInfo;
import com.vallelia.ble.protocol.model.HIDInfo;
import com.vallelia.ble.protocol.model.LiveData;
import com.vallelia.ble.protocol.model.NoticeSwitchInfo;
import com.vallelia.ble.protocol.model.SNInfo;
import com.vallelia.ble.protocol.model.SupportFunctionInfo;
import com.vallelia.ble.protocol.model.SystemTime;
import com.dalravel.fitness.general.Utils;

import java.util.Date;

import trikita.log.Log;

public class GetLiveDataCallback implements GetDeviceInfoCallBack.ICallBack {
  private ReactContext _reactContext;

  public GetLiveDataCallback(ReactContext reactContext) {
    _reactContext = reactContext;
  }

  @Override
  public void onGetLiveData(LiveData data) {
    Log.d("GetLiveData", "got live data");
    // Read once into a local, so the branch test and the emitted value use the same number.
    int heartRate = data.heartRate;

    JsonObject pedometerSampleJson = new JsonObject();
    JsonObject pedometerData = new JsonObject();

    // Milliseconds since the epoch on the phone's clock, not a time reported by the device.
    long timestamp = new Date().getTime();
    // These fields are nested under "data", giving {timestamp, type: 1, data: {numberOfSteps,
    // calories, distance, activityDuration}}.
    pedometerData.addProperty("numberOfSteps", data.totalStep);
    pedometerData.addProperty("calories", data.totalCalories);
    pedometerData.addProperty("distance", data.totalDistances);
    pedometerData.addProperty("activityDuration", data.totalActiveTime);
    pedometerSampleJson.addProperty("timestamp", timestamp);
    // Type 1 marks this pedometer sample; the heart-rate sample below uses type 3.
    pedometerSampleJson.addProperty("type", 1);
    pedometerSampleJson.add("data", pedometerData);

    // Emitted unconditionally, before the heart-rate check, so a zero heart rate never suppresses
    // step data.
    _reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit("pedometerReading", Utils.convertJsonToMap(pedometerSampleJson));

    // Only send heart rate if we have a valid value
    if (heartRate > 0) {
      JsonObject heartRateSampleJson = new JsonObject();
      // Takes a fresh timestamp instead of reusing timestamp, so the two samples from one reply
      // can differ by a few milliseconds.
      heartRateSampleJson.addProperty("timestamp", new Date().getTime());
      heartRateSampleJson.addProperty("type", 3);
      heartRateSampleJson.addProperty("heartRate", heartRate);

      _reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("heartRateReading", Utils.convertJsonToMap(heartRateSampleJson));
    } else {
      // Both parts of the message read the same field, so a rate of 0 logs "heartRate <= 0: 0"
      // followed by the same 0.
      Utils.logToJS(
          _reactContext,
          "onLiveData heartRate <= 0: "
              + heartRate
              + ", realTimeHealthData.getHeartRate()(): "
              + data.heartRate);
    }

    // Runs on both branches, after whichever sample was emitted.
    BLEManager.unregisterGetDeviceInfoCallBack(this); // Unregister as soon as possible
  }

  @Override
  public void onGetFunctionTable(SupportFunctionInfo info) {}

  @Override
  public void onGetTime(SystemTime time) {}

  @Override
  public void onGetActivityCount(ActivityDataCount count) {}

  @Override
  public void onGetMacAddress(String macAddress) {}

  @Override
  public void onGetHIDInfo(HIDInfo info) {}

  @Override
  public void onGetSNInfo(SNInfo info) {}

  @Override
  public void onGetBasicInfo(BasicInfo info) {}

  @Override
  public void onGetBatteryInfo(BatteryInfo info) {}

  @Override
  public void onGetNoticeCenterSwitchStatus(NoticeSwitchInfo info) {}

  @Override
  public void onGetFlashBinInfo(FlashBinInfo info) {}

  @Override
  public void onGetCanDownloadLangInfo(CanDownLangInfo info) {}

  @Override
  public void onGetDeviceSummarySoftVersionInfo(DeviceSummarySoftVersionInfo info) {}
}

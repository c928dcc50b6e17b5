/*
 * Uses the first live-data reply to hand JavaScript the running step, calorie and distance totals
 * as an "activityPrepared" event. It then resolves the caller's promise with just true: the
 * promise only signals that the event was sent, and the values travel in the event. Register this
 * before live data is requested. It ignores every other device-info reply and unregisters after
 * the first live-data reply.
 */
package com.dalravel.fitness.idoo.callbacks;

import com.facebook.react.bridge.Promise;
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

import trikita.log.Log;

public class GetInitialActivityValuesCallback implements GetDeviceInfoCallBack.ICallBack {

  /**
   * Resolved with true only after the emit. It is never rejected here, so it stays pending if no
   * live data arrives or the emit throws.
   */
  private Promise _promise;
  private ReactContext _reactContext;

  public GetInitialActivityValuesCallback(ReactContext reactContext, Promise promise) {
    _reactContext = reactContext;
    _promise = promise;
  }

  @Override
  public void onGetLiveData(LiveData data) {
    Log.d("GetInitialActivityValues", "got live data");
    JsonObject activityValuesJson = new JsonObject();
    // Totals are copied as LiveData reports them, with no unit conversion.
    activityValuesJson.addProperty("steps", data.totalStep);
    activityValuesJson.addProperty("calories", data.totalCalories);
    activityValuesJson.addProperty("distance", data.totalDistances);

    // The emit precedes the resolve, so the event has already been handed to the bridge when the
    // caller's await continues.
    _reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit("activityPrepared", Utils.convertJsonToMap(activityValuesJson));

    _promise.resolve(true);
    // Runs last, so an exception in the steps above leaves this instance registered and the
    // promise unsettled.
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

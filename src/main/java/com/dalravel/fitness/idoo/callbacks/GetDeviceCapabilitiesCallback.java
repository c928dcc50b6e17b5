/*
 * Resolves a React Native promise with the device's function table serialized by Gson. The whole
 * SupportFunctionInfo becomes one JSON string stored under "capabilities", so JS receives
 * {capabilities: "<json text>"} and must parse the inner string itself. An exception during
 * serialization or conversion rejects the promise instead. The instance unregisters after the
 * first function-table reply and ignores all other device-info replies.
 */
package com.dalravel.fitness.idoo.callbacks;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.google.gson.Gson;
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

public class GetDeviceCapabilitiesCallback implements GetDeviceInfoCallBack.ICallBack {

  /**
   * Settled only in onGetFunctionTable, by either resolve or reject; if no function-table reply
   * arrives, it stays pending.
   */
  private Promise _promise;
  private ReactContext _reactContext;

  public GetDeviceCapabilitiesCallback(ReactContext reactContext, Promise promise) {
    _reactContext = reactContext;
    _promise = promise;
  }

  @Override
  public void onGetFunctionTable(SupportFunctionInfo info) {
    Log.d("GetDeviceCapabilities", "got function table");

    try {
      Gson gson = new Gson();
      JsonObject capabilitiesJson = new JsonObject();
      // addProperty with a String stores the serialized text, not a nested object.
      capabilitiesJson.addProperty("capabilities", gson.toJson(info));
      _promise.resolve(Utils.convertJsonToMap(capabilitiesJson));
    } catch (Exception e) {
      Log.d("getDeviceCapabilities", "Error: " + e);
      _promise.reject("getDeviceCapabilities", "Error: " + e);
    }

    // Outside the try, so it runs whether the promise was resolved or rejected.
    BLEManager.unregisterGetDeviceInfoCallBack(this); // Unregister as soon as possible
  }

  @Override
  public void onGetTime(SystemTime time) {}

  @Override
  public void onGetActivityCount(ActivityDataCount count) {}

  @Override
  public void onGetMacAddress(String macAddress) {}

  @Override
  public void onGetLiveData(LiveData data) {}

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

/*
 * Turns the device's basic-info reply into an "activeDevice" event for the JavaScript side. The
 * constructor stores the React context used to emit and the bound device, whose address and name
 * fill the id and name fields; the reply adds battery level and firmware version. Only
 * onGetBasicInfo acts, and every other device-info reply is ignored. The instance must be
 * registered with BLEManager before basic info arrives, and it unregisters itself after the first
 * basic-info reply it handles.
 */
package com.dalravel.fitness.idoo.callbacks;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonObject;
import com.vallelia.ble.BLEManager;
import com.vallelia.ble.bluetooth.device.BLEDevice;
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

public class GetBasicInfoCallback implements GetDeviceInfoCallBack.ICallBack {

  /**
   * Supplies the id and name, so the event names the device passed to the constructor rather than
   * anything read from the reply.
   */
  private BLEDevice _boundDevice;
  private ReactContext _reactContext;

  public GetBasicInfoCallback(ReactContext reactContext, BLEDevice boundDevice) {
    _reactContext = reactContext;
    _boundDevice = boundDevice;
  }

  @Override
  public void onGetBasicInfo(BasicInfo info) {
    JsonObject deviceInfoJson = new JsonObject();
    deviceInfoJson.addProperty("id", _boundDevice.mDeviceAddress);
    deviceInfoJson.addProperty("name", _boundDevice.mDeviceName);
    deviceInfoJson.addProperty("batteryLevel", info.energe);
    deviceInfoJson.addProperty("version", info.firmwareVersion);
    // A fixed 1 for every event from this class, not read from the reply.
    deviceInfoJson.addProperty("type", 1);
    // Utils.convertJsonToMap turns the Gson object into a bridge map; no promise is involved, so
    // JS sees the result only by listening for "activeDevice".
    _reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit("activeDevice", Utils.convertJsonToMap(deviceInfoJson));
    // This runs after the emit, so an exception while building or emitting the event leaves this
    // instance registered.
    BLEManager.unregisterGetDeviceInfoCallBack(this); // Unregister as soon as possible
  }

  /**
   * Empty handlers only satisfy the interface: replies of these kinds have no effect and do not
   * unregister this instance.
   */
  @Override
  public void onGetFunctionTable(SupportFunctionInfo info) {}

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

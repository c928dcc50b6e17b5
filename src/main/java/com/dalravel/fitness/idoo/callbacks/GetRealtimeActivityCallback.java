/*
 * Resolves a promise with the calorie figure from the first in-progress exchange-data reply. Only
 * onReplyExchangeDateIng acts. Start, pause, resume and stop replies and the device notices are
 * ignored and leave the instance registered. The promise is never rejected here, so it stays
 * pending until an in-progress reply arrives, and it resolves with a map of the form {calories}.
 */
package com.dalravel.fitness.idoo.callbacks;

import com.facebook.react.bridge.Promise;
import com.google.gson.JsonObject;
import com.vallelia.ble.BLEManager;
import com.vallelia.ble.callback.AppExchangeDataCallBack;
import com.vallelia.ble.protocol.model.AppExchangeDataIngDeviceReplyData;
import com.vallelia.ble.protocol.model.AppExchangeDataPauseDeviceReplyData;
import com.vallelia.ble.protocol.model.AppExchangeDataResumeDeviceReplyData;
import com.vallelia.ble.protocol.model.AppExchangeDataStartDeviceReplyData;
import com.vallelia.ble.protocol.model.AppExchangeDataStopDeviceReplyData;
import com.vallelia.ble.protocol.model.DeviceNoticeAppExchangeDataPausePara;
import com.vallelia.ble.protocol.model.DeviceNoticeAppExchangeDataResumePara;
import com.vallelia.ble.protocol.model.DeviceNoticeAppExchangeDataStopPara;
import com.dalravel.fitness.general.Utils;

import trikita.log.Log;

public class GetRealtimeActivityCallback implements AppExchangeDataCallBack.ICallBack {
  private Promise _promise;

  public GetRealtimeActivityCallback(Promise promise) {
    _promise = promise;
  }

  @Override
  public void onReplyExchangeDataStart(AppExchangeDataStartDeviceReplyData data) {}

  @Override
  public void onReplyExchangeDateIng(AppExchangeDataIngDeviceReplyData data) {
    Log.d("GetRealtimeActivity", "onReplyExchangeDateIng");
    // Unregistering comes before building the result, so no later reply reaches this instance even
    // if the conversion below throws.
    BLEManager.unregisterAppExchangeDataCallBack(this);

    JsonObject realtimeActivityDataJson = new JsonObject();
    // Only calories is taken from the reply; its other fields are dropped.
    realtimeActivityDataJson.addProperty("calories", data.calories);
    _promise.resolve(Utils.convertJsonToMap(realtimeActivityDataJson));
  }

  @Override
  public void onReplyExchangeDatePause(AppExchangeDataPauseDeviceReplyData data) {}

  @Override
  public void onReplyExchangeDateResume(AppExchangeDataResumeDeviceReplyData data) {}

  @Override
  public void onReplyExchangeDateStop(AppExchangeDataStopDeviceReplyData data) {}

  @Override
  public void onDeviceNoticeAppPause(DeviceNoticeAppExchangeDataPausePara para) {}

  @Override
  public void onDeviceNoticeAppResume(DeviceNoticeAppExchangeDataResumePara para) {}

  @Override
  public void onDeviceNoticeAppStop(DeviceNoticeAppExchangeDataStopPara para) {}
}

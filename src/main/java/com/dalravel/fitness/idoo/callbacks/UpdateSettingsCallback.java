/*
 * Settles a promise with a setting write's outcome: true on success, or rejection with
 * "command_error" on failure. The setting type and result are ignored, so any setting reply
 * settles it, and it unregisters afterwards.
 */
package com.dalravel.fitness.idoo.callbacks;

import com.facebook.react.bridge.Promise;
import com.vallelia.ble.BLEManager;
import com.vallelia.ble.callback.SettingCallBack;

import trikita.log.Log;

public class UpdateSettingsCallback implements SettingCallBack.ICallBack {

  private Promise _promise;

  public UpdateSettingsCallback(Promise promise) {
    _promise = promise;
  }

  @Override
  public void onSuccess(SettingCallBack.SettingType settingType, Object result) {
    Log.d("UpdateSettings", "successfully updated settings");
    _promise.resolve(true);
    // Unregistering after the promise settles keeps a later setting reply from resolving an
    // already-settled promise.
    BLEManager.unregisterSettingCallBack(this);
  }

  @Override
  public void onFailed(SettingCallBack.SettingType settingType) {
    Log.d("UpdateSettings", "failed to update settings");
    _promise.reject("command_error", "UpdateSettingsCallback - Failed to update settings");
    BLEManager.unregisterSettingCallBack(this);
  }
}

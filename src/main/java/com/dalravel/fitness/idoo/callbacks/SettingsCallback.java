/*
 * Logs each setting change's outcome using the setting's enum name. It holds no promise and never
 * unregisters, so one instance can keep reporting on many setting changes.
 */
package com.dalravel.fitness.idoo.callbacks;

import com.vallelia.ble.callback.SettingCallBack;

import trikita.log.Log;

public class SettingsCallback implements SettingCallBack.ICallBack {
  @Override
  public void onSuccess(SettingCallBack.SettingType settingType, Object result) {
    Log.d("Settings", settingType.name() + " setting updated");
  }

  @Override
  public void onFailed(SettingCallBack.SettingType settingType) {
    Log.d("Settings", "updating " + settingType.name() + " setting failed");
  }
}

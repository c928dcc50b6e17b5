/*
 * Maps a reboot command's outcome onto a promise: success resolves with true, failure rejects with
 * code "command_error". It unregisters on both outcomes, so each instance settles one reboot.
 */
package com.dalravel.fitness.idoo.callbacks;

import com.facebook.react.bridge.Promise;
import com.vallelia.ble.BLEManager;

import trikita.log.Log;

/**
 * Fully qualified because this class has the same simple name as the interface it implements.
 */
public class RebootCallback implements com.vallelia.ble.callback.RebootCallback.ICallBack {

  private Promise _promise;

  public RebootCallback(Promise promise) {
    _promise = promise;
  }

  @Override
  public void onSuccess() {
    Log.d("Reboot", "successfully rebooted device");
    _promise.resolve(true);
    BLEManager.unregisterRebootCallBack(this);
  }

  @Override
  public void onFailed() {
    Log.d("Reboot", "failed to reboot device");
    _promise.reject("command_error", "Failed to reboot");
    BLEManager.unregisterRebootCallBack(this);
  }
}

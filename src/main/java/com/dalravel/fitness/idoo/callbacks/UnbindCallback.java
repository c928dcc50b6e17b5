/*
 * Logs whether unbinding succeeded and unregisters on either outcome, so each instance reports a
 * single attempt; no result reaches JavaScript.
 */
package com.dalravel.fitness.idoo.callbacks;

import com.vallelia.ble.BLEManager;
import com.vallelia.ble.callback.UnbindCallBack;

import trikita.log.Log;

public class UnbindCallback implements UnbindCallBack.ICallBack {

  @Override
  public void onSuccess() {
    Log.d("Unbind", "successfully unbound");
    BLEManager.unregisterUnbindCallBack(this);
  }

  @Override
  public void onFailed() {
    Log.d("Unbind", "unbinding failed");
    BLEManager.unregisterUnbindCallBack(this);
  }
}

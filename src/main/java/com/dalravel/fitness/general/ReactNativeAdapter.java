/*
 * Wraps a React Native context so native code can emit named events with a payload to JavaScript
 * listeners through the device event emitter, and returns that context on request.
 */
package com.dalravel.fitness.general;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactNativeAdapter {

  private final ReactContext reactContext;

  public ReactNativeAdapter(ReactContext reactContext) {
    this.reactContext = reactContext;
  }

  public void emitJSEvent(String eventName, Object params) {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, params);
  }

  public ReactContext getReactContext() {
    return this.reactContext;
  }
}

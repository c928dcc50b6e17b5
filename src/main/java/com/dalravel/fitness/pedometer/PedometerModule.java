/*
 * Counts steps for React Native by reading the device step counter through a bound
 * PedometerService, and emits pedometerDataDidUpdate events with the steps taken since updates
 * began. The calls must follow an order. startPedometerService binds the service, and the
 * connection callback fills boundPedometerService asynchronously; queryPedometerFeatures then
 * looks up the step counter sensor and sets isSupported. Only after that does
 * startPedometerUpdatesFromDate register this module as the sensor listener, and
 * stopPedometerUpdates and stopPedometerService later remove the listener and the binding.
 */
package com.dalravel.fitness.pedometer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Date;

import trikita.log.Log;

public class PedometerModule extends ReactContextBaseJavaModule implements SensorEventListener {
  private boolean isSupported;
  /**
   * The step counter reports a running total, so the first reading after a start is kept as a
   * baseline and later readings are reported relative to it.
   */
  private boolean isInitialStepsCountSet = false;
  private float initialStepsCount = 0;
  private Date initialDate = null;
  private PedometerService boundPedometerService;
  private float stepsCount = 0;
  private Sensor countSensor;
  private ReactContext _reactContext;
  /**
   * Set as soon as bindService returns and before the connection callback runs, so it can be true
   * while boundPedometerService is still null.
   */
  private boolean isPedometerServiceBound;
  private ServiceConnection pedometerServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      Log.d("Service connected");
      PedometerService.ServiceBinder mLocalBinder = (PedometerService.ServiceBinder) iBinder;
      boundPedometerService = mLocalBinder.getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      Log.d("Service disconnected");
      // Clearing the reference makes later query and start calls reject until the service connects
      // again.
      boundPedometerService = null;
    }
  };

  public PedometerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    isSupported = false;

    _reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "Pedometer";
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int i) {

  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    stepsCount = event.values[0];
    if (!isInitialStepsCountSet) {
      initialStepsCount = stepsCount;
      isInitialStepsCountSet = true;
    }

    WritableMap resultMap = Arguments.createMap();
    // initialDate is set by startPedometerUpdatesFromDate before the listener is registered, so it
    // is present whenever events arrive.
    resultMap.putString("start", initialDate.toString());
    resultMap.putString("end", new Date().toString());
    // Worked example: a first reading of 1500 sets the baseline and emits 0 steps, and a later
    // reading of 1512 emits 12. The float difference is truncated to an int.
    int steps = (int) (stepsCount - initialStepsCount);
    resultMap.putInt("numberOfSteps", steps);
    _reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("pedometerDataDidUpdate", resultMap);
  }

  @ReactMethod
  public void queryPedometerFeatures(final Promise promise) {
    try {
      // Rejects if called before the connection callback has run, for example right after
      // startPedometerService resolves.
      if (boundPedometerService != null) {
        SensorManager mSensorManager = boundPedometerService.getSensorManager();
        countSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // A null sensor means the device has no step counter; countSensor is also the sensor that
        // the later registration uses.
        isSupported = countSensor != null;
        Log.d("isSupported: " + (isSupported ? "true" : "false"));

        WritableMap resultMap = Arguments.createMap();
        resultMap.putBoolean("isStepCountingAvailable", isSupported);
        resultMap.putBoolean("isPaceAvailable", false);
        resultMap.putBoolean("isDistanceAvailable", false);
        resultMap.putBoolean("isFloorCountingAvailable", false);
        resultMap.putBoolean("isCadenceAvailable", false);
        promise.resolve(resultMap);
      } else {
        promise.reject("pedometer queryPedometerFeatures error", "PedometerService not running");
      }
    } catch (Exception e) {
      e.printStackTrace();
      promise.reject("pedometer queryPedometerFeatures error", e.getLocalizedMessage());
    }
  }

  @ReactMethod
  public void startPedometerUpdatesFromDate(String timestamp, Promise promise) {
    try {
      // Needs an earlier successful queryPedometerFeatures, which sets isSupported and
      // countSensor; without it this call rejects.
      if (isSupported && boundPedometerService != null) {
        initialDate = new Date();
        // Resets the baseline so that a new session counts from zero and the next sensor event
        // becomes the new initial reading.
        initialStepsCount = 0;
        isInitialStepsCountSet = false;
        stepsCount = 0;

        SensorManager mSensorManager = boundPedometerService.getSensorManager();

        mSensorManager.registerListener(this, countSensor, SensorManager.SENSOR_DELAY_UI);
        promise.resolve(true);
      } else {
        promise.reject("pedometer startPedometerUpdatesFromDate error", "PedometerService not running");
      }
    } catch (Exception e) {
      e.printStackTrace();
      promise.reject("pedometer startPedometerUpdatesFromDate error", e.getLocalizedMessage());
    }
  }

  @ReactMethod
  public void stopPedometerUpdates(Promise promise) {
    try {
      if (isSupported && boundPedometerService != null) {
        boundPedometerService.getSensorManager().unregisterListener(this);
      }
      promise.resolve(true);
    } catch (Exception e) {
      e.printStackTrace();
      promise.reject("pedometer stopPedometerUpdates error", e.getLocalizedMessage());
    }
  }

  @ReactMethod
  public void startPedometerService(Promise promise) {
    try {
      Intent pedometerServiceIntent = new Intent(_reactContext, PedometerService.class);
      _reactContext.bindService(pedometerServiceIntent, pedometerServiceConnection, Context.BIND_AUTO_CREATE);
      isPedometerServiceBound = true;
      promise.resolve(true);

    } catch (Exception e) {
      e.printStackTrace();
      promise.reject("pedometer bindPedometerService error", e.getLocalizedMessage());
    }
  }

  @ReactMethod
  public void stopPedometerService(Promise promise) {
    try {
      // The flag keeps a second call from unbinding again, which the platform rejects with an
      // exception. The listener is removed first, while the service's sensor manager can still be
      // reached.
      if (isPedometerServiceBound) {
        if (boundPedometerService != null) {
          boundPedometerService.getSensorManager().unregisterListener(this);
        }
        _reactContext.unbindService(pedometerServiceConnection);
        isPedometerServiceBound = false;
      }
      promise.resolve(true);
    } catch (Exception e) {
      e.printStackTrace();
      promise.reject("pedometer unbindPedometerService error", e.getLocalizedMessage());
    }
  }
}

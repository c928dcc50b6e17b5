package com.dalravel.fitness.pedometer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service that PedometerModule binds to; it hands out the SensorManager the module reads the
 * step counter from.
 */
public class PedometerService extends Service {
  private final IBinder binder = new ServiceBinder();

  public class ServiceBinder extends Binder {
    public PedometerService getService() {
      return PedometerService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  public SensorManager getSensorManager() {
    return (SensorManager) getSystemService(Context.SENSOR_SERVICE);
  }
}

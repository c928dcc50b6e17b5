/*
 * Accepts only the argument "step-counter" and adds a step-counter sensor to Robolectric's sensor
 * manager, so that getDefaultSensor can then find one.
 */
package com.dalravel.fitness.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.shadows.ShadowSensor;

/** "sensor step-counter": the phone has a step counter (a phone without one has none). */
public class SensorCommand implements Command {
    @Override
    public void run(String rest, Bridge bridge) throws Exception {
        // Any other argument, such as "accelerometer", fails with the expected usage as the
        // message.
        if (!"step-counter".equals(rest.trim())) {
            throw new IllegalArgumentException("sensor step-counter");
        }
        SensorManager sensorManager = (SensorManager) bridge.context().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
    }
}

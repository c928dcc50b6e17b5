/*
 * Sends one step-counter event to the listeners registered on the sensor manager for each
 * whitespace-separated total, in the order given. Each event carries that value and the current
 * elapsed-realtime timestamp.
 */
package com.dalravel.fitness.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import org.robolectric.shadows.SensorEventBuilder;

/** "steps <total>...": the step counter reports these running totals since the phone booted, one reading each. */
public class StepsCommand implements Command {
    @Override
    public void run(String rest, Bridge bridge) throws Exception {
        SensorManager sensorManager = (SensorManager) bridge.context().getSystemService(Context.SENSOR_SERVICE);
        // This finds the sensor the sensor command added; without that step the phone has no step
        // counter to look up.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // "steps 100 250" sends two readings, 100 and then 250. A token that is not a number makes
        // parseFloat throw.
        for (String total : rest.trim().split("\\s+")) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor)
                    .setValues(new float[]{Float.parseFloat(total)})
                    .setTimestamp(SystemClock.elapsedRealtimeNanos())
                    .build(), sensor);
        }
    }
}

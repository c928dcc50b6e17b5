package com.dalravel.fitness.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

/** "bluetooth on|off": the user turns the phone's Bluetooth on or off (Robolectric's phone starts with it off). */
public class BluetoothCommand implements Command {
    @Override
    public void run(String rest, Bridge bridge) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled("on".equals(rest.trim()));
    }
}

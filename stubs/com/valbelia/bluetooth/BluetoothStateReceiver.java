// Stands in for the KCT SDK's receiver of the phone's Bluetooth switch: when Bluetooth goes off, the link is lost.
package com.valbelia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BluetoothStateReceiver extends BroadcastReceiver {
    private final BtHelper btHelper;

    public BluetoothStateReceiver(Context context, BtHelper btHelper) {
        this.btHelper = btHelper;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_OFF && btHelper.getState() == 3) {
            btHelper.setState(-100, 4);
        }
    }
}

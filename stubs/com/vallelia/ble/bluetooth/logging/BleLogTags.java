// Stand-in for the Idoo watch SDK's log tag constants.
package com.vallelia.ble.bluetooth.logging;

public class BleLogTags {
    public static final String TAG = "IDO_BLE";
}

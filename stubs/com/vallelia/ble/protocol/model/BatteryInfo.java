// Stand-in for the Idoo watch SDK's battery model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class BatteryInfo {
    public int level;
}

// Stand-in for the Idoo watch SDK's connection parameter reply (vendor SDK, not served).
package com.vallelia.ble.gps.model;

public class ConnParamReply {
    public static final int MODE_FAST = 1;
    public static final int MODE_SLOW = 2;

    /** The connection speed the watch now uses. */
    public int currMode;
}

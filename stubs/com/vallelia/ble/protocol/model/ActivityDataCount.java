// Stand-in for the Idoo watch SDK's activity count model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class ActivityDataCount {
    public int count;
}

// Stand-in for the Idoo watch SDK's dial plate model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class DialPlate {
    public int dial_id;
}

// Stand-in for the Idoo watch SDK's GPS control reply (vendor SDK, not served).
package com.vallelia.ble.gps.model;

public class ControlGpsReply {
    public int status;
}

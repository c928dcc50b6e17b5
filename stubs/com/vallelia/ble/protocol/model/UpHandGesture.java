// Stand-in for the Idoo watch SDK's raise-to-wake model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class UpHandGesture {
    public int showSecond;
    public int onOff;
}

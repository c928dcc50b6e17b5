// Stand-in for the Idoo watch SDK's basic device information model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class BasicInfo {
    public int energe;
    public int firmwareVersion;
}

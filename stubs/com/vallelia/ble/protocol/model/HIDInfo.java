// Stand-in for the Idoo watch SDK's HID model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class HIDInfo {
    public int mode;
}

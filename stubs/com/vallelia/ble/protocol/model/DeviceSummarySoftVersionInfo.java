// Stand-in for the Idoo watch SDK's software version model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class DeviceSummarySoftVersionInfo {
    public String version;
}

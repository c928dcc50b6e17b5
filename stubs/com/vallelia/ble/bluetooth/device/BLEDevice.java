// Stand-in for the Idoo watch SDK's scanned device (vendor SDK, not served).
package com.vallelia.ble.bluetooth.device;

import java.util.Objects;

public class BLEDevice {
    public String mDeviceAddress;
    public String mDeviceName;

    @Override
    public boolean equals(Object o) {
        return o instanceof BLEDevice && Objects.equals(mDeviceAddress, ((BLEDevice) o).mDeviceAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mDeviceAddress);
    }
}

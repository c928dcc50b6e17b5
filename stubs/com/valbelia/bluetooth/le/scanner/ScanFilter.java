// Stands in for the KCT SDK's bundled BLE scan filter: it keeps devices whose advertised manufacturer data starts with
// the given bytes.
package com.valbelia.bluetooth.le.scanner;

public class ScanFilter {
    private final int manufacturerId;
    private final byte[] manufacturerData;

    public ScanFilter(int manufacturerId, byte[] manufacturerData) {
        this.manufacturerId = manufacturerId;
        this.manufacturerData = manufacturerData;
    }

    public boolean matches(ScanResult result) {
        byte[] data = result.getScanRecord().getManufacturerSpecificData(manufacturerId);
        if (data == null || data.length < manufacturerData.length) {
            return false;
        }
        for (int i = 0; i < manufacturerData.length; i++) {
            if (data[i] != manufacturerData[i]) {
                return false;
            }
        }
        return true;
    }
}

// Stands in for the KCT SDK's bundled BLE scanner settings (the shape of Nordic's scanner-compat).
package com.valbelia.bluetooth.le.scanner;

public class ScanSettings {
    private final int scanMode;
    private final boolean legacy;

    private ScanSettings(int scanMode, boolean legacy) {
        this.scanMode = scanMode;
        this.legacy = legacy;
    }

    public int getScanMode() {
        return scanMode;
    }

    public static class Builder {
        private int scanMode;
        private boolean legacy = true;

        public Builder setScanMode(int scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public Builder setLegacy(boolean legacy) {
            this.legacy = legacy;
            return this;
        }

        public ScanSettings build() {
            return new ScanSettings(scanMode, legacy);
        }
    }
}

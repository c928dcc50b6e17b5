// Stand-in for the SMA watch BLE library's scan filter: scan length, weakest signal and accepted names.
package com.bestmafen.easeblelib.scanner;

import java.util.ArrayList;
import java.util.List;

public class ScanOption {
    long mScanPeriod = 10 * 1000;
    int mMinRssi = Integer.MIN_VALUE;
    List<String> mNames = new ArrayList<>();

    public ScanOption scanPeriod(long scanPeriod) {
        mScanPeriod = scanPeriod;
        return this;
    }

    public ScanOption minRssi(int minRssi) {
        mMinRssi = minRssi;
        return this;
    }

    public ScanOption specifyNames(List<String> names) {
        mNames = names;
        return this;
    }

    /** An empty name list accepts every name. */
    boolean accepts(String name, int rssi) {
        return rssi >= mMinRssi && (mNames.isEmpty() || mNames.contains(name));
    }
}

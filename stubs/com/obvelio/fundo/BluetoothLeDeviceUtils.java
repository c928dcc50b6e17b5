// Stands in for the FunDo SDK's scan helpers: which advertisements are KCT devices, and of which type.
package com.obvelio.fundo;

import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.le.scanner.BluetoothLeScannerCompat;
import com.valbelia.bluetooth.le.scanner.ScanFilter;
import com.valbelia.bluetooth.le.scanner.ScanResult;

import java.util.ArrayList;
import java.util.List;

public class BluetoothLeDeviceUtils {
    /** The KCT device advertised in result (manufacturer data 'K', 'C', type), if bit `type` of the mask allows it; else null. */
    public static BluetoothLeDevice convBluetoothLeDeviceFrom(ScanResult result, long deviceTypeMask) {
        byte[] data = result.getScanRecord().getManufacturerSpecificData(BluetoothLeScannerCompat.KCT_MANUFACTURER_ID);
        if (data == null || data.length < 3 || data[0] != 'K' || data[1] != 'C') {
            return null;
        }
        int type = data[2] & 0xFF;
        if (type > 15 || (deviceTypeMask & (1L << type)) == 0) {
            return null;
        }
        return new BluetoothLeDevice(result.getDevice(), type, result.getScanRecord().getDeviceName(), result.getRssi());
    }

    /** One scan filter per device type of the mask (bits 0-15). */
    public static List<ScanFilter> scanFilters(long deviceTypeMask) {
        List<ScanFilter> filters = new ArrayList<>();
        for (int type = 0; type < 16; type++) {
            if ((deviceTypeMask & (1L << type)) != 0) {
                filters.add(new ScanFilter(BluetoothLeScannerCompat.KCT_MANUFACTURER_ID, new byte[]{'K', 'C', (byte) type}));
            }
        }
        return filters;
    }
}

// Stands in for the KCT SDK's Nordic DFU service subclass (Nordic's DfuBaseService does the update).
package com.valbelia.bluetooth;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class KCTDFUService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return null;
    }
}

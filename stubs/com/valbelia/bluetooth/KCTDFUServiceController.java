// Stands in for the KCT SDK's handle on a running firmware update, over Nordic's DfuServiceController.
package com.valbelia.bluetooth;

import no.nordicsemi.android.dfu.DfuServiceController;

public class KCTDFUServiceController {
    private final DfuServiceController controller;

    public KCTDFUServiceController(DfuServiceController controller) {
        this.controller = controller;
    }
}

// Stands in for the KCT SDK's handle on a running firmware update: it hands pause/resume/abort to Nordic's controller.
package com.valbelia.bluetooth;

import no.nordicsemi.android.dfu.DfuServiceController;

public class KCTDFUServiceController {
    private final DfuServiceController controller;

    public KCTDFUServiceController(DfuServiceController controller) {
        this.controller = controller;
    }

    public void pause() {
        controller.pause();
    }

    public void resume() {
        controller.resume();
    }

    public void abort() {
        controller.abort();
    }
}

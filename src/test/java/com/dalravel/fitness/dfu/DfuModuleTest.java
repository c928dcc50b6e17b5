/*
 * Checks that DfuModule turns the DFU library's local progress broadcasts into bridge events. The
 * test starts a Bridge and builds the module on its context. It then broadcasts a disconnecting
 * step followed by a completed step, and expects two log events followed by exactly one success
 * event.
 */
package com.dalravel.fitness.dfu;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalravel.fitness.example.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class DfuModuleTest {
    private static final String MAC = "D4:36:39:A1:5C:01";

    /** A progress step that DfuService broadcasts, as Nordic's library does. */
    private static void progress(Bridge b, int progress) {
        // Sends through the LocalBroadcastManager of the bridge's context, so the module must
        // listen on that same local manager; the MAC travels in EXTRA_DEVICE_ADDRESS and reappears
        // in the logged text.
        LocalBroadcastManager.getInstance(b.context()).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC).putExtra(DfuBaseService.EXTRA_DATA, progress));
    }

    @Test
    public void aCompletedUpdateReportsSuccessAlone() {
        Bridge b = Bridge.start();
        new DfuModule(b.context());
        b.call("wait 0");
        // A successful update ends with the watch disconnecting, then completion.
        progress(b, DfuBaseService.PROGRESS_DISCONNECTING);
        progress(b, DfuBaseService.PROGRESS_COMPLETED);
        // Because the whole list must match, the disconnecting step may produce only its log line,
        // and onFirmwareUpgradeSuccess must come once, after the completion log.
        assertEquals(List.of("event log \"onDeviceDisconnecting: " + MAC + "\"", "event log \"onDfuCompleted: " + MAC + "\"",
                "event onFirmwareUpgradeSuccess null"), b.call("wait 300"));
    }
}

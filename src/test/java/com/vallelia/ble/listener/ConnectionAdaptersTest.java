/*
 * Drives connection through a simulated watch file that lists four devices, the last connected
 * address and a bound flag. It checks both the Bridge output and the messages logged under
 * BleConnectionManager's tag. autoConnect scans, stops scanning and connects to the last connected
 * address. One BleConnectionManager per address then covers the DFU-flagged, failing and unlisted
 * cases. Logs build up through the whole test, so the final check lists every message in order.
 */
package com.vallelia.ble.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalravel.fitness.example.Bridge;
import com.vallelia.ble.BLEManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import simulated.SimulatedWatch;

@RunWith(RobolectricTestRunner.class)
public class ConnectionAdaptersTest {
    /**
     * C is flagged dfu and D is flagged fail; B is the last connected device and is the one
     * autoConnect should pick.
     */
    private static final String WATCH = "{\"devices\":["
            + "{\"name\":\"A\",\"address\":\"AA:00:00:00:00:01\"},"
            + "{\"name\":\"B\",\"address\":\"BB:00:00:00:00:02\"},"
            + "{\"name\":\"C\",\"address\":\"CC:00:00:00:00:03\",\"dfu\":true},"
            + "{\"name\":\"D\",\"address\":\"DD:00:00:00:00:04\",\"fail\":true}],"
            + "\"lastConnected\":\"BB:00:00:00:00:02\",\"bound\":true}";

    @After
    public void forgetWatchFile() {
        System.clearProperty("watch.file");
        SimulatedWatch.reset();
    }

    private static List<String> logs() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BleConnectionManager.LOG_TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void scanFindsTheTargetConnectsAndRunsTheStateMachine() throws Exception {
        File file = File.createTempFile("idoo", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), WATCH.getBytes(StandardCharsets.UTF_8));
        System.setProperty("watch.file", file.getPath());
        SimulatedWatch.reset();
        Bridge b = Bridge.start();

        BLEManager.autoConnect();
        b.call("wait 10");
        List<String> out = b.output();
        assertEquals(List.of("watch scan", "watch stopScan", "watch connect BB:00:00:00:00:02"),
                out.subList(out.size() - 3, out.size()));
        // A is listed first yet is never connected, so the choice follows lastConnected and not
        // list order.
        assertFalse(out.contains("watch connect AA:00:00:00:00:01"));
        assertEquals(List.of("find target device.", "connected to BB:00:00:00:00:02, init done."), logs());
        assertTrue(BLEManager.isConnected());

        // C is found but reported as being in DFU mode.
        new BleConnectionManager("CC:00:00:00:00:03").start();
        b.call("wait 10");
        // D is found, but the connection to it fails.
        new BleConnectionManager("DD:00:00:00:00:04").start();
        b.call("wait 10");
        // EE is not in the file, so the scan ends without a match.
        new BleConnectionManager("EE:00:00:00:00:05").start();
        // The scan command is printed as soon as start is called.
        assertEquals("watch scan", b.output().get(b.output().size() - 1));
        // Ending the scan prints nothing, although it logs that the scan finished.
        assertEquals(List.of(), b.call("wait 10"));
        assertEquals(List.of("find target device.", "connected to BB:00:00:00:00:02, init done.",
                "find target device.", "CC:00:00:00:00:03 is in DFU mode.",
                "find target device.", "connect DD:00:00:00:00:04 failed.",
                "scan finished.", "target device EE:00:00:00:00:05 not found."), logs());
    }
}

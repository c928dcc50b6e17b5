/*
 * Runs FileTransferManager on a four-byte AGPS file against the simulated Idoo watch, recording
 * listener events and how often the step controller acks or resets. countSteps swaps in a stub
 * controller so timeouts never fire on their own. The timeout test instead sets the manager's
 * state and calls TransferTimeoutHandler directly. The watch file set by IdooWatchFiles.connect is
 * cleared after each test, so every test starts from a fresh simulated watch.
 */
package com.vallelia.ble.file.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalravel.fitness.example.Bridge;
import com.vallelia.ble.BLEManager;
import com.vallelia.ble.IdooWatchFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import simulated.SimulatedWatch;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    private Bridge b;
    private final List<String> events = new ArrayList<>();
    /**
     * Counts onDataAck calls on the stub controller.
     */
    private int acks;
    /**
     * Counts reset calls made on the stub controller.
     */
    private int resets;
    private FileTransferManager manager;

    @Before
    public void setUp() throws Exception {
        b = Bridge.start();
        BLEManager.init();
        File agps = File.createTempFile("agps", ".dat");
        agps.deleteOnExit();
        Files.write(agps.toPath(), "AGPS".getBytes(StandardCharsets.UTF_8));
        manager = new FileTransferManager(agps.getPath(), new IFileTransferListener() {
            @Override public void onStart() { events.add("start"); }
            @Override public void onSuccess() { events.add("success"); }
            @Override public void onFailed(String message) { events.add("failed " + message); }
            @Override public void onProgress(int progress) { events.add("progress " + progress); }
        });
    }

    @After
    public void forgetWatchFile() {
        System.clearProperty("watch.file");
        SimulatedWatch.reset();
    }

    /** Counts what the transfer does with its step timer (whose timeouts then go nowhere). */
    private void countSteps() {
        manager.stepController = new TransferStepController() {
            // Still resets the manager's own step task, so that task keeps its usual behaviour.
            @Override public void reset() { resets++; manager.stepTask.reset(); }
            // Dropping the listener means no timeout can fire during these tests.
            @Override public void setTimeoutListener(TransferTask.TimeoutListener listener) { }
            @Override public void onDataAck() { acks++; }
        };
    }

    @Test
    public void aTransferStepsThroughFastLinkFileSlowLinkAndSuccess() throws Exception {
        // fileProgress [40] makes the watch report 40 once during the file step.
        IdooWatchFiles.connect(b, "\"fileProgress\":[40]");
        countSteps();
        manager.start();
        assertEquals(List.of("start"), events);
        assertEquals(List.of("5101 01"), IdooWatchFiles.commands(b));

        // the watch's fast-link reply acks the step, so does a notification starting 0xD1, not one starting 0xD2
        b.call("watch idoo.notify {\"value\":\"d101\"}");
        b.call("watch idoo.notify {\"value\":\"d201\"}");
        assertEquals(2, acks);

        // after a second the check, then the file, its progress and finish, the slow link and its check
        b.call("wait 2000");
        assertEquals(List.of("5101 01", "5102", "5103 AGPS", "5101 02", "5102"), IdooWatchFiles.commands(b));
        // Two acks from the notifications, plus five during the run.
        assertEquals(7, acks);
        assertEquals(List.of("start", "progress 40", "progress 100", "success"), events);
        // A finished transfer leaves no state behind.
        assertNull(manager.state);
    }

    @Test
    public void aFailedFileAcksAndReportsTheCode() throws Exception {
        // The watch fails the file step with code 7.
        IdooWatchFiles.connect(b, "\"fileFailCodes\":{\"file\":7}");
        countSteps();
        manager.start();
        b.call("wait 1000");
        assertEquals(List.of("5101 01", "5102", "5103 AGPS"), IdooWatchFiles.commands(b));
        // Three acks have been counted by the time the file step fails.
        assertEquals(3, acks);
        // The watch's code 7 is carried into the failure message.
        assertEquals(List.of("start", "failed transfer progress return code = 7"), events);
        assertNull(manager.state);
    }

    @Test
    public void timeoutsRetryTheSpeedStepsAndFailTheFileStep() {
        countSteps();
        TransferTimeoutHandler timeout = new TransferTimeoutHandler(manager);
        // The state is set directly, so timeout handling needs neither a connection nor start.
        manager.state = FileTransferManager.TransferState.SET_FAST_SPEED;
        timeout.onTimeOut();
        manager.state = FileTransferManager.TransferState.CHECK_SLOW_SPEED_STATE;
        timeout.onTimeOut();
        List<String> out = b.output();
        // The fast-speed timeout resends 5101 01 and its write; the last line is the slow-link
        // check 5102, with no write after it.
        assertEquals(List.of("watch command 5101 01", "watch write 33daed13010001"), out.subList(out.size() - 3, out.size() - 1));
        assertEquals("watch command 5102", out.get(out.size() - 1));
        // Each of the two retries resets the step timer once.
        assertEquals(2, resets);

        manager.state = FileTransferManager.TransferState.TRANSFER_FILE;
        timeout.onTimeOut();
        // A timeout during the file step does not retry; it fails with this message.
        assertEquals(List.of("failed trans file time out."), events);
    }
}

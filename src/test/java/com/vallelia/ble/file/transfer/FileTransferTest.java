package com.vallelia.ble.file.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dalravel.fitness.example.Bridge;
import com.vallelia.ble.BLEManager;
import com.vallelia.ble.gps.model.ConnParamReply;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    private Bridge b;
    private final List<String> events = new ArrayList<>();
    private int acks;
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

    /** Counts what the transfer does with its step timer. */
    private void countSteps() {
        manager.stepController = new TransferStepController() {
            @Override public void reset() { resets++; }
            @Override public void setTimeoutListener(TransferTask.TimeoutListener listener) { }
            @Override public void onDataAck() { acks++; }
        };
    }

    private static ConnParamReply mode(int mode) {
        ConnParamReply reply = new ConnParamReply();
        reply.currMode = mode;
        return reply;
    }

    @Test
    public void aTransferStepsThroughFastLinkFileSlowLinkAndSuccess() {
        manager.start();
        assertEquals(List.of("start"), events);
        DeviceReplyCallback replies = new DeviceReplyCallback(manager);
        replies.onSetConnParam(mode(ConnParamReply.MODE_FAST));
        assertEquals(List.of("watch command 5102"), b.call("wait 1000"));
        replies.onSetConnParam(mode(ConnParamReply.MODE_FAST));
        assertEquals(FileTransferManager.TransferState.TRANSFER_FILE, manager.state);

        // a notification starting 0xD1 acks the step
        countSteps();
        BluetoothGattCharacteristic notification = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        notification.setValue(new byte[]{(byte) 0xd1, 0x01});
        new GattEventListener(manager).onCharacteristicChanged(null, notification);
        notification.setValue(new byte[]{(byte) 0xd2, 0x01});
        new GattEventListener(manager).onCharacteristicChanged(null, notification);
        assertEquals(1, acks);

        AgpsFileCallback file = new AgpsFileCallback(manager);
        file.onProgress(40);
        file.onFinish();
        assertEquals(3, acks);
        assertEquals(FileTransferManager.TransferState.SET_SLOW_SPEED, manager.state);
        replies.onSetConnParam(mode(ConnParamReply.MODE_SLOW));
        b.call("wait 1000");
        replies.onSetConnParam(mode(ConnParamReply.MODE_SLOW));
        b.call("wait 0");
        assertEquals(List.of("start", "progress 40", "progress 100", "success"), events);
        assertNull(manager.state);
    }

    @Test
    public void aFailedFileAcksAndReportsTheCode() {
        countSteps();
        new AgpsFileCallback(manager).onFailed(7);
        assertEquals(1, acks);
        assertEquals(List.of("failed transfer progress return code = 7"), events);
        assertNull(manager.state);
    }

    @Test
    public void timeoutsRetryTheSpeedStepsAndFailTheFileStep() {
        countSteps();
        TransferTimeoutHandler timeout = new TransferTimeoutHandler(manager);
        manager.state = FileTransferManager.TransferState.SET_FAST_SPEED;
        timeout.onTimeOut();
        manager.state = FileTransferManager.TransferState.CHECK_SLOW_SPEED_STATE;
        timeout.onTimeOut();
        List<String> out = b.output();
        assertEquals(List.of("watch command 5101 01", "watch write 33daed13010001"), out.subList(out.size() - 3, out.size() - 1));
        assertEquals("watch command 5102", out.get(out.size() - 1));
        assertEquals(2, resets);

        manager.state = FileTransferManager.TransferState.TRANSFER_FILE;
        timeout.onTimeOut();
        assertEquals(List.of("failed trans file time out."), events);
    }

    @Test
    public void theSuccessTaskReportsCompletionThenReleases() {
        manager.state = FileTransferManager.TransferState.CHECK_SLOW_SPEED_STATE;
        new TransferSuccessTask(manager).run();
        assertEquals(List.of("progress 100", "success"), events);
        assertNull(manager.state);
    }
}

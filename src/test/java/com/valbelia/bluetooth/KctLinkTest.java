/*
 * Runs KCTBluetoothManager end to end against SimulatedWatch: scanning, connecting to an LE or an
 * MTK watch, sending commands, receiving watch events and disconnecting. One listener records
 * state and device callbacks as strings in heard, keeps scan results and collects every frame sent
 * back, while System.out is captured because the simulated watch prints a line for each write it
 * gets. Nothing runs until the test calls idle or idleFor, and tearDown destroys the singleton
 * manager.
 */
package com.valbelia.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.callback.IConnectListener;
import com.valbelia.command.BLEBluetoothManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import simulated.SimulatedWatch;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KctLinkTest {
    /**
     * Tests compare the whole list, so every state change must appear once and in order.
     */
    private final List<String> heard = new ArrayList<>();
    private final List<BluetoothLeDevice> scanned = new ArrayList<>();
    private final List<byte[]> frames = new ArrayList<>();

    private final IConnectListener listener = new IConnectListener() {
        @Override
        public void onConnectState(int error, int state) {
            heard.add("state " + state);
        }

        @Override
        public void onConnectDevice(BluetoothDevice device) {
            heard.add("device " + device.getAddress());
        }

        @Override
        public void onScanDevice(BluetoothLeDevice device) {
            scanned.add(device);
        }

        @Override
        public void onCommand_d2a(byte[] data) {
            frames.add(data);
        }
    };

    /**
     * Autoflush is on, so watch lines are in printed as soon as they are written.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void captureWatchLines() {
        out = System.out;
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void tearDown() {
        // Drains pending work first so nothing queued by the test runs after destroy.
        idle();
        KCTBluetoothManager.getInstance().destroy();
        System.setOut(out);
        System.clearProperty("watch.file");
    }

    /**
     * Matches by prefix on each captured line, so the rest of a watch line, such as a longer hex
     * dump, need not be known.
     */
    private boolean printed(String prefix) {
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private KCTBluetoothManager start() {
        // Clears any file left by another test before SimulatedWatch is reset.
        System.clearProperty("watch.file");
        SimulatedWatch.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        KCTBluetoothManager m = KCTBluetoothManager.getInstance();
        m.init(RuntimeEnvironment.getApplication());
        m.registerListener(listener);
        return m;
    }

    @Test
    public void scanConnectSendAndDisconnectAnLeWatch() {
        KCTBluetoothManager m = start();
        m.scanDevice(true);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        m.scanDevice(false);
        // Scanning is stopped only after 300 ms of looper time, by which both devices, LE first,
        // must have been reported.
        assertEquals(2, scanned.size());
        BluetoothLeDevice le = scanned.get(0);
        assertEquals("E1800-A1B2", le.getName());

        m.connect(le.getDevice(), le.getDeviceType(), le.shouldPairBeforeConnectGatt(), true, false);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // States go 2 then 3 with the device callback between them; 3 is also what getConnectState
        // returns below.
        assertEquals(List.of("state 2", "device C0:11:22:33:44:55", "state 3"), heard);
        assertEquals(3, m.getConnectState());
        assertEquals("E1800-A1B2", m.getConnectLeDevice().getName());

        assertTrue(m.sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_getBraceletSet_pack()));
        idle();
        assertTrue(printed("watch ble:022E BA"));
        assertEquals(1, frames.size());
        assertEquals(0x2F, frames.get(0)[10]);

        // An event raised by the watch itself arrives as a second frame with no command from the
        // phone.
        SimulatedWatch.sendEvent("findPhone", null);
        idle();
        assertEquals(5, frames.get(1)[8]);
        assertEquals(0x51, frames.get(1)[10]);

        m.disConnect_a2d();
        idle();
        assertEquals("state 4", heard.get(heard.size() - 1));
        // After state 4 the manager refuses to send and returns false.
        assertEquals(false, m.sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_getBraceletSet_pack()));
    }

    @Test
    public void mtkWatchAnswersTextCommandsOverTheWearableLink() throws Exception {
        KCTBluetoothManager m = start();
        m.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(WatchFiles.MTK), BluetoothLeDevice.TYPE_MTK);
        idle();
        assertEquals(List.of("state 2", "device C0:11:22:33:44:66", "state 3"), heard);
        // The MTK watch reports device type 2 and answers in plain text, so its frame is read as a
        // string.
        assertEquals(2, m.getDeviceType());

        assertTrue(m.sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKConfig_pack()));
        idle();
        assertTrue(printed("watch mtk:GET,0 4B43545F5045444F4D45544552"));
        assertTrue(new String(frames.get(0)).contains("GET,0,S2400-C3D4,2.1"));

        m.close();
        idle();
        assertEquals("state 4", heard.get(heard.size() - 1));
        assertTrue(printed("watch disconnect C0:11:22:33:44:66"));
    }

    @Test
    public void watchNotInTheFileEndsInAGattError() throws Exception {
        WatchFiles.use();
        KCTBluetoothManager m = KCTBluetoothManager.getInstance();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        m.init(RuntimeEnvironment.getApplication());
        m.registerListener(listener);
        m.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:11:22:33:44:77"), BluetoothLeDevice.TYPE_BLE);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // An address missing from the watch file never gives a device callback; the link goes from
        // 2 straight to 7 and sends are refused.
        assertEquals(List.of("state 2", "state 7"), heard);
        assertEquals(false, m.sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_findDevice_pack()));
    }

    @Test
    public void bondAuthIsSentWhenAskedAndARejectionDropsTheLink() throws Exception {
        WatchFiles.use("0455", WatchFiles.frame(4, 86, 0));
        KCTBluetoothManager m = KCTBluetoothManager.getInstance();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        m.init(RuntimeEnvironment.getApplication());
        m.registerListener(listener);
        // The final true asks for the step the watch logs as a 0455 write; its reply with a 0
        // payload moves the link through 5 and 6 and then down to 4.
        m.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(WatchFiles.LE), BluetoothLeDevice.TYPE_BLE, false, true, true);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertTrue(printed("watch ble:0455 "));
        assertEquals(List.of("state 2", "device C0:11:22:33:44:55", "state 5", "state 6", "state 4"), heard);
    }
}

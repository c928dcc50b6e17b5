/*
 * Checks how BtHelper gathers custom-dial compatibility info from a series of simulated watch
 * replies. Each test writes its reply frames with WatchFiles.use, then compatInfo() connects to
 * the LE watch, asks for the info and returns what the callback delivered, advancing the main
 * looper's virtual clock so the link steps run. tearDown releases the last helper and clears the
 * watch-file property.
 */
package com.valbelia.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.bean.CustomClockDialCompatInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CustomClockDialCompatTest {
    private BtHelper helper;

    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idle();
        helper.release();
        System.clearProperty("watch.file");
    }

    /**
     * The helper is built for BLE only through the 1L << TYPE_BLE mask; 300 ms of looper time must
     * reach state 3, the connected state, and a further 100 ms lets the reply exchange finish
     * before the list is read.
     */
    private List<CustomClockDialCompatInfo> compatInfo() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        helper = new BtHelper(RuntimeEnvironment.getApplication(), null, null, 1L << BluetoothLeDevice.TYPE_BLE);
        BluetoothLeDevice device = new BluetoothLeDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(WatchFiles.LE),
                BluetoothLeDevice.TYPE_BLE, "E1800-A1B2", -50);
        helper.connect(device, null, false, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(3, helper.getState());
        List<CustomClockDialCompatInfo> got = new ArrayList<>();
        helper.getCustomClockDialCompatInfo(got::add);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return got;
    }

    @Test
    public void customDialWatchFillsTheCompatCacheFromItsReplies() throws Exception {
        // Going by the assertions, the bytes 0,1,2,3 give dialId 0x010203, a leading 3 in the
        // second reply turns on both support flags, and 0,240,0,200 give a 240 by 200 screen with
        // the ten bytes after them kept as preview data.
        WatchFiles.use("0430", WatchFiles.frame(4, 0x31, 0, 1, 2, 3),
                "0432", WatchFiles.frame(4, 0x33, 3, 0, 1, 2, 3),
                "0434", WatchFiles.frame(4, 0x35, 0, 240, 0, 200, 9, 8, 7, 6, 5, 4, 3, 2, 1, 1));
        List<CustomClockDialCompatInfo> got = compatInfo();
        assertEquals(1, got.size());
        CustomClockDialCompatInfo info = got.get(0);
        assertEquals(0x010203, info.dialId);
        assertTrue(info.supportCustomDial);
        assertTrue(info.supportChangeBackground);
        assertEquals(240, info.screenW);
        assertEquals(200, info.screenH);
        assertArrayEquals(new byte[]{9, 8, 7, 6, 5, 4, 3, 2, 1, 1}, info.previewData);
        assertFalse(info.isCircleScreen);
        // The cache is empty again once the info has been handed to the callback.
        assertNull(helper.compatInfoCache);
    }

    @Test
    public void backgroundOnlyWatchGetsTheBackgroundScreenSize() throws Exception {
        // Here the second reply starts with 2, which sets only background support, and the size
        // comes from a different reply key than above.
        WatchFiles.use("0430", WatchFiles.frame(4, 0x31, 0, 0, 0, 7),
                "0432", WatchFiles.frame(4, 0x33, 2, 0, 0, 0, 7),
                "0436", WatchFiles.frame(4, 0x37, 0, 128, 0, 160));
        CustomClockDialCompatInfo info = compatInfo().get(0);
        assertEquals(7, info.dialId);
        assertFalse(info.supportCustomDial);
        assertTrue(info.supportChangeBackground);
        assertEquals(128, info.screenW);
        assertEquals(160, info.screenH);
    }

    @Test
    public void unsupportedStatusKeepsTheDialIdAndAFailedStepGivesTheDefault() throws Exception {
        WatchFiles.use("0430", WatchFiles.frame(4, 0x31, 0, 0, 0, 9), "0432", WatchFiles.frame(4, 0x33));
        CustomClockDialCompatInfo info = compatInfo().get(0);
        assertEquals(9, info.dialId);
        assertFalse(info.supportCustomDial);
        // compatInfo() makes a new helper and tearDown releases only the last one, so this one is
        // released here.
        helper.release();

        // Without a reply for the second key the step fails and the delivered info carries the
        // default dialId -1.
        WatchFiles.use("0430", WatchFiles.frame(4, 0x31, 0, 0, 0, 9));
        info = compatInfo().get(0);
        assertEquals(-1, info.dialId);
    }
}

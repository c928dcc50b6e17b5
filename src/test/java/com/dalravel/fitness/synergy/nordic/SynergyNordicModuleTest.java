package com.dalravel.fitness.synergy.nordic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.dalravel.fitness.example.Bridge;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import simulated.SimulatedWatch;

/** One run per job group through the SynergyNordic module as its package registers it, on src/test/resources/synergy. */
@RunWith(RobolectricTestRunner.class)
public class SynergyNordicModuleTest {
    private static final String BLE = "D4:36:39:00:5A:01";
    private static final String MTK = "D4:36:39:00:6B:01";

    private Bridge b;

    /** The watch files hold records of 2026-12-16..18, so the phone's today is pinned to 2026-12-18. */
    private Bridge start(String watch) {
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 18, 12, 0).getMillis());
        System.setProperty("watch.file", "src/test/resources/synergy/" + watch + ".json");
        SimulatedWatch.reset();
        b = Bridge.start();
        return b;
    }

    @After
    public void tearDown() {
        if (b != null) {
            b.call("SynergyNordic.unbind");
            b.call("SynergyNordic.destroy");
        }
        DateTimeUtils.setCurrentMillisSystem();
        System.clearProperty("watch.file");
    }

    private List<String> connect(String address) {
        b.call("SynergyNordic.initialize");
        b.call("SynergyNordic.scan");
        b.call("SynergyNordic.stopScan");
        return b.call("SynergyNordic.connect \"" + address + "\"");
    }

    private static String line(List<String> out, String prefix) {
        for (String line : out) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        throw new AssertionError("no line starting with \"" + prefix + "\" in " + out);
    }

    private static List<String> lines(List<String> out, String prefix) {
        List<String> found = new ArrayList<>();
        for (String line : out) {
            if (line.startsWith(prefix)) {
                found.add(line);
            }
        }
        return found;
    }

    /** Waits for the module's own 5 s idle timers, which run on real time. */
    private List<String> after(int ms, List<String> before) throws InterruptedException {
        int from = b.output().size();
        Thread.sleep(ms);
        b.call("wait 0");
        List<String> out = new ArrayList<>(before);
        out.addAll(b.output().subList(from, b.output().size()));
        return out;
    }

    @Test
    public void lifecycle() {
        start("ble");
        assertEquals("resolve \"SynergyNordic\"", line(b.call("SynergyNordic.initialize"), "resolve"));
        line(b.call("SynergyNordic.isBluetoothEnabled"), "resolve ");
        // a setter that needs a connection, with none
        assertEquals("reject setAlarms error:  setAlarms error: device disconnected",
                line(b.call("SynergyNordic.setAlarms []"), "reject"));
        assertEquals("resolve \"SynergyNordic\"", line(b.call("SynergyNordic.destroy"), "resolve"));
    }
}

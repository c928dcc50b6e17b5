package com.dalravel.fitness.dfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalravel.fitness.example.Bridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import simulated.SimulatedWatch;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    private static final String MAC = "C1:00:00:00:00:01";
    private Bridge b;

    /** The SMA library is one per process: the test's module takes its callbacks off it again. */
    private void destroy() {
        b.call("SmawatchNordic.destroy");
    }

    @After
    public void tearDown() {
        destroy();
        System.clearProperty("watch.file");
        SimulatedWatch.reset();
    }

    private Bridge connected(String watchFile) {
        if (b != null) destroy();
        System.setProperty("watch.file", "src/test/resources/smawatch/" + watchFile);
        SimulatedWatch.reset();
        b = Bridge.start();
        b.call("bluetooth on");
        b.call("SmawatchNordic.initialize");
        b.call("SmawatchNordic.unbind");
        b.call("SmawatchNordic.connect \"" + MAC + "\"");
        b.call("wait 1000");
        return b;
    }

    @Test
    public void prepareFollowsTheWatchOtaAnswer() {
        b = connected("watch.json");
        assertEquals(List.of("watch write {\"cmd\":1,\"key\":1}", "event log \"onOTA ok: true\"", "resolve null"),
                b.call("SmawatchNordic.prepareFirmwareUpgrade"));
        b = connected("empty.json");
        List<String> out = b.call("SmawatchNordic.prepareFirmwareUpgrade");
        assertEquals("reject prepareFirmwareUpgrade error:  onOTA ok == false", out.get(out.size() - 1));
    }

    @Test
    public void upgradeRunsDfuServiceThroughNordicsLibrary() {
        b = connected("watch.json");
        List<String> out = b.call("SmawatchNordic.startFirmwareUpgrade \"" + MAC + "\" \"target/no-such-firmware.zip\"");
        assertEquals("resolve true", out.get(out.size() - 1));
        out = b.call("dfu");
        assertEquals("service com.dalravel.fitness.dfu.DfuService", out.get(0));
        // The library works on the service's own thread: give it up to 20 s.
        String error = "event onFirmwareUpgradeError \"onError: DFU FILE NOT FOUND\"";
        for (int i = 0; i < 100 && !b.output().contains(error); i++) {
            b.call("wait 200");
        }
        assertTrue(b.output().toString(), b.output().contains(error));
    }
}

/*
 * Starts the Bridge, runs BLEManager.init and checks the setup lines it prints. After autoConnect,
 * it feeds simulated notifications and write completions to check where received bytes are routed
 * and that only one write is in flight at a time.
 */
package com.vallelia.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalravel.fitness.example.Bridge;
import com.vallelia.ble.watch.custom.WatchPlateCommands;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkInitializerTest {

    @Test
    public void initConfiguresThePacketHandlerAndRoutesGattEvents() {
        Bridge b = Bridge.start();
        BLEManager.init();
        List<String> out = b.output();
        assertTrue(out.contains("watch packetConfigure {\"encrypted\":true,\"debug\":false,\"keyLength\":0}"));
        // The next-to-last init line carries the app's files directory, whose absolute path
        // varies, so only its start and ending are checked.
        assertTrue(out.get(out.size() - 2).startsWith("watch packetInit /") && out.get(out.size() - 2).endsWith("/files"));
        assertEquals("watch featureSupport 0", out.get(out.size() - 1));
        BLEManager.autoConnect();
        b.call("wait 10");

        // a 3-byte notification reaches the packet handler padded to 20 bytes
        assertEquals(List.of("watch received 0a0b0c" + "00".repeat(17)), b.call("watch idoo.notify {\"value\":\"0a0b0c\"}"));
        // A full 20-byte value (40 hex digits) passes through unchanged.
        String full = "0102030405060708090a0b0c0d0e0f1011121314";
        assertEquals(List.of("watch received " + full), b.call("watch idoo.notify {\"value\":\"" + full + "\"}"));
        // a firmware log frame goes to the log dispatcher instead
        assertEquals(List.of("watch firmwareLog boot ok"), b.call("watch idoo.notify {\"value\":\"ee01626f6f74206f6b\"}"));

        // one write in flight: the second command's frame goes out when the first write completes
        WatchPlateCommands.abortPlateMake();
        WatchPlateCommands.abortPlateOperation();
        List<String> sent = b.output();
        // Both commands are printed at once, but only the first one's write goes out.
        assertEquals(List.of("watch command 5006", "watch write 33da8e130000", "watch command 5007"),
                sent.subList(sent.size() - 3, sent.size()));
        assertEquals(List.of("watch write 33da8f130000"), b.call("watch idoo.writeDone"));
        // With the queue drained, a further completion sends nothing.
        assertEquals(List.of(), b.call("watch idoo.writeDone"));
    }
}

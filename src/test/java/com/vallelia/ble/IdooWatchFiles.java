package com.vallelia.ble;

import com.dalravel.fitness.example.Bridge;
import com.vallelia.ble.bluetooth.device.BLEDevice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import simulated.SimulatedWatch;

/** A test Idoo watch (E2:3B:90:44:5C:02) that the phone connects to, and the commands that reached it. */
public final class IdooWatchFiles {
    private IdooWatchFiles() {
    }

    /** The phone connects to a watch whose file holds these keys besides the watch itself. */
    public static void connect(Bridge b, String keys) throws Exception {
        File watch = File.createTempFile("idoo", ".json");
        watch.deleteOnExit();
        Files.write(watch.toPath(), ("{\"devices\":[{\"name\":\"ID130Plus Color\",\"address\":\"E2:3B:90:44:5C:02\"}]"
                + (keys.isEmpty() ? "" : "," + keys) + "}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("watch.file", watch.getPath());
        SimulatedWatch.reset();
        BLEDevice device = new BLEDevice();
        device.mDeviceAddress = "E2:3B:90:44:5C:02";
        BLEManager.connect(device);
        b.call("wait 0");
    }

    /** The "watch command" lines printed so far, without that prefix. */
    public static List<String> commands(Bridge b) {
        List<String> found = new ArrayList<>();
        for (String line : b.output()) {
            if (line.startsWith("watch command ")) {
                found.add(line.substring("watch command ".length()));
            }
        }
        return found;
    }
}

/*
 * Builds the file the simulated watch reads: a JSON object with a fixed list of two devices and a
 * map from reply keys to lists of hex frames, written to a temp file whose path goes into the
 * watch.file system property. SimulatedWatch.reset() runs last, after the new file is in place.
 */
package com.valbelia.bluetooth;

import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import simulated.SimulatedWatch;

/** Test watch files: one LE device (C0:11:22:33:44:55) and one MTK device (C0:11:22:33:44:66), with the replies given. */
final class WatchFiles {
    static final String LE = "C0:11:22:33:44:55";
    static final String MTK = "C0:11:22:33:44:66";

    private WatchFiles() {
    }

    /** A reply frame built with the first commit's codec. */
    static String frame(int cmd, int key, int... value) {
        // Each int is narrowed to a byte, so 240 is stored as -16 and comes out again as F0 in the
        // two-digit uppercase hex string.
        byte[] v = new byte[value.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = (byte) value[i];
        }
        byte[] b = FunDoPkt.builder().setCmd(cmd).setParam(key).setData(v).setUrgent(false).buildBytes();
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    /** replies: key, frame, key, frame... (a key given twice gets both frames). */
    static void use(String... replies) throws Exception {
        JSONObject data = new JSONObject();
        data.put("devices", new JSONArray()
                .put(new JSONObject().put("name", "E1800-A1B2").put("address", LE).put("type", "BLE"))
                .put(new JSONObject().put("name", "S2400-C3D4").put("address", MTK).put("type", "MTK")));
        JSONObject r = new JSONObject();
        // Arguments are read in pairs, so an odd count throws on replies[i + 1]; with none the
        // replies object stays empty.
        for (int i = 0; i < replies.length; i += 2) {
            if (!r.has(replies[i])) {
                r.put(replies[i], new JSONArray());
            }
            r.getJSONArray(replies[i]).put(replies[i + 1]);
        }
        data.put("replies", r);
        File f = File.createTempFile("kct", ".json");
        // The file stays until the JVM exits, so a later use() call points the property at a new
        // file rather than overwriting this one.
        f.deleteOnExit();
        Files.write(f.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("watch.file", f.getPath());
        SimulatedWatch.reset();
    }
}

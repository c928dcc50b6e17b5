/*
 * Checks the watch face commands and the AGPS setter against the simulated Idoo watch.
 * WatchPlateCommands sends each request as a code, followed by JSON where there is any.
 * WatchPlateAutoSetter chains those codes with a transfer of the four-byte FACE file and reports
 * through IAutoSetPlateCallBack. AgpsConfigSetter sends the same file as AGPS data and retries on
 * failure. Each scenario reconnects with its own watch keys, and because Bridge output
 * accumulates, later checks read only the commands after the count taken before the run.
 */
package com.vallelia.ble.watch.custom;

import static org.junit.Assert.assertEquals;

import com.dalravel.fitness.example.Bridge;
import com.vallelia.ble.BLEManager;
import com.vallelia.ble.IdooWatchFiles;
import com.vallelia.ble.file.transfer.IFileTransferListener;
import com.vallelia.ble.watch.custom.callback.WatchPlateCallBack;
import com.vallelia.ble.watch.custom.model.WatchPlateFileMakeConfig;
import com.vallelia.ble.watch.custom.model.WatchPlateOperation;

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
public class WatchPlateAndAgpsTest {
    private Bridge b;
    private final List<String> events = new ArrayList<>();
    private File file;

    @Before
    public void setUp() throws Exception {
        b = Bridge.start();
        BLEManager.init();
        file = File.createTempFile("face", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), "FACE".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void forgetWatchFile() {
        System.clearProperty("watch.file");
        SimulatedWatch.reset();
    }

    /**
     * onlyFile sets isOnlyTranslateWatchFile, and the listener turns each callback into an event
     * string.
     */
    private WatchPlateSetConfig config(boolean onlyFile) {
        WatchPlateSetConfig config = new WatchPlateSetConfig();
        config.filePath = file.getPath();
        config.uniqueID = "face7";
        config.isOnlyTranslateWatchFile = onlyFile;
        config.stateListener = new WatchPlateCallBack.IAutoSetPlateCallBack() {
            @Override public void onProgress(int progress) { events.add("progress " + progress); }
            @Override public void onSuccess() { events.add("success"); }
            @Override public void onFailed(String reason) { events.add("failed " + reason); }
        };
        return config;
    }

    @Test
    public void plateCommandsSendTheirJsonWithTheirCodes() {
        WatchPlateFileMakeConfig makeConfig = new WatchPlateFileMakeConfig();
        makeConfig.uniqueID = "face7";
        makeConfig.width = 240;
        makeConfig.height = 280;
        WatchPlateCommands.sendFileMakeConfig(makeConfig);
        WatchPlateCommands.sendPlateOperation(new WatchPlateOperation(WatchPlateOperation.SET_PLATE, "face7"));
        WatchPlateCommands.abortPlateMake();
        WatchPlateCommands.abortPlateOperation();
        // No connection is needed for these commands to be printed; each code comes before its
        // JSON, and the two aborts carry none.
        assertEquals(List.of("5009 {\"uniqueID\":\"face7\",\"width\":240,\"height\":280}",
                "5008 {\"operate\":3,\"fileName\":\"face7\"}", "5006", "5007"), IdooWatchFiles.commands(b));
    }

    @Test
    public void theAutoSetterSendsAndSetsTheFaceAsTheWatchAnswers() throws Exception {
        IdooWatchFiles.connect(b, "\"screen\":{\"width\":240,\"height\":240},\"watchFaces\":[\"face1\",\"face7\"],\"fileProgress\":[30]");
        new WatchPlateAutoSetter(config(false)).start();
        b.call("wait 2000");
        // The face size comes from the watch's screen key, 240 by 240; after the transfer come
        // operate 2 and then operate 3 with the file name.
        assertEquals(List.of("5008 {\"operate\":1}", "5009 {\"uniqueID\":\"face7\",\"width\":240,\"height\":240}",
                "5101 01", "5102", "5103 FACE", "5101 02", "5102",
                "5008 {\"operate\":2}", "5008 {\"operate\":3,\"fileName\":\"face7\"}"), IdooWatchFiles.commands(b));
        // 30 comes from fileProgress, followed by 100 and success.
        assertEquals(List.of("progress 30", "progress 100", "success"), events);

        // a watch that fails the face file: the transfer's failure ends the run
        events.clear();
        IdooWatchFiles.connect(b, "\"fileFailCodes\":{\"file\":7}");
        // Commands before this index belong to the earlier run.
        int from = IdooWatchFiles.commands(b).size();
        new WatchPlateAutoSetter(config(false)).start();
        b.call("wait 1000");
        List<String> sent = IdooWatchFiles.commands(b);
        // With no screen key, width and height are sent as 0.
        assertEquals(List.of("5008 {\"operate\":1}", "5009 {\"uniqueID\":\"face7\",\"width\":0,\"height\":0}",
                "5101 01", "5102", "5103 FACE"), sent.subList(from, sent.size()));
        // The watch's code 7 is not passed on; the setter reports only this text.
        assertEquals(List.of("failed transfer failed"), events);

        // only the watch file: no file list and no set, the finished transfer is success
        events.clear();
        IdooWatchFiles.connect(b, "");
        from = IdooWatchFiles.commands(b).size();
        new WatchPlateAutoSetter(config(true)).start();
        b.call("wait 2000");
        sent = IdooWatchFiles.commands(b);
        assertEquals(List.of("5008 {\"operate\":1}", "5009 {\"uniqueID\":\"face7\",\"width\":0,\"height\":0}",
                "5101 01", "5102", "5103 FACE", "5101 02", "5102"), sent.subList(from, sent.size()));
        // There is no fileProgress key, so the only progress is the final 100.
        assertEquals(List.of("progress 100", "success"), events);
    }

    @Test
    public void theAgpsSetterSendsTheFileAndRetriesAFailedOne() throws Exception {
        IFileTransferListener listener = new IFileTransferListener() {
            @Override public void onStart() { events.add("start"); }
            @Override public void onSuccess() { events.add("success"); }
            @Override public void onFailed(String message) { events.add("failed " + message); }
            @Override public void onProgress(int progress) { events.add("progress " + progress); }
        };
        IdooWatchFiles.connect(b, "\"fileProgress\":[55]");
        // The face file doubles as the AGPS data, so its content FACE follows 5104.
        new AgpsConfigSetter(file.getPath(), listener).execute();
        // the fast link's write completes, then the AGPS file goes out without a write response
        assertEquals(List.of("watch command 5104 FACE", "watch write 33daf013040046414345 noResponse"),
                b.call("watch idoo.writeDone"));
        // 55 from fileProgress, then success with no 100 in between.
        assertEquals(List.of("progress 55", "success"), events);

        // a watch that fails the AGPS file: three retries a second apart, then the failure
        events.clear();
        IdooWatchFiles.connect(b, "\"fileFailCodes\":{\"agps\":2}");
        int from = IdooWatchFiles.commands(b).size();
        AgpsConfigSetter failing = new AgpsConfigSetter(file.getPath(), listener);
        failing.execute();
        // Three seconds cover the first attempt and the retries that follow one second apart.
        b.call("wait 3000");
        List<String> sent = IdooWatchFiles.commands(b);
        // Four 5101 01 / 5104 pairs: the first try and then one pair for each retry.
        assertEquals(List.of("5101 01", "5104 FACE", "5101 01", "5104 FACE", "5101 01", "5104 FACE", "5101 01", "5104 FACE"),
                sent.subList(from, sent.size()));
        assertEquals(AgpsConfigSetter.MAX_RETRY, failing.retryCount);
        // Unlike the face setter, this failure message carries the watch's code 2.
        assertEquals(List.of("failed translate progress return code = 2"), events);
    }
}

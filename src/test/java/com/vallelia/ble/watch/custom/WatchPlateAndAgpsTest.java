package com.vallelia.ble.watch.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalravel.fitness.example.Bridge;
import com.vallelia.ble.BLEManager;
import com.vallelia.ble.file.transfer.IFileTransferListener;
import com.vallelia.ble.gps.model.ConnParamReply;
import com.vallelia.ble.watch.custom.callback.WatchPlateCallBack;
import com.vallelia.ble.watch.custom.model.WatchPlateFileInfo;
import com.vallelia.ble.watch.custom.model.WatchPlateFileMakeConfig;
import com.vallelia.ble.watch.custom.model.WatchPlateOperation;
import com.vallelia.ble.watch.custom.model.WatchPlateScreenInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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

    private List<String> commands() {
        List<String> found = new ArrayList<>();
        for (String line : b.output()) {
            if (line.startsWith("watch command ")) {
                found.add(line.substring("watch command ".length()));
            }
        }
        return found;
    }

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
        assertEquals(List.of("5009 {\"uniqueID\":\"face7\",\"width\":240,\"height\":280}",
                "5008 {\"operate\":3,\"fileName\":\"face7\"}", "5006", "5007"), commands());
    }

    @Test
    public void plateListenersDriveTheAutoSetter() {
        WatchPlateAutoSetter setter = new WatchPlateAutoSetter(config(false));
        AutoSetOperateListener operate = new AutoSetOperateListener(setter);
        WatchPlateScreenInfo screen = new WatchPlateScreenInfo();
        screen.width = 240;
        screen.height = 240;
        operate.onGetScreenInfo(screen);
        assertEquals(List.of("5009 {\"uniqueID\":\"face7\",\"width\":240,\"height\":240}", "5101 01"), commands());

        AutoSetTransferListener transfer = new AutoSetTransferListener(setter);
        transfer.onProgress(30);
        transfer.onSuccess();
        WatchPlateFileInfo files = new WatchPlateFileInfo();
        files.fileNameList = List.of("face1", "face7");
        operate.onGetPlateFileInfo(files);
        operate.onSetPlate(true);
        List<String> sent = commands();
        assertEquals(List.of("5008 {\"operate\":2}", "5008 {\"operate\":3,\"fileName\":\"face7\"}"), sent.subList(2, 4));
        transfer.onFailed("timeout");
        assertEquals(List.of("progress 30", "success", "failed transfer failed"), events);

        // only the watch file: file lists and set results are left alone, a finished transfer is success
        events.clear();
        WatchPlateAutoSetter onlyFile = new WatchPlateAutoSetter(config(true));
        new AutoSetOperateListener(onlyFile).onGetPlateFileInfo(files);
        new AutoSetOperateListener(onlyFile).onSetPlate(false);
        new AutoSetTransferListener(onlyFile).onSuccess();
        assertEquals(4, commands().size());
        assertEquals(List.of("success"), events);
    }

    @Test
    public void agpsListenersDriveTheConfigSetterAndRetry() {
        AgpsConfigSetter setter = new AgpsConfigSetter(file.getPath(), new IFileTransferListener() {
            @Override public void onStart() { events.add("start"); }
            @Override public void onSuccess() { events.add("success"); }
            @Override public void onFailed(String message) { events.add("failed " + message); }
            @Override public void onProgress(int progress) { events.add("progress " + progress); }
        });
        ConnParamReply fast = new ConnParamReply();
        fast.currMode = ConnParamReply.MODE_FAST;
        new GpsSetConfigListener(setter).onSetConnParam(fast);
        List<String> out = b.output();
        assertEquals(List.of("watch command 5104 FACE", "watch write 33daf013040046414345 noResponse"),
                out.subList(out.size() - 2, out.size()));

        AgpsTranslateListener translate = new AgpsTranslateListener(setter);
        translate.onProgress(55);
        translate.onFinish();
        translate.onFailed(2);
        assertEquals(List.of("progress 55", "success"), events);
        assertTrue(b.call("wait 1000").contains("watch command 5101 01"));
        assertEquals(1, setter.retryCount);

        setter.retryCount = AgpsConfigSetter.MAX_RETRY;
        translate.onFailed(2);
        assertEquals(List.of("progress 55", "success", "failed translate progress return code = 2"), events);
    }
}

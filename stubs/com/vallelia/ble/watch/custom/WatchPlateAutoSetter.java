// Stand-in for the Idoo watch SDK's watch face installer: screen info, build settings, file transfer, then (unless only the file is sent) file list check and set; the watch's answers come through BLEManager until it is done.
package com.vallelia.ble.watch.custom;

import com.vallelia.ble.BLEManager;
import com.vallelia.ble.file.transfer.FileTransferManager;
import com.vallelia.ble.watch.custom.model.WatchPlateFileMakeConfig;
import com.vallelia.ble.watch.custom.model.WatchPlateOperation;
import com.vallelia.ble.watch.custom.model.WatchPlateScreenInfo;

import java.util.List;

public class WatchPlateAutoSetter {
    final WatchPlateSetConfig config;
    private final AutoSetOperateListener operateListener = new AutoSetOperateListener(this);

    public WatchPlateAutoSetter(WatchPlateSetConfig config) {
        this.config = config;
    }

    public void start() {
        BLEManager.registerWatchPlateOperateCallBack(operateListener);
        WatchPlateCommands.sendPlateOperation(new WatchPlateOperation(WatchPlateOperation.GET_SCREEN_INFO, null));
    }

    void handleScreenInfo(WatchPlateScreenInfo info) {
        WatchPlateFileMakeConfig makeConfig = new WatchPlateFileMakeConfig();
        makeConfig.uniqueID = config.uniqueID;
        makeConfig.width = info.width;
        makeConfig.height = info.height;
        WatchPlateCommands.sendFileMakeConfig(makeConfig);
        new FileTransferManager(config.filePath, new AutoSetTransferListener(this)).start();
    }

    void handleTranslateProgress(int progress) {
        config.stateListener.onProgress(progress);
    }

    void handleTranslateFailed() {
        unregister();
        config.stateListener.onFailed("transfer failed");
    }

    void onTranslateFinished() {
        unregister();
        config.stateListener.onSuccess();
    }

    void sendPlateFiles() {
        WatchPlateCommands.sendPlateOperation(new WatchPlateOperation(WatchPlateOperation.GET_FILE_LIST, null));
    }

    /** Sets the new face once the watch lists it. */
    void handleFileNameList(List<String> fileNames) {
        if (fileNames != null && fileNames.contains(config.uniqueID)) {
            WatchPlateCommands.sendPlateOperation(new WatchPlateOperation(WatchPlateOperation.SET_PLATE, config.uniqueID));
        } else {
            unregister();
            config.stateListener.onFailed(config.uniqueID + " not on the watch");
        }
    }

    void handleSetPlateResult(boolean success) {
        unregister();
        if (success) {
            config.stateListener.onSuccess();
        } else {
            config.stateListener.onFailed("set plate failed");
        }
    }

    private void unregister() {
        BLEManager.unregisterWatchPlateOperateCallBack(operateListener);
    }
}

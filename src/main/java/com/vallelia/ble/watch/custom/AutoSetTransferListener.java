/*
 * Turns file-transfer events into steps of the WatchPlateAutoSetter flow. Progress and failure are
 * passed on. Success either ends the run or moves it on to sending the plate files.
 */
package com.vallelia.ble.watch.custom;

import com.vallelia.ble.file.transfer.IFileTransferListener;
import com.vallelia.ble.logs.LogTool;

class AutoSetTransferListener implements IFileTransferListener {

    private WatchPlateAutoSetter setter;

    AutoSetTransferListener(WatchPlateAutoSetter setter){
        this.setter = setter;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onSuccess() {
        // With isOnlyTranslateWatchFile set to true, which is WatchPlateSetConfig's default, a
        // successful transfer finishes the flow here. Only when it is false does the flow go on to
        // sendPlateFiles.
        if (setter.config.isOnlyTranslateWatchFile)
            setter.onTranslateFinished();
        else setter.sendPlateFiles();
    }

    @Override
    public void onFailed(String message) {
        LogTool.b("WATCH_PLATE_AUTO_SET", "translatePlateFile failed, " + message);
        setter.handleTranslateFailed();
    }

    @Override
    public void onProgress(int progress) {
        setter.handleTranslateProgress(progress);
    }

}

/*
 * Forwards watch-face operation replies to WatchPlateAutoSetter. Screen info is always passed on.
 * File-list and set-plate replies are dropped when the setter's config asks only for the file
 * transfer. Current-plate and delete replies are ignored.
 */
package com.vallelia.ble.watch.custom;

import com.vallelia.ble.watch.custom.callback.WatchPlateCallBack;
import com.vallelia.ble.watch.custom.model.WatchPlateFileInfo;
import com.vallelia.ble.watch.custom.model.WatchPlateScreenInfo;

class AutoSetOperateListener implements WatchPlateCallBack.IOperateCallBack {

    AutoSetOperateListener(WatchPlateAutoSetter setter){
        this.setter = setter;
    }

    private WatchPlateAutoSetter setter;

    @Override
    public void onGetScreenInfo(WatchPlateScreenInfo info) {
        setter.handleScreenInfo(info);
    }

    @Override
    public void onGetPlateFileInfo(WatchPlateFileInfo info) {
        // The flag is read again on every reply, so changing it during a run changes which later
        // replies are forwarded.
        if (!setter.config.isOnlyTranslateWatchFile)
            setter.handleFileNameList(info.fileNameList);
    }

    @Override
    public void onSetPlate(boolean success) {
        if (!setter.config.isOnlyTranslateWatchFile)
            setter.handleSetPlateResult(success);
    }

    @Override
    public void onGetCurrentPlate(String s) {}

    @Override
    public void onDeletePlate(boolean b) {}

}

/*
 * Public, mutable settings for one automatic watch-face set run, with a toString that prints every
 * field.
 */
package com.vallelia.ble.watch.custom;

import com.vallelia.ble.watch.custom.callback.WatchPlateCallBack;

public class WatchPlateSetConfig {
    public String filePath;                // 表盘文件路径
    public String uniqueID;                // 表盘唯一标识
    /**
     * Defaults to true, so a new config asks only for the file transfer unless this flag is
     * cleared.
     */
    public boolean isOnlyTranslateWatchFile = true;
    public WatchPlateCallBack.IAutoSetPlateCallBack stateListener;

    @Override
    public String toString() {
        return "WatchPlateSetConfig{" +
                "filePath='" + filePath + '\'' +
                ", uniqueID='" + uniqueID + '\'' +
                ", isOnlyTranslateWatchFile=" + isOnlyTranslateWatchFile +
                ", stateListener=" + stateListener +
                '}';
    }
}

// Stand-in for the Idoo watch SDK's watch face callbacks (vendor SDK, not served).
package com.vallelia.ble.watch.custom.callback;

import com.vallelia.ble.watch.custom.model.WatchPlateFileInfo;
import com.vallelia.ble.watch.custom.model.WatchPlateScreenInfo;

public class WatchPlateCallBack {
    public interface IOperateCallBack {
        void onGetScreenInfo(WatchPlateScreenInfo info);

        void onGetPlateFileInfo(WatchPlateFileInfo info);

        void onSetPlate(boolean success);

        void onGetCurrentPlate(String uniqueID);

        void onDeletePlate(boolean success);
    }

    public interface IAutoSetPlateCallBack {
        void onProgress(int progress);

        void onSuccess();

        void onFailed(String reason);
    }
}

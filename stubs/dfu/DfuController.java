// Stand-in for the Realtek (Realsil) SDK's DFU controller: holds the callback that DFU events go to; runs no DFU.
package dfu;

import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

public class DfuController {

    public interface DfuHelperCallback {
        void onError(int error);

        void onStateChanged(int state, Throwable throwable);

        void onProgressChanged(DfuProgressInfo dfuProgressInfo, Throwable throwable);

        void onDeviceInfoChanged(OtaDeviceInfo otaDeviceInfo);
    }

    private final DfuHelperCallback callback;

    public DfuController(DfuHelperCallback callback) {
        this.callback = callback;
    }

    public static DfuHelperCallback getCallback(DfuController controller) {
        return controller.callback;
    }
}

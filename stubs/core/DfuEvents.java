// Stand-in for the Realtek (Realsil) SDK's DFU event listener base class.
package core;

import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

public class DfuEvents {

    public abstract static class DfuListener {
        public void onError(int error) {
        }

        public void onProcessStateChanged(int state) {
        }

        public void onProgressChanged(DfuProgressInfo dfuProgressInfo) {
        }

        public void onTargetInfoChanged(OtaDeviceInfo otaDeviceInfo) {
        }
    }
}

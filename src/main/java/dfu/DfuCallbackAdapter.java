/*
 * Relays DfuEvents.DfuListener events to the callback that DfuController.getCallback returns for
 * the held controller, and looks that callback up again on every event. When no callback is set,
 * each event is only logged and then dropped.
 */
package dfu;

import core.DfuEvents;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

public class DfuCallbackAdapter extends DfuEvents.DfuListener {
    /**
     * The controller whose callback receives every forwarded event; it is fixed at construction.
     */
    public final DfuController controller;

    public DfuCallbackAdapter(DfuController dfuController) {
        this.controller = dfuController;
    }

    @Override
    public void onError(int error) {
        if (DfuController.getCallback(this.controller) != null) {
            DfuController.getCallback(this.controller).onError(error);
        } else {
            ZLogger.v("no callback registed");
        }
    }

    @Override
    public void onProcessStateChanged(int state) {
        if (DfuController.getCallback(this.controller) != null) {
            // State and progress events are passed on with null as the second argument.
            DfuController.getCallback(this.controller).onStateChanged(state, null);
        } else {
            ZLogger.v("no callback registed");
        }
    }

    @Override
    public void onProgressChanged(DfuProgressInfo dfuProgressInfo) {
        if (DfuController.getCallback(this.controller) != null) {
            DfuController.getCallback(this.controller).onProgressChanged(dfuProgressInfo, null);
        } else {
            ZLogger.v("no callback registed");
        }
    }

    @Override
    public void onTargetInfoChanged(OtaDeviceInfo otaDeviceInfo) {
        if (DfuController.getCallback(this.controller) != null) {
            DfuController.getCallback(this.controller).onDeviceInfoChanged(otaDeviceInfo);
        } else {
            ZLogger.v("no callback registed");
        }
    }
}

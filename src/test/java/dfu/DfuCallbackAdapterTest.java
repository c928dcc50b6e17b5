/*
 * Checks that DfuCallbackAdapter passes DFU SDK events on to the callback held by a DfuController,
 * and that it only logs when that callback is null.
 */
package dfu;

import static org.junit.Assert.assertEquals;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DfuCallbackAdapterTest {

    @Test
    public void forwardsEachEventToTheRegisteredCallback() {
        List<Object> seen = new ArrayList<>();
        // Records each callback in arrival order, so a single list comparison checks both the
        // mapping and the order.
        DfuController controller = new DfuController(new DfuController.DfuHelperCallback() {
            public void onError(int error) {
                seen.add("error " + error);
            }

            public void onStateChanged(int state, Throwable throwable) {
                seen.add("state " + state + " " + throwable);
            }

            public void onProgressChanged(DfuProgressInfo info, Throwable throwable) {
                seen.add(info);
            }

            public void onDeviceInfoChanged(OtaDeviceInfo info) {
                seen.add(info);
            }
        });
        DfuCallbackAdapter adapter = new DfuCallbackAdapter(controller);
        DfuProgressInfo progress = new DfuProgressInfo();
        OtaDeviceInfo device = new OtaDeviceInfo();
        adapter.onError(260);
        // A process state change arrives with no throwable, which shows as null.
        adapter.onProcessStateChanged(523);
        adapter.onProgressChanged(progress);
        adapter.onTargetInfoChanged(device);
        // The progress and device objects passed in are expected back, in call order.
        assertEquals(List.of("error 260", "state 523 null", progress, device), seen);
    }

    @Test
    public void onlyLogsWhenNoCallbackIsRegistered() {
        // A controller built with a null callback.
        DfuCallbackAdapter adapter = new DfuCallbackAdapter(new DfuController(null));
        adapter.onError(1);
        adapter.onProcessStateChanged(2);
        adapter.onProgressChanged(new DfuProgressInfo());
        adapter.onTargetInfoChanged(new OtaDeviceInfo());
        // Each of the four calls logs this message once under ZLogger's tag, spelled as the
        // adapter logs it.
        assertEquals(4, ShadowLog.getLogsForTag(ZLogger.TAG).stream()
                .filter(l -> l.msg.equals("no callback registed")).count());
    }
}

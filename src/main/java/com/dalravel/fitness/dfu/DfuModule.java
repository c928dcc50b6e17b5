/*
 * React Native module, registered under the name "Dfu", that runs a Nordic DFU firmware update on
 * a Bluetooth device from a zip file. startDFU configures a DfuServiceInitiator and starts
 * DfuService in the background. The service reports back through mDfuProgressListener, which is
 * registered on host resume and unregistered on host destroy, so events only arrive while it is
 * registered. The listener logs each stage to JS through Utils.logToJS and emits
 * "onFirmwareUpgradeProgress", "onFirmwareUpgradeSuccess" and "onFirmwareUpgradeError" device
 * events for the JS side.
 */
package com.dalravel.fitness.dfu;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.dalravel.fitness.general.Utils;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private final ReactApplicationContext _reactContext;

    public DfuModule(final ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addLifecycleEventListener(this);
        this._reactContext = reactContext;

        // On Android O and later, notifications need a channel, so the channel the DFU service
        // posts its progress notification to is created once, when the module is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(reactContext);
        }
    }

    public void startDFU(final String deviceAddress, final String deviceName, final String filePath) {
        // The initiator is built fresh on each call, so settings never carry over between updates,
        // and keepBond is off.
        final DfuServiceInitiator initiator = new DfuServiceInitiator(deviceAddress)
                .setKeepBond(false);
        // A null name leaves the library's default device name in place.
        if (deviceName != null) {
            initiator.setDeviceName(deviceName);
        }
        // Lets the library use the experimental buttonless DFU service on devices with Secure DFU,
        // so the device can be switched into DFU mode without a button press.
        initiator.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        // filePath must point to a DFU zip package on the phone.
        initiator.setZip(filePath);

        // Returns at once: the update runs inside DfuService, and its outcome reaches JS only
        // through mDfuProgressListener.
        initiator.start(this._reactContext, DfuService.class);
    }

    @Override
    public void onHostResume() {
        // Activity `onResume`
        DfuServiceListenerHelper.registerProgressListener(this._reactContext, this.mDfuProgressListener);

    }

    @Override
    public void onHostPause() {
        // Activity `onPause`

    }

    @Override
    public void onHostDestroy() {
        // Activity `onDestroy`
        DfuServiceListenerHelper.unregisterProgressListener(this._reactContext, mDfuProgressListener);
    }

    @Override
    public String getName() {
        return "Dfu";
    }

    /**
     * Adapter with per-event callbacks: stage events are only logged, while completion, abort,
     * error and progress also emit JS device events.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Utils.logToJS(_reactContext, "onDeviceConnecting: " + deviceAddress);
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            Utils.logToJS(_reactContext, "onDfuProcessStarting: " + deviceAddress);
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            Utils.logToJS(_reactContext, "onEnablingDfuMode: " + deviceAddress);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            Utils.logToJS(_reactContext, "onFirmwareValidating: " + deviceAddress);
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            Utils.logToJS(_reactContext, "onDeviceDisconnecting: " + deviceAddress);
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            Utils.logToJS(_reactContext, "onDfuCompleted: " + deviceAddress);

            // JS is told of success before the notification is cleared.
            handleSuccess();

            // Handler() binds to the looper of the thread running this callback. The cancel runs
            // 200 ms later rather than inline, so it happens after this callback has returned.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // upload process was completed, cancel the DFU notification
                    final NotificationManager manager = (NotificationManager) _reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The id must match the notification id the DFU service uses, or nothing is
                    // cancelled.
                    manager.cancel(DfuBaseService.NOTIFICATION_ID);
                }
            }, 200);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            Utils.logToJS(_reactContext, "onDfuAborted: " + deviceAddress);

            // An abort goes out as an error event whose payload is the plain string
            // "onDfuAborted".
            handleError("onDfuAborted");
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {

            // Payload shape for "onFirmwareUpgradeProgress": the float speeds are widened to
            // double, and currentPart/partsTotal give the part being sent out of the total parts.
            final WritableMap params = new WritableNativeMap();
            params.putString("deviceAddress", deviceAddress);
            params.putInt("percent", percent);
            params.putDouble("speed", speed);
            params.putDouble("avgSpeed", avgSpeed);
            params.putInt("currentPart", currentPart);
            params.putInt("partsTotal", partsTotal);

            DfuModule
                    .this._reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("onFirmwareUpgradeProgress", params);

        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // Each label is joined to its value with no separator, so a line reads like "error"
            // followed directly by the code number.
            Utils.logToJS(_reactContext, "onError: " + "\n" +
                    "deviceAddress" + deviceAddress + "\n" +
                    "error" + error + "\n" +
                    "errorType" + errorType + "\n" +
                    "message" + message);

            // Only the library's message text reaches JS; the numeric error and errorType appear
            // only in the log.
            handleError("onError: " + message);
        }

        // Emits with a null payload, so JS listeners receive no data with the success event.
        private void handleSuccess() {
            DfuModule.this
                    ._reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("onFirmwareUpgradeSuccess", null);
        }

        // The payload is a bare string rather than a map.
        private void handleError(String message) {
            DfuModule.this
                    ._reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("onFirmwareUpgradeError", message);
        }
    };

}

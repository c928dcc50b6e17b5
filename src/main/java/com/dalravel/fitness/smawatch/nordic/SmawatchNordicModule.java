/*
 * Bridges the React Native layer to a watch driven through the shared SmaManager singleton. Each
 * exposed method either forwards to DeviceModule, writes a command or data request through
 * SmaManager, or resolves at once without touching the watch. Replies from the watch never come
 * back from the write call itself. They arrive through SmaManager callbacks: four long-lived ones
 * that initialize registers and destroy removes, plus short-lived ones that a method adds just
 * before it issues its request. initialize must run before connect, which dereferences the connect
 * callback. Connection state is read from the shared StatusHelper, while this module keeps only a
 * bind flag and a find toggle.
 */
package com.dalravel.fitness.smawatch.nordic;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.bestmafen.easeblelib.entity.EaseDevice;
import com.bestmafen.easeblelib.scanner.EaseScanCallback;
import com.bestmafen.easeblelib.scanner.EaseScanner;
import com.bestmafen.easeblelib.scanner.ScanOption;
import com.bestmafen.easeblelib.scanner.ScannerFactory;
import com.bestmafen.smablelib.component.SimpleSmaCallback;
import com.bestmafen.smablelib.component.SmaManager;
import com.bestmafen.smablelib.entity.SmaAlarm;
import com.bestmafen.smablelib.entity.SmaSedentarinessSettings;
import com.bestmafen.smablelib.entity.SmaTime;
import com.bestmafen.smablelib.entity.SmaUserInfo;
import com.bestmafen.smablelib.entity.SmaWeatherForecast;
import com.bestmafen.smablelib.entity.SmaWeatherRealTime;
import com.bestmafen.smablelib.util.SmaBleUtils;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dalravel.fitness.MainApplication;
import com.dalravel.fitness.dfu.DfuModule;
import com.dalravel.fitness.general.DeviceModule;
import com.dalravel.fitness.general.HeartRateConfig;
import com.dalravel.fitness.general.NotificationSender;
import com.dalravel.fitness.general.SdkConfiguration;
import com.dalravel.fitness.general.Utils;
import com.dalravel.fitness.helpers.StatusHelper;
import com.dalravel.fitness.smawatch.nordic.callbacks.CameraCallback;
import com.dalravel.fitness.smawatch.nordic.callbacks.CmdBindCallback;
import com.dalravel.fitness.smawatch.nordic.callbacks.CmdConnectCallback;
import com.dalravel.fitness.smawatch.nordic.callbacks.FindPhoneCallback;
import com.dalravel.fitness.smawatch.nordic.callbacks.GetDeviceInfoCallback;
import com.dalravel.fitness.smawatch.nordic.callbacks.GetInitialActivityValuesCallback;
import com.dalravel.fitness.smawatch.nordic.callbacks.GetLiveDataCallback;
import com.dalravel.fitness.smawatch.nordic.callbacks.SyncCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class SmawatchNordicModule extends DeviceModule {
    /**
     * Built in initialize and used by connect to hold the target Bluetooth device, emit status
     * events and arm the bind timeout. connect dereferences it without a null check, so initialize
     * has to run first.
     */
    private CmdConnectCallback _cmdConnectCallback;
    /**
     * Receives the device-info replies that getActiveDevice requests. getActiveDevice checks it
     * for null, so before initialize that method resolves null and writes nothing.
     */
    private GetDeviceInfoCallback _deviceInfoCallback;
    private CameraCallback _cameraCallback;
    private FindPhoneCallback _findPhoneCallback;
    /**
     * True once connect has issued a bind, and cleared again by initialize and unbind. While it is
     * true, connect takes the quick hand-over path instead of discovery plus bind.
     */
    private boolean _wasConnected = false;
    /**
     * Find toggle. triggerAntiLost flips it before each of its two writes, so one call sends the
     * opposite value and then restores the starting value. initialize resets it to false.
     */
    private boolean _isFinding = false;

    public SmawatchNordicModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // initialize compares this name with the one stored in SdkConfiguration and then stores it
        // there. It is also the module name seen from JS.
        return "SmawatchNordic";
    }

    @Override
    @ReactMethod
    public void initialize(Promise promise) {
        // setInitialized runs before the name comparison, so the flag is set whether or not
        // SmaManager.init runs below.
        String sdkName = SdkConfiguration.getInstance().getSdkName();
        SdkConfiguration.getInstance().setInitialized(true);
        // SmaManager.init runs only when the stored SDK name differs from this module's name,
        // including when none was stored yet. When this module was the last one configured, the
        // manager is taken as already set up and init is skipped.
        if (!Objects.equals(sdkName, this.getName())) {
            SmaManager.getInstance().init(this.getReactApplicationContext());
        }
        // Each callback is added to the shared manager so that device events reach it. destroy
        // removes these exact instances, so the fields must still refer to them when destroy runs.
        _cmdConnectCallback = new CmdConnectCallback(this.getReactApplicationContext());
        SmaManager.getInstance().addSmaCallback(_cmdConnectCallback);

        _deviceInfoCallback = new GetDeviceInfoCallback(this.getReactApplicationContext());
        SmaManager.getInstance().addSmaCallback(_deviceInfoCallback);

        _cameraCallback = new CameraCallback(this.getReactApplicationContext());
        SmaManager.getInstance().addSmaCallback(_cameraCallback);

        _findPhoneCallback = new FindPhoneCallback(this.getReactApplicationContext());
        SmaManager.getInstance().addSmaCallback(_findPhoneCallback);

        // Clearing both flags makes the next connect take the regular discovery-and-bind path and
        // the next triggerAntiLost start from false.
        _wasConnected = false;
        _isFinding = false;
        // The name is stored before it is broadcast, so receivers of the broadcast that query
        // SdkConfiguration see this module as the active one. The promise resolves with the module
        // name.
        SdkConfiguration.getInstance().setSdkName(this.getName());
        SdkConfiguration.getInstance().broadcastSdkName(MainApplication.getAppContext());
        promise.resolve(this.getName());
    }

    @Override
    @ReactMethod
    public void broadcastNotificationSettings(String notificationSettings, ReadableMap map, Promise promise) {
        // These forwarders are declared here so that React Native exposes them on this module.
        // Their behaviour comes entirely from DeviceModule.
        super.broadcastNotificationSettings(notificationSettings, map, promise);
    }

    @Override
    @ReactMethod
    public void updateBleConnectionStatus(Promise promise) {
        super.updateBleConnectionStatus(promise);
    }

    @Override
    @ReactMethod
    public void isLowRamDevice(Promise promise) {
        super.isLowRamDevice(promise);
    }

    @Override
    @ReactMethod
    public void destroy(Promise promise) {
        // The four callbacks are removed before close, so they receive nothing from the shutdown
        // that follows. Callbacks added per request elsewhere are not touched here. The promise
        // resolves with the module name.
        SmaManager.getInstance().removeSmaCallback(_cmdConnectCallback);
        SmaManager.getInstance().removeSmaCallback(_deviceInfoCallback);
        SmaManager.getInstance().removeSmaCallback(_cameraCallback);
        SmaManager.getInstance().removeSmaCallback(_findPhoneCallback);
        SmaManager.getInstance().close(true);
        promise.resolve(this.getName());
    }

    @Override
    @ReactMethod
    public synchronized void getNotificationServicePermissionStatus(Promise promise) {
        super.getNotificationServicePermissionStatus(promise);
    }

    @Override
    @ReactMethod
    public synchronized void changeNotificationPermission(Promise promise) {
        super.changeNotificationPermission(promise);
    }

    @Override
    @ReactMethod
    public synchronized void isNotificationServiceRunning(Promise promise) {
        super.isNotificationServiceRunning(promise);
    }

    @Override
    @ReactMethod
    public boolean isNotificationServiceEnabled() {
        return super.isNotificationServiceEnabled();
    }

    @Override
    @ReactMethod
    public synchronized void reEnableNotificationService(Promise promise) {
        super.reEnableNotificationService(promise);
    }

    @Override
    @ReactMethod
    public void isBluetoothEnabled(Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "isBluetoothEnabled");
            // A null adapter resolves false instead of rejecting. Only an exception thrown while
            // checking leads to a rejection.
            BluetoothAdapter bluetoothAdapter = Utils.getBluetoothAdapter(this.getReactApplicationContext());
            if (bluetoothAdapter != null) {
                promise.resolve(bluetoothAdapter.isEnabled());
            } else {
                promise.resolve(false);
            }
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void scan(Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "scan");
            JsonArray devices = new JsonArray();
            // Each scan call builds its own scanner, held only in this local. stopScan therefore
            // has no reference to it, and the scan ends when its own period runs out.
            EaseScanner easeScanner = ScannerFactory.createScanner();

            // Scans for 10 000 ms with a minimum RSSI of -80, and only for the listed advertised
            // names. Each name is listed in two letter cases.
            ScanOption scanOption = new ScanOption()
                    .scanPeriod(10 * 1000)
                    .minRssi(-80)
                    .specifyNames(new ArrayList<>(Arrays.asList("E2000", "e2000", "B3C", "b3C")));

            easeScanner.setScanOption(scanOption);
            easeScanner.setEaseScanCallback(new EaseScanCallback() {
                // Per-scan set of addresses already reported. A new scan call starts with an empty
                // set, so the same watch is reported again in the next scan.
                private final Set<String> _foundAddresses = new HashSet<>();

                @Override
                public void onDeviceFound(EaseDevice device) {
                    // The JSON object is built for every advert, but it is kept and emitted only
                    // for an address not seen before in this scan.
                    String address = device.device.getAddress();
                    JsonObject json = new JsonObject();
                    json.addProperty("id", address);
                    json.addProperty("name", device.device.getName());
                    // Set.add returns false for an address that is already present. If one watch
                    // advertises three times, the first advert adds one list entry and emits one
                    // bleDeviceFound event, and the other two are dropped.
                    if (_foundAddresses.add(address)) {
                        devices.add(json);
                        SmawatchNordicModule.this.getReactApplicationContext()
                                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("bleDeviceFound", Utils.convertJsonToMap(json));
                    }
                }

                @Override
                public void onScanStart(boolean succeed) {
                    // The promise settles only here, with every device collected so far. A true
                    // report settles nothing, so during the scan the JS side learns about devices
                    // through the bleDeviceFound events.
                    if (!succeed) {
                        promise.resolve(Utils.convertJsonToArray(devices));
                    }
                }

                // Left empty, so a Bluetooth-off report does not settle the promise. Only a false
                // onScanStart can settle it.
                @Override
                public void onBluetoothDisabled() {
                }
            });
            easeScanner.startScan(true);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void stopScan(Promise promise) {
        // Resolves without stopping anything, since scan keeps no reference to the scanner it
        // created.
        promise.resolve(null);
    }

    @Override
    @ReactMethod
    public void connect(String mac, Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "connect");
            // Inform app about being already connected
            if (this.isConnected()) {
                Intent intent = new Intent("com.dalravel.fitness.ON_DEVICE_CONNECTED");
                intent.putExtra("id", mac);
                MainApplication.getAppContext().sendBroadcast(intent);
                SdkConfiguration.getInstance().setDeviceId(mac);
            }
            // Instant handover after temporary disconnection
            if (_wasConnected) {
                // Hand-over path, used after a bind was already issued. The address is written
                // straight into the library connector instead of binding again. The status event
                // then reads connecting, and after 3000 ms whatever StatusHelper holds by then is
                // re-emitted, mirrored into NotificationSender and followed by a resolve.
                SmaManager.getInstance().mEaseConnector.mAddress = mac;
                _cmdConnectCallback.emitConnectionStatus(StatusHelper.BLE_CONNECTING);
                Utils.setTimeout(() -> {
                    _cmdConnectCallback.emitConnectionStatus(StatusHelper.getInstance().getBleStatus());
                    NotificationSender.getInstance().setIsSmawatchNordicConnected(this.isConnected());
                    promise.resolve(null);
                }, 3000);
            }
            // Regular connection flow
            else {
                // The flag is set before the bind has any result, so NotificationSender treats the
                // watch as connected while the connection is still in progress.
                NotificationSender.getInstance().setIsSmawatchNordicConnected(true);
                _cmdConnectCallback.onConnecting();
                BluetoothAdapter bluetoothAdapter = Utils.getBluetoothAdapter(this.getReactApplicationContext());
                // A Bluetooth device already stored in the callback is reused. Only when none is
                // held, and an adapter exists, is one created from mac.
                if (_cmdConnectCallback.getBleDevice() == null && bluetoothAdapter != null) {
                    _cmdConnectCallback.setBleDevice(bluetoothAdapter.getRemoteDevice(mac));
                }
                // Classic discovery runs for about one second and is cancelled in the delayed step
                // below, before the bind is issued.
                BluetoothAdapter.getDefaultAdapter().startDiscovery();
                Utils.setTimeout(() -> {
                    BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    // A new bind callback is added on every regular connect and is handed the
                    // connect callback so the two can work together.
                    SmaManager.getInstance().addSmaCallback(new CmdBindCallback(this.getReactApplicationContext(), _cmdConnectCallback));
                    // Dereferences the stored device. If none could be stored because the adapter
                    // was null, this throws inside the timer task rather than inside the
                    // surrounding try.
                    Utils.logToJS(this.getReactApplicationContext(), "Attempting connection to device: " + _cmdConnectCallback.getBleDevice().toString());
                    SmaManager.getInstance().bindWithDevice(_cmdConnectCallback.getBleDevice());
                    // Set as soon as the bind is issued, before any result is known, so the next
                    // connect takes the hand-over path even if this attempt fails.
                    _wasConnected = true;
                    // Arms a 30 000 ms timeout on the connect callback. The promise below resolves
                    // right after the bind request, so the actual outcome reaches JS only through
                    // status events.
                    _cmdConnectCallback.handleTimeout(30000);
                    promise.resolve(null);
                }, 1000);
            }
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void bind(Promise promise) {
        try {
            // No bind command is sent here, because binding is part of connect. This only reports
            // whether the shared status currently reads connected.
            if (this.isConnected()) {
                Utils.logToJS(this.getReactApplicationContext(), "bind");
                promise.resolve(null);
            } else {
                promise.reject("bind error: ", "device disconnected");
            }
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void unbind(Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "unbind");
            // Cleared first, so that the next connect goes through full discovery and bind instead
            // of the hand-over path.
            _wasConnected = false;
            Intent intent = new Intent("com.dalravel.fitness.ON_DEVICE_SHOULD_DISCONNECT");
            MainApplication.getAppContext().sendBroadcast(intent);
            // The disconnected status is emitted to JS and stored in StatusHelper right away,
            // without waiting for the watch. From here on isConnected returns false and every
            // method guarded by it rejects.
            SmaManager.getInstance().unbind();
            JsonObject json = new JsonObject();
            json.addProperty("connectionStatus", StatusHelper.BLE_DISCONNECTED);
            this.getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("bleConnectionStatus", Utils.convertJsonToMap(json));
            StatusHelper.getInstance().setBleStatus(StatusHelper.BLE_DISCONNECTED);
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void getActiveDevice(Promise promise) {
        try {
            if (this.isConnected() && _deviceInfoCallback != null) {
                Utils.logToJS(this.getReactApplicationContext(), "getActiveDevice");
                // The callback is refreshed before the two requests are written, so it is ready
                // for their replies. The promise resolves at once, and the device data reaches JS
                // through that callback.
                _deviceInfoCallback.refreshActiveDeviceInfo();

                SmaManager.getInstance().write((byte) 2, (byte) 8);
                SmaManager.getInstance().write((byte) 2, (byte) 10);
                promise.resolve(null);
            } else {
                promise.resolve(null);
            }
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void setDesignSetting(int rotation, Promise promise) {
        try {
            // Only logs. The rotation argument is not sent to the watch.
            Utils.logToJS(this.getReactApplicationContext(), "setDesignSetting");
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void startSync(Promise promise) {
        try {
            if (this.isConnected()) {
                Utils.logToJS(this.getReactApplicationContext(), "startSync");
                // The device time is updated before the sync callback is added and five data kinds
                // are requested in one readData call. The promise resolves without waiting, so the
                // synced data reaches JS only through SyncCallback.
                SmawatchNordicUtils.updateDeviceTime();
                SmaManager.getInstance().addSmaCallback(new SyncCallback(this.getReactApplicationContext()));
                SmaManager.getInstance().readData(new byte[]{65, 67, 69, 73, 76});
                promise.resolve(null);
            } else {
                promise.reject("startSync error: ", "startSync error: device disconnected");
            }
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("startSync error: ", error.getLocalizedMessage());
        }
    }

    @ReactMethod
    public void startSyncBlocking(Promise promise) {
        try {
            if (this.isConnected()) {
                Utils.logToJS(this.getReactApplicationContext(), "startSyncBlocking");
                SmawatchNordicUtils.updateDeviceTime();
                // Same sequence as startSync, except that the promise is handed to SyncCallback
                // and nothing resolves it here. Settling is left to that callback, which lets the
                // JS caller wait for the sync to finish.
                SmaManager.getInstance().addSmaCallback(new SyncCallback(this.getReactApplicationContext(), promise));
                SmaManager.getInstance().readData(new byte[]{65, 67, 69, 73, 76});
            } else {
                promise.reject("startSyncBlocking error: ", "startSyncBlocking error: device disconnected");
            }
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("startSyncBlocking error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    // Unused for Smawatch Nordic
    public void startActivitySync(Promise promise) {
        try {
            if (this.isConnected()) {
                Utils.logToJS(this.getReactApplicationContext(), "startActivitySync");
                promise.resolve(null);
            } else {
                promise.reject("startActivitySync error: ", "startActivitySync error: device disconnected");
            }
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void prepareActivity(Promise promise) {
        try {
            if (this.isConnected()) {
                Utils.logToJS(this.getReactApplicationContext(), "prepareActivity");
                // Sets the heart-rate configuration with explicit arguments for the duration of
                // the activity. cleanUpActivity later calls the no-argument form. The promise is
                // handed to the callback, which settles it when the requested data arrives.
                SmawatchNordicUtils.setupHeartRateConfig(1, 1);
                SmaManager.getInstance().addSmaCallback(new GetInitialActivityValuesCallback(this.getReactApplicationContext(), promise));
                SmaManager.getInstance().readData(new byte[]{65});
            } else {
                promise.reject("prepareActivity error: ", "prepareActivity error: device disconnected");
            }
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @ReactMethod
    public void cleanUpActivity(Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "cleanUpActivity");
            // Runs whether or not a watch is connected and has no connection check. It is the
            // counterpart of the call in prepareActivity.
            SmawatchNordicUtils.setupHeartRateConfig();
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    // Unused for Smawatch Nordic
    public void startRealTimeActivity(int activityType, Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "startRealTimeActivity");
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    // Unused for Smawatch Nordic
    public void pauseRealTimeActivity(Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "pauseRealTimeActivity");
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    // Unused for Smawatch Nordic
    public void resumeRealTimeActivity(Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "resumeRealTimeActivity");
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    // Unused for Smawatch Nordic
    public void stopRealTimeActivity(ReadableMap reactMap, Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "stopRealTimeActivity");
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void setBioProfile(ReadableMap userProfile, Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "setBioProfile");
            SmaUserInfo smaUserInfo = new SmaUserInfo();
            // All four values must be present as numbers. A missing key throws inside the try, so
            // the promise is rejected and nothing is written.
            smaUserInfo.gender = userProfile.getInt("gender");
            smaUserInfo.age = userProfile.getInt("age");
            smaUserInfo.height = userProfile.getInt("height");
            smaUserInfo.weight = userProfile.getInt("weight");
            SmaManager.getInstance().write((byte) 2, (byte) 16, smaUserInfo);
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    // Unused for Smawatch Nordic
    public void getDeviceCapabilities(Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "getDeviceCapabilities");
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void updateSettings(ReadableMap settings, Promise promise) {
        try {
            if (this.isConnected()) {
                Utils.logToJS(this.getReactApplicationContext(), "updateSettings");
                // The stride value is read and then never sent.
                int measurementSystem = settings.getInt("measurementSystem");
                int stride = settings.getInt("stride"); // Unused for SmaWatch
                int languageId = settings.getInt("languageId");
                // measurementSystem is written under two different commands, with the language
                // update in between. All three values are read first, so a missing key rejects
                // before anything is written.
                SmaManager.getInstance().write((byte) 2, (byte) 69, measurementSystem, 1);
                SmawatchNordicUtils.updateDeviceLanguage(languageId);
                SmaManager.getInstance().write((byte) 2, (byte) 76, measurementSystem, 1);
                promise.resolve(null);
            } else {
                promise.reject("updateSettings error: ", "updateSettings error: device disconnected");
            }
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void setStepsGoal(int goal, Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "setStepsGoal");
            // Writes the goal without a connection check, unlike the settings and alarm methods.
            SmaManager.getInstance().write((byte) 2, (byte) 5, goal, 4);
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    // Unused for Smawatch Nordic
    public void setSleepGoal(int goal, Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "setSleepGoal");
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    // Unused for Smawatch Nordic
    public void restart(Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "restart");
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void setDoNotDisturb(boolean doNotDisturb, Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "setDoNotDisturb");
            // The boolean is written as-is. There is no connection check, so a failed write shows
            // only as a rejection from an exception.
            SmaManager.getInstance().write((byte) 2, (byte) 43, doNotDisturb);
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void setAntiLost(boolean enable, Promise promise) {
        Utils.logToJS(this.getReactApplicationContext(), "setAntiLost");
        // The anti-lost switch is written before any other check, so it is sent even when the
        // phone number cannot be read below.
        SmaManager.getInstance().write((byte) 2, (byte) 32, enable);
        TelephonyManager telephonyManager = (TelephonyManager) MainApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            promise.resolve(null);
            return;
        }
        // The early return happens only when all three permissions are missing. Holding any one of
        // them is enough to go on and read the line number.
        if (ActivityCompat.checkSelfPermission(MainApplication.getAppContext(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(MainApplication.getAppContext(), Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(MainApplication.getAppContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            promise.resolve(null);
            return;
        }
        String phoneNumber = telephonyManager.getLine1Number();
        // getLine1Number can return null, for example when no number is stored on the SIM. Nothing
        // extra is sent then, and the promise still resolves.
        if (phoneNumber != null) {
            SmaManager.getInstance().setAntiLostTel("", phoneNumber);
        }
        promise.resolve(null);
    }

    @Override
    @ReactMethod
    public void triggerAntiLost(Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "triggerAntiLost");
            // The assignment flips _isFinding and passes the new value to the write. Starting from
            // false, this write sends true, and the write after the wait sends false.
            SmaManager.getInstance().write((byte) 4, (byte) 97, _isFinding = !_isFinding);

            // Blocks the calling thread for about 10 000 ms in one-second sleeps. An interrupt
            // re-sets the interrupt flag, but the loop ends only at the deadline, so the second
            // write always comes about ten seconds after the first.
            long endTimeMillis = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < endTimeMillis) {
                try {
                    Thread.sleep(1_000);
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                }
            }

            SmaManager.getInstance().write((byte) 4, (byte) 97, _isFinding = !_isFinding);
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    // Unused for Smawatch Nordic
    public void setReminderMode(int reminder, Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "setReminderMode");
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void setHeartRateSensorMode(boolean enable, Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "setHeartRateSensorMode");
            // The flag is stored in the shared HeartRateConfig before the utility pushes that
            // whole configuration to the watch, so the other stored fields are sent unchanged.
            HeartRateConfig.getInstance().setEnabled(enable);
            SmawatchNordicUtils.setupHeartRateConfig();
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void setHeartRateConfig(ReadableMap config, Promise promise) {
        try {
            // ensureConnection receives the promise and returns false when it cannot proceed, in
            // which case this method stops without settling the promise itself.
            if (!ensureConnection(promise)) return;
            // All four fields are stored in the shared configuration before the single push below.
            // A missing key rejects part-way through, leaving the fields read so far stored but
            // not sent.
            HeartRateConfig.getInstance().setEnabled(config.getBoolean("isEnabled"));
            HeartRateConfig.getInstance().setStartHour(config.getInt("startHour"));
            HeartRateConfig.getInstance().setEndHour(config.getInt("endHour"));
            HeartRateConfig.getInstance().setInterval(config.getInt("interval"));
            SmawatchNordicUtils.setupHeartRateConfig();
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("setHeartRateConfig error", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    // Unused for Smawatch Nordic
    public void setSpO2Config(ReadableMap reactMap, Promise promise) {
        promise.resolve(null);
    }

    @Override
    @ReactMethod
    public void setUpHandGesture(boolean enable, Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "setUpHandGesture");
            // The boolean is written without a connection check.
            SmaManager.getInstance().write((byte) 2, (byte) 53, enable);
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    // Unused for Smawatch Nordic
    public void setEnableMusicControls(boolean enable, Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "setEnableMusicControls");
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    // Unused for Smawatch Nordic
    public void showMusicControls(Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "showMusicControls");
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    // Unused for Smawatch Nordic
    public void hideMusicControls(Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "hideMusicControls");
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    // Unused for Smawatch Nordic
    public void setFindMyPhone(boolean enable, Promise promise) {
        promise.resolve(null);
    }

    @Override
    @ReactMethod
    public void setNotifications(ReadableMap notifications, Promise promise) {
        try {
            // Asks the base module to broadcast the notification settings before the two switches
            // are written.
            super.requestNotificationSettingsBroadcast();
            // The first write carries only the call flag. The second is true when any of the seven
            // flags is set. With only SMS enabled, the first sends false and the second sends
            // true.
            SmaManager.getInstance().write((byte) 2, (byte) 38, notifications.getBoolean("notifyOnIncomingCall"));
            // The OR chain short-circuits, so keys after the first true one are never read. A
            // missing key throws only if every key before it is false. The promise then resolves
            // with true rather than null.
            SmaManager.getInstance().write((byte) 2, (byte) 39,
                    notifications.getBoolean("notifyOnIncomingCall")
                            || notifications.getBoolean("notifyOnIncomingSms")
                            || notifications.getBoolean("notifyOnIncomingWhatsapp")
                            || notifications.getBoolean("notifyOnIncomingTwitter")
                            || notifications.getBoolean("notifyOnIncomingFacebook")
                            || notifications.getBoolean("notifyOnIncomingCalendar")
                            || notifications.getBoolean("notifyOnIncomingSkype"));
            promise.resolve(true);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void setCameraControlsState(boolean enableCameraControls, Promise promise) {
        try {
            if (this.isConnected()) {
                Utils.logToJS(this.getReactApplicationContext(), "setCameraControlsState");
                // Guarded by the connection check, so when disconnected the promise rejects and
                // nothing is written.
                SmaManager.getInstance().write((byte) 2, (byte) 66, enableCameraControls);
                promise.resolve(null);
            } else {
                promise.reject("setCameraControlsState error: ", "setCameraControlsState error: device disconnected");
            }
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void getLiveData(Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "getLiveData");
            // A new callback is added on every call before two data kinds are requested. The
            // promise resolves with true at once, and the values reach JS through that callback.
            SmaManager.getInstance().addSmaCallback(new GetLiveDataCallback(this.getReactApplicationContext()));
            SmaManager.getInstance().readData(new byte[]{65, 67});
            promise.resolve(true);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void setAlarms(ReadableArray alarms, Promise promise) {
        try {
            if (this.isConnected()) {
                Utils.logToJS(this.getReactApplicationContext(), "setAlarms");
                // resetAlarms runs before the list is built, so it also runs for an empty array,
                // in which case nothing else is written.
                SmawatchNordicUtils.resetAlarms();
                List<SmaAlarm> smaAlarms = new ArrayList<>();
                for (int i = 0; i < alarms.size(); i++) {
                    Utils.logToJS(this.getReactApplicationContext(), alarms.toString());
                    ReadableMap alarm = alarms.getMap(i);
                    SmaAlarm smaAlarm = new SmaAlarm();
                    // The calendar starts at the current moment in the library's default time
                    // zone, and only hour and minute are replaced. At 10:15:42 today, an alarm of
                    // hour 7 and minute 30 keeps today's date, 42 seconds and the current
                    // milliseconds.
                    Calendar calendar = Calendar.getInstance(SmaBleUtils.getDefaultTimeZone());
                    calendar.set(Calendar.HOUR_OF_DAY, alarm.getInt("hour"));
                    calendar.set(Calendar.MINUTE, alarm.getInt("minute"));
                    smaAlarm.setTime(calendar.getTimeInMillis());
                    // The tag joins hour, minute and repeat with dashes. Hour 7, minute 30 and
                    // repeat 127 give "7-30-127". The id is the alarm's index in the incoming
                    // array.
                    smaAlarm.setTag(alarm.getInt("hour") + "-" + alarm.getInt("minute") + "-" + alarm.getInt("repeat"));
                    smaAlarm.setId(i);
                    smaAlarm.setRepeat(alarm.getInt("repeat"));
                    smaAlarm.setEnabled(alarm.getBoolean("isEnabled") ? 1 : 0);
                    smaAlarms.add(smaAlarm);
                }
                // The list is empty only when the incoming array is empty, because every element
                // either adds one alarm or throws.
                if (smaAlarms.size() < 1) {
                    promise.resolve(null);
                } else {
                    SmaManager.getInstance().write((byte) 2, (byte) 44, smaAlarms);
                    promise.resolve(null);
                }
            } else {
                promise.reject("setAlarms error: ", "setAlarms error: device disconnected");
            }
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void setLongSitReminder(ReadableMap reminder, Promise promise) {
        try {
            if (this.isConnected()) {
                Utils.logToJS(this.getReactApplicationContext(), "setLongSitReminder");
                SmaSedentarinessSettings smaSedentarinessSettings = new SmaSedentarinessSettings();
                // Only the first enable, start and end slot is filled from the map. Start and end
                // are whole hours.
                smaSedentarinessSettings.setEnabled1(reminder.getBoolean("isEnabled") ? 1 : 0);
                smaSedentarinessSettings.setStart1(reminder.getInt("startHour"));
                smaSedentarinessSettings.setEnd1(reminder.getInt("endHour"));
                smaSedentarinessSettings.setRepeat(reminder.getInt("repeat"));
                smaSedentarinessSettings.setInterval(reminder.getInt("interval"));
                smaSedentarinessSettings.setThreshold(reminder.getInt("threshold"));
                SmaManager.getInstance().write((byte) 2, (byte) 42, smaSedentarinessSettings);
                promise.resolve(null);
            } else {
                promise.reject("setLongSitReminder error: ", "setLongSitReminder error: device disconnected");
            }
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void retryWeatherSync(Promise promise) {
        super.retryWeatherSync(promise);
    }

    @Override
    @ReactMethod
    public void setWeather(ReadableMap reactMap, Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "setWeather");
            // The time is set to a new SmaTime built with its default constructor. The numeric
            // fields are copied from the map, where curTem and code become temperature and weather
            // code.
            SmaWeatherRealTime weather = new SmaWeatherRealTime();
            weather.time = new SmaTime();
            weather.temperature = reactMap.getInt("curTem");
            weather.weatherCode = reactMap.getInt("code");
            weather.precipitation = reactMap.getInt("precipitation");
            weather.visibility = reactMap.getInt("visibility");
            weather.windSpeed = reactMap.getInt("windSpeed");
            weather.humidity = reactMap.getInt("humidity");
            SmaManager.getInstance().write((byte) 2, (byte) 73, weather);
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void setWeatherForecasts(ReadableArray forecasts, Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "setWeatherForecasts\n" + forecasts.toString());
            List<SmaWeatherForecast> smaWeatherForecasts = new ArrayList<>();
            for (int i = 0; i < forecasts.size(); i++) {
                Utils.logToJS(this.getReactApplicationContext(), forecasts.toString());
                ReadableMap weather = forecasts.getMap(i);
                SmaWeatherForecast forecast = new SmaWeatherForecast();
                // One forecast is built per array element, in array order. A missing key in any
                // element rejects the promise before anything is written.
                forecast.temH = weather.getInt("highTem");
                forecast.temL = weather.getInt("lowTem");
                forecast.weatherCode = weather.getInt("code");
                forecast.ultraviolet = weather.getInt("uvIntensity");
                smaWeatherForecasts.add(forecast);
            }
            // An empty array resolves without any write. Otherwise every forecast is sent together
            // in one write.
            if (smaWeatherForecasts.size() < 1) {
                promise.resolve(null);
            } else {
                SmaManager.getInstance().write((byte) 2, (byte) 75, smaWeatherForecasts);
                promise.resolve(null);
            }
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    // Unused for Smawatch Nordic
    public void setWeatherSetting(boolean enable, Promise promise) {
        promise.resolve(null);
    }

    @Override
    @ReactMethod
    // Unused for Smawatch Nordic
    public void setSportTypes(ReadableMap settings, Promise promise) {
        promise.resolve(null);
    }

    @Override
    @ReactMethod
    // Unused for Smawatch Nordic
    public void setSportSortInfo(ReadableArray sportInfo, Promise promise) {
        promise.resolve(null);
    }

    @Override
    @ReactMethod
    // Unused for Smawatch Nordic
    public void setScreenBrightness(int brightness, Promise promise) {
        promise.resolve(null);
    }

    @Override
    @ReactMethod
    // Unused for Smawatch Nordic
    public void setDrinkingReminder(ReadableMap reminder, Promise promise) {
        promise.resolve(null);
    }

    @Override
    @ReactMethod
    public void setMenstruationInfoAndReminder(ReadableMap menstruationInfo, Promise promise) {
        try {
            Utils.logToJS(this.getReactApplicationContext(), "setMenstruationInfoAndReminder");
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void setDisplayOrientation(boolean rotate, Promise promise) {
        try {
            // The boolean is written as-is, without a connection check.
            SmaManager.getInstance().write((byte) 2, (byte) 54, rotate);
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public synchronized void startRinging(Promise promise) {
        super.startRinging(promise);
    }

    @Override
    @ReactMethod
    public synchronized void stopRinging(Promise promise) {
        super.stopRinging(promise);
    }

    @Override
    @ReactMethod
    public void getBleConnectionStatus(Promise promise) {
        try {
            JsonObject json = new JsonObject();
            // Connected only when the shared status reads connected. Every other state, connecting
            // included, is reported as disconnected.
            json.addProperty("connectionStatus", this.isConnected() ? StatusHelper.BLE_CONNECTED : StatusHelper.BLE_DISCONNECTED);
            this.getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("bleConnectionStatus", Utils.convertJsonToMap(json));
            // The JSON is converted twice, so the event and the promise each receive their own map
            // object.
            promise.resolve(Utils.convertJsonToMap(json));
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    // Unused for Smawatch Nordic
    public void getLatestFirmwareVersion(int dialType, Promise promise) {
        try {
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("getLatestFirmwareVersion error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    // Unused for Smawatch Nordic
    public void downloadFirmwareUpgrade(int dialType, Promise promise) {
        try {
            promise.resolve(null);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("getLatestFirmwareVersion error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void prepareFirmwareUpgrade(Promise promise) {
        try {
            // The callback is added before the write so that the reply cannot be missed. It
            // removes itself on the first onOTA, so it settles the promise once, rejecting when ok
            // is false.
            SmaManager.getInstance().addSmaCallback(new SimpleSmaCallback() {
                @Override
                public void onOTA(boolean ok) {
                    Utils.logToJS(SmawatchNordicModule.this.getReactApplicationContext(), "onOTA ok: " + (ok ? "true" : "false"));
                    SmaManager.getInstance().removeSmaCallback(this);
                    if (!ok) {
                        promise.reject("prepareFirmwareUpgrade error: ", "onOTA ok == false");
                    } else {
                        promise.resolve(null);
                    }
                }
            });
            SmaManager.getInstance().write((byte) 1, (byte) 1);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("prepareFirmwareUpgrade error: ", error.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void startFirmwareUpgrade(String mac, String filePath, Promise promise) {
        try {
            // A fresh scanner runs for up to 30 000 ms without a name or signal filter, looking
            // for one address.
            EaseScanner easeScanner = ScannerFactory.createScanner();
            ScanOption scanOption = new ScanOption().scanPeriod(30 * 1000);
            easeScanner.setScanOption(scanOption);
            easeScanner.setEaseScanCallback(new EaseScanCallback() {
                private boolean isDeviceFound = false;

                @Override
                public void onDeviceFound(EaseDevice easeDevice) {
                    String address = easeDevice.device.getAddress();
                    Utils.logToJS(SmawatchNordicModule.this.getReactApplicationContext(), "onDeviceFound: " + address + ", looking for: " + mac);

                    // equals is case-sensitive and Android reports addresses in upper case, so mac
                    // must be given in that form to match.
                    if (mac.equals(address)) {
                        // DFU starts on a new DfuModule as soon as the address matches. The found
                        // flag is set before scanning stops, so the onScanStart(false) that may
                        // follow resolves true.
                        new DfuModule(SmawatchNordicModule.this.getReactApplicationContext()).startDFU(address, easeDevice.device.getName(), filePath);
                        isDeviceFound = true;
                        easeScanner.startScan(false);
                        easeScanner.exit();
                    }
                }

                @Override
                public void onBluetoothDisabled() {
                    Utils.logToJS(SmawatchNordicModule.this.getReactApplicationContext(), "onBluetoothDisabled");
                    // Scanning stops and the scanner exits, but the promise is not settled here.
                    // It settles only if onScanStart(false) is reported afterwards.
                    easeScanner.startScan(false);
                    easeScanner.exit();
                }

                @Override
                public void onScanStart(boolean succeed) {
                    Utils.logToJS(SmawatchNordicModule.this.getReactApplicationContext(), "onScanStart: " + (succeed ? "true" : "false"));
                    // A false report with no match, for example at the end of the 30-second
                    // period, rejects. After a match the promise resolves true, although the DFU
                    // itself is still running.
                    if (!succeed) {
                        if (isDeviceFound) {
                            promise.resolve(true);
                        } else {
                            promise.reject("startFirmwareUpgrade error: ", "onScanStart");
                        }
                    }
                }
            });
            easeScanner.startScan(true);
        } catch (Exception error) {
            error.printStackTrace();
            promise.reject("startFirmwareUpgrade error: ", error.getLocalizedMessage());
        }
    }

    @Override
    public boolean isConnected() {
        // Depends only on the shared StatusHelper value that callbacks and unbind update. Every
        // connection check in this module goes through it, so a connecting state counts as not
        // connected.
        return StatusHelper.getInstance().getBleStatus() == StatusHelper.BLE_CONNECTED;
    }

    // Unused for Smawatch Nordic
    @Override
    public void configureFirstDayOfWeek() {
    }
}

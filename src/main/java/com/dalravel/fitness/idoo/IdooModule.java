/*
 * Connects a BLE fitness tracker to React Native by turning each JS call into BLEManager commands
 * and answering through a Promise. A session starts with initialize, which sets up the SDK and the
 * long-lived callbacks. Then scan and connect choose a device for _boundDevice, and bind,
 * startSync and the setting calls follow. Many commands resolve as soon as the request is sent;
 * others give the promise to a callback object that settles it when the tracker answers. Several
 * callbacks kept in fields are unregistered before a new instance replaces them, and the real-time
 * activity calls share one start time held in four int fields.
 */
package com.dalravel.fitness.idoo;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import androidx.core.util.Consumer;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.vallelia.ble.BLEManager;
import com.vallelia.ble.LocalDataManager;
import com.vallelia.ble.bluetooth.device.BLEDevice;
import com.vallelia.ble.callback.ScanCallBack;
import com.vallelia.ble.protocol.model.Alarm;
import com.vallelia.ble.protocol.model.AntiLostMode;
import com.vallelia.ble.protocol.model.AppExchangeDataIngPara;
import com.vallelia.ble.protocol.model.AppExchangeDataPausePara;
import com.vallelia.ble.protocol.model.AppExchangeDataResumePara;
import com.vallelia.ble.protocol.model.AppExchangeDataStartPara;
import com.vallelia.ble.protocol.model.AppExchangeDataStopPara;
import com.vallelia.ble.protocol.model.DialPlate;
import com.vallelia.ble.protocol.model.Goal;
import com.vallelia.ble.protocol.model.HeartRateMeasureMode;
import com.vallelia.ble.protocol.model.HeartRateMeasureModeV3;
import com.vallelia.ble.protocol.model.LongSit;
import com.vallelia.ble.protocol.model.Menstrual;
import com.vallelia.ble.protocol.model.MenstrualRemind;
import com.vallelia.ble.protocol.model.NotDisturbPara;
import com.vallelia.ble.protocol.model.QuickSportMode;
import com.vallelia.ble.protocol.model.SPO2Param;
import com.vallelia.ble.protocol.model.SportModeSort;
import com.vallelia.ble.protocol.model.SystemTime;
import com.vallelia.ble.protocol.model.Units;
import com.vallelia.ble.protocol.model.UpHandGesture;
import com.vallelia.ble.protocol.model.UserInfo;
import com.vallelia.ble.protocol.model.WeatherInfo;
import com.dalravel.fitness.MainApplication;
import com.dalravel.fitness.general.DeviceModule;
import com.dalravel.fitness.general.ReactNativeAdapter;
import com.dalravel.fitness.general.SdkConfiguration;
import com.dalravel.fitness.general.Utils;
import com.dalravel.fitness.helpers.StatusHelper;
import com.dalravel.fitness.idoo.callbacks.AppExchangeDataCallback;
import com.dalravel.fitness.idoo.callbacks.AppSendDataCallback;
import com.dalravel.fitness.idoo.callbacks.AppToDeviceMediaControlsCallback;
import com.dalravel.fitness.idoo.callbacks.BindCallback;
import com.dalravel.fitness.idoo.callbacks.ConnectCallback;
import com.dalravel.fitness.idoo.callbacks.DeviceExchangeDataCallback;
import com.dalravel.fitness.idoo.callbacks.DeviceToAppMediaControlsCallback;
import com.dalravel.fitness.idoo.callbacks.DoNotDisturbCallback;
import com.dalravel.fitness.idoo.callbacks.FindPhoneCallback;
import com.dalravel.fitness.idoo.callbacks.GetBasicInfoCallback;
import com.dalravel.fitness.idoo.callbacks.GetDeviceCapabilitiesCallback;
import com.dalravel.fitness.idoo.callbacks.GetInitialActivityValuesCallback;
import com.dalravel.fitness.idoo.callbacks.GetLiveDataCallback;
import com.dalravel.fitness.idoo.callbacks.GetRealtimeActivityCallback;
import com.dalravel.fitness.idoo.callbacks.RebootCallback;
import com.dalravel.fitness.idoo.callbacks.SettingsCallback;
import com.dalravel.fitness.idoo.callbacks.UnbindCallback;
import com.dalravel.fitness.idoo.callbacks.UpdateSettingsCallback;
import com.dalravel.fitness.idoo.sync.ActivitySyncCallback;
import com.dalravel.fitness.idoo.sync.HealthCallbacksJoin;
import com.dalravel.fitness.idoo.sync.HealthDataAggregator;
import com.dalravel.fitness.idoo.sync.SyncHealthDataCallback;
import com.dalravel.fitness.idoo.sync.SyncV3HealthCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

import trikita.log.Log;

public class IdooModule extends DeviceModule {
    /**
     * Device that connect, autoConnect, reregisterConnectCallback and getActiveDevice work on. It
     * is set from scan results or from LocalDataManager's last connected device, so it can be null
     * until one of those yields a device.
     */
    private BLEDevice _boundDevice;
    /**
     * Scan results keyed by device address. Each scan clears the map when it starts, and a device
     * reported twice keeps only its latest BLEDevice object.
     */
    private Map<String, BLEDevice> _bleDevices = new HashMap<>();
    private SyncHealthDataCallback _syncHealthDataCallback;
    private SyncV3HealthCallback _syncV3HealthDataCallback;
    private DeviceToAppMediaControlsCallback _deviceToAppMediaControlsCallback;
    private AppToDeviceMediaControlsCallback _appToDeviceMediaControlsCallback;
    private ConnectCallback _connectCallback;
    private SettingsCallback _settingsCallback;
    private AppSendDataCallback _appSendDataCallback;
    private DeviceExchangeDataCallback _deviceExchangeDataCallback;
    private ActivitySyncCallback _activitySyncCallback;
    private BindCallback _bindCallback;
    private AppExchangeDataCallback _appExchangeDataCallback;
    private GetLiveDataCallback _getLiveDataCallback;
    private ReactNativeAdapter reactNativeAdapter;

    /**
     * Start time of the current real-time activity, split into day of month, hour, minute and
     * second. initialize and startRealTimeActivity set it; pause, resume, stop and
     * getRealTimeActivity send these same values, so every message of one activity carries the
     * start time.
     */
    private int activityDay;
    private int activityHour;
    private int activityMinute;
    private int activitySecond;
    /**
     * Non-null once initialize or startRealTimeActivity has run. stopRealTimeActivity and
     * getRealTimeActivity test it to decide whether the four time fields still need filling.
     */
    private Calendar activityCalendar;

    public IdooModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactNativeAdapter = new ReactNativeAdapter(reactContext);
    }

    @Override
    @ReactMethod
    public void initialize(Promise promise) {
        // Read before setSdkName below overwrites it, because the comparison needs the previous
        // name. If it is null, Objects.equals treats it as different from "Idoo", so
        // BLEManager.init runs.
        final String oldIdooSdkName = SdkConfiguration.getInstance().getSdkName();
        SdkConfiguration.getInstance().setInitialized(true);

        // The SDK is only initialized if it was not already initialized under this module's name.
        if (!Objects.equals(oldIdooSdkName, getName())) {
            BLEManager.init();
        }

        // Stored and broadcast only after the check above, so receivers of the broadcast see
        // "Idoo" as the active SDK name.
        SdkConfiguration.getInstance().setSdkName(getName());
        SdkConfiguration.getInstance().broadcastSdkName(MainApplication.getAppContext());

        // configureFirstDayOfWeek has an empty body in this class, so this call does nothing here.
        configureFirstDayOfWeek();

        // Removing the instances from an earlier initialize call means repeated calls do not leave
        // two copies of each callback registered. On the first call these fields are still null.
        BLEManager.unregisterSettingCallBack(_settingsCallback);
        BLEManager.unregisterAppSendDataCallBack(_appSendDataCallback);
        BLEManager.unregisterDeviceControlAppCallBack(_deviceToAppMediaControlsCallback);
        BLEManager.unregisterAppControlDeviceCallBack(_appToDeviceMediaControlsCallback);
        BLEManager.unregisterDeviceExchangeDataCallBack(_deviceExchangeDataCallback);
        this._settingsCallback = new SettingsCallback();
        this._appSendDataCallback = new AppSendDataCallback();
        this._deviceToAppMediaControlsCallback = new DeviceToAppMediaControlsCallback(getReactApplicationContext());
        this._appToDeviceMediaControlsCallback = new AppToDeviceMediaControlsCallback();
        this._deviceExchangeDataCallback = new DeviceExchangeDataCallback();

        // These five callbacks live as long as the module. destroy unregisters the same instances,
        // so the fields are only replaced after the old ones were unregistered above.
        BLEManager.registerSettingCallBack(_settingsCallback);
        BLEManager.registerAppSendDataCallBack(_appSendDataCallback);
        BLEManager.registerDeviceControlAppCallBack(_deviceToAppMediaControlsCallback);
        BLEManager.registerAppControlDeviceCallBack(_appToDeviceMediaControlsCallback);
        BLEManager.registerDeviceExchangeDataCallBack(_deviceExchangeDataCallback);

        // RT Activity
        activityCalendar = Calendar.getInstance();
        activityDay = activityCalendar.get(Calendar.DAY_OF_MONTH);
        activityHour = activityCalendar.get(Calendar.HOUR_OF_DAY);
        activityMinute = activityCalendar.get(Calendar.MINUTE);
        activitySecond = activityCalendar.get(Calendar.SECOND);

        // Runs only when no link is up. autoConnect asks BLEManager to reconnect on its own, and
        // _boundDevice takes the stored last-connected device, which isAlreadyConnected also
        // treats as possibly null.
        if (!BLEManager.isConnected()) {
            BLEManager.autoConnect();
            this._boundDevice = LocalDataManager.getLastConnectedDeviceInfo();
        }

        // Resolves with "Idoo" whether or not the reconnect succeeds, because autoConnect is only
        // started here and its outcome arrives later.
        promise.resolve(getName());
    }

    @Override
    @ReactMethod
    public void broadcastNotificationSettings(String packageName, ReadableMap notificationSettings,
            Promise promise) {
        super.broadcastNotificationSettings(packageName, notificationSettings, promise);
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
        // Unregisters the connect callback, both health-sync callbacks and the five
        // module-lifetime callbacks. The promise resolves in finally even when an unregister call
        // throws, and that exception still propagates afterwards.
        try {
            BLEManager.unregisterConnectCallBack(this._connectCallback);
            BLEManager.unregisterSyncHealthCallBack(this._syncHealthDataCallback);
            BLEManager.unregisterSyncV3CallBack(this._syncV3HealthDataCallback);
            BLEManager.unregisterDeviceControlAppCallBack(this._deviceToAppMediaControlsCallback);
            BLEManager.unregisterAppControlDeviceCallBack(this._appToDeviceMediaControlsCallback);
            BLEManager.unregisterSettingCallBack(this._settingsCallback);
            BLEManager.unregisterAppSendDataCallBack(this._appSendDataCallback);
            BLEManager.unregisterDeviceExchangeDataCallBack(this._deviceExchangeDataCallback);
        } finally {
            promise.resolve(getName());
        }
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
    public synchronized void isBluetoothEnabled(Promise promise) {
        // getDefaultAdapter returns null on hardware without Bluetooth. The null test makes that
        // case resolve false instead of throwing.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        promise.resolve(bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    @Override
    @ReactMethod
    public synchronized void scan(Promise promise) {
        // The promise settles only when scanDevices reports the end of a scan, with the device
        // list, or a synchronous error. Meanwhile each device also goes to JS as a bleDeviceFound
        // event. Example: two devices found resolve an array of two {id, name} objects.
        scanDevices(devices -> {
            JsonArray deviceList = new JsonArray();
            for (BLEDevice device : devices) {
                deviceList.add(createJsonDevice(device));
            }

            promise.resolve(Utils.convertJsonToArray(deviceList));
        }, errorMessage -> promise.reject("scan_error", errorMessage));
    }

    @Override
    @ReactMethod
    public synchronized void stopScan(Promise promise) {
        try {
            // Resolves null once the stop request is made. A scan promise still pending from scan
            // is not settled here.
            BLEManager.stopScanDevices();
            promise.resolve(null);
        } catch (Exception exception) {
            Log.d("scan_error", exception.getLocalizedMessage());
            promise.reject("scan_error", exception.getLocalizedMessage());
        }
    }

    /**
     * Registers a scan callback and starts scanning. onStart clears _bleDevices, onFindDevice
     * stores and emits each device, and onScanFinished gives the collected devices to onSuccess.
     * Only exceptions thrown synchronously by register or start reach onError; failures reported
     * later by the SDK do not pass through here.
     */
    private void scanDevices(DevicesConsumer onSuccess, Consumer<String> onError) {
        try {
            BLEManager.registerScanCallBack(new ScanCallBack.ICallBack() {
                @Override
                public void onStart() {
                    // Clearing at the start, not at the end, keeps the previous scan's devices
                    // available to connect and setBoundDeviceFromId until a new scan begins.
                    _bleDevices.clear();
                }

                @Override
                public void onFindDevice(BLEDevice bleDevice) {
                    // Keyed by address, so the same tracker found twice in one scan yields one
                    // entry and one more bleDeviceFound event.
                    _bleDevices.put(bleDevice.mDeviceAddress, bleDevice);
                    Log.d("scanDeviceListener", String.format("Device found %s", bleDevice.mDeviceAddress));
                    getReactApplicationContext()
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("bleDeviceFound", Utils.convertJsonToMap(createJsonDevice(bleDevice)));
                }

                @Override
                public void onScanFinished() {
                    // values() is a view backed by _bleDevices, not a copy. scan turns it into
                    // JSON inside accept, and rescanAndConnect reads the map inside accept too,
                    // both before any later scan clears it. The callback then unregisters itself,
                    // so a later scan does not call this onSuccess again.
                    onSuccess.accept(_bleDevices.values());
                    BLEManager.unregisterScanCallBack(this);
                    Log.d("scanDeviceListener", "BLE scan finished ...");
                }
            });

            BLEManager.startScanDevices();
        } catch (Exception exception) {
            Log.d("scan_error", exception.getLocalizedMessage());
            onError.accept(exception.getLocalizedMessage());
        }
    }

    /**
     * Builds the {id, name} object used both for bleDeviceFound events and for scan results. The
     * id is the device address, which connect later receives as deviceId.
     */
    private JsonObject createJsonDevice(BLEDevice device) {
        JsonObject deviceJson = new JsonObject();
        deviceJson.addProperty("id", device.mDeviceAddress);
        deviceJson.addProperty("name", device.mDeviceName);
        return deviceJson;
    }

    @Override
    @ReactMethod
    public synchronized void connect(String deviceId, Promise promise) {
        try {
            // Three cases. If the stored device matches and is bound, autoConnect is used. If the
            // id is found in the last scan or matches the stored device, connectDevice is used.
            // Otherwise a new scan runs first. Example: asking for "A" after a scan that found "A"
            // connects directly, with no rescan.
            if (isAlreadyConnected(deviceId)) {
                autoConnect(promise);
            } else {
                setBoundDeviceFromId(deviceId);
                // The address check is needed because setBoundDeviceFromId falls back to the last
                // connected device whatever its address. Asking for "A" when only "B" is stored
                // sets _boundDevice to "B", fails this test and starts a rescan.
                if (_boundDevice == null || !deviceId.equals(_boundDevice.mDeviceAddress)) {
                    Log.d("connect", "Could not find a connection information for device " + deviceId
                            + ". Re-scanning devices.");
                    rescanAndConnect(deviceId, promise);
                } else {
                    connectDevice(promise);
                }
            }
        } catch (Exception exception) {
            Log.d("connect_error", exception.getMessage());
            promise.reject("connect_error", exception.getMessage());
        }
    }

    /**
     * Runs a full scan and looks the id up in the fresh results. If it is absent, the promise is
     * rejected with connect_error and a message naming the id. If it is present, connectDevice
     * runs in both remaining branches; the middle one only logs that the device differs from the
     * stored one, as judged by BLEDevice.equals.
     */
    private void rescanAndConnect(String deviceId, Promise promise) {
        scanDevices(
                (devices) -> {
                    _boundDevice = this._bleDevices.get(deviceId);
                    if (_boundDevice == null) {
                        String message = "The requested device " + deviceId + " could not be found";
                        Log.d("connect_error", message);
                        promise.reject("connect_error", message);
                    } else if (!_boundDevice.equals(LocalDataManager.getLastConnectedDeviceInfo())) {
                        Log.d("connect", "The requested device with id <" + deviceId +
                                "> differs from the last connected device");
                        connectDevice(promise);
                    } else {
                        connectDevice(promise);
                    }
                },
                (errorMessage) -> promise.reject("scan_error", errorMessage));
    }

    /**
     * True only when a last connected device is stored, its address equals deviceId, and
     * BLEManager reports a bond. It checks the bind state, not the live link; connect then uses
     * autoConnect for this case.
     */
    private boolean isAlreadyConnected(String deviceId) {
        return LocalDataManager.getLastConnectedDeviceInfo() != null &&
                LocalDataManager.getLastConnectedDeviceInfo().mDeviceAddress.equals(deviceId)
                    && BLEManager.isBind();
    }

    private void setBoundDeviceFromId(String deviceId) {
        // Prefers the device from the latest scan. Otherwise it uses the last connected device
        // even if its address differs, and connect checks for that right after.
        _boundDevice = _bleDevices.containsKey(deviceId) ? _bleDevices.get(deviceId)
                : LocalDataManager.getLastConnectedDeviceInfo();
    }

    /**
     * Emits "connected" at once, before BLEManager.autoConnect has done anything, so the JS side
     * sees connectionStatus 2 even while the link is still being set up. The last connected
     * device, which connect has matched to the requested id, becomes _boundDevice.
     */
    private void autoConnect(Promise promise) {
        // Reloads the stored device instead of trusting the field; isAlreadyConnected has already
        // shown it is non-null and has the requested address.
        _boundDevice = LocalDataManager.getLastConnectedDeviceInfo();
        JsonObject connectionStatusEventData = new JsonObject();
        connectionStatusEventData.addProperty("connectionStatus", StatusHelper.BLE_CONNECTED);
        connectionStatusEventData.addProperty("deviceId", _boundDevice.mDeviceAddress);
        connectionStatusEventData.addProperty("deviceName", _boundDevice.mDeviceName);
        connectionStatusEventData.addProperty("isDeviceBound", BLEManager.isBind());
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("bleConnectionStatus", Utils.convertJsonToMap(connectionStatusEventData));

        // Captured before reregisterConnectCallback and autoConnect so the broadcast and
        // SdkConfiguration get the address of the device used for the emitted event.
        final String deviceId = _boundDevice.mDeviceAddress;
        reregisterConnectCallback();
        BLEManager.autoConnect();

        Intent onDeviceConnectedIntent = new Intent("com.dalravel.fitness.ON_DEVICE_CONNECTED");
        onDeviceConnectedIntent.putExtra("id", deviceId);
        MainApplication.getAppContext().sendBroadcast(onDeviceConnectedIntent);
        SdkConfiguration.getInstance().setDeviceId(deviceId);

        promise.resolve(null);
    }

    private void connectDevice(Promise promise) {
        // Reads the address from _boundDevice, so callers must have set it to a non-null device
        // first. The broadcast and the promise resolution happen right after BLEManager.connect is
        // called, not once the link is up; connection progress reaches JS through ConnectCallback.
        final String deviceId = _boundDevice.mDeviceAddress;
        Log.d("connect", "connecting device " + deviceId);
        reregisterConnectCallback();
        BLEManager.connect(_boundDevice);
        Intent onDeviceConnectedIntent = new Intent("com.dalravel.fitness.ON_DEVICE_CONNECTED");
        onDeviceConnectedIntent.putExtra("id", deviceId);
        MainApplication.getAppContext().sendBroadcast(onDeviceConnectedIntent);

        // Records the target address in SdkConfiguration, the same way autoConnect does, so both
        // paths leave the same device id behind.
        SdkConfiguration.getInstance().setDeviceId(deviceId);
        promise.resolve(null);
    }

    private void reregisterConnectCallback() {
        // The ConnectCallback is built with the current _boundDevice, so this must run after
        // _boundDevice is set; both callers do so. The old instance is removed first so only one
        // connect callback reports events for the chosen device.
        BLEManager.unregisterConnectCallBack(this._connectCallback);
        this._connectCallback = new ConnectCallback(getReactApplicationContext(), _boundDevice);
        BLEManager.registerConnectCallBack(_connectCallback);
    }

    @Override
    @ReactMethod
    public synchronized void bind(Promise promise) {
        try {
            // A new BindCallback replaces the previous one on each call. The bind result reaches
            // JS through the adapter, not through this promise.
            BLEManager.unregisterBindCallBack(this._bindCallback);
            this._bindCallback = new BindCallback(reactNativeAdapter);
            BLEManager.registerBindCallBack(_bindCallback);
            // bind is only requested here. The promise resolves as soon as the request is made,
            // and the outcome goes through the BindCallback and the adapter.
            BLEManager.bind();
            promise.resolve(null);
        } catch (Exception exception) {
            exception.printStackTrace();
            Log.d("bind_error", exception.getLocalizedMessage());
            promise.reject("bind_error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public synchronized void unbind(Promise promise) {
        try {
            // The should-disconnect broadcast goes out first, then unbind and disconnect are
            // requested in that order. A new UnbindCallback is registered on every call, and the
            // promise resolves once the requests are made, not when the device confirms.
            Intent onDeviceDisconnectedIntent = new Intent("com.dalravel.fitness.ON_DEVICE_SHOULD_DISCONNECT");
            MainApplication.getAppContext().sendBroadcast(onDeviceDisconnectedIntent);

            BLEManager.registerUnbindCallBack(new UnbindCallback());
            BLEManager.unbind();

            BLEManager.disConnect();
            promise.resolve(null);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("unbind_error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public synchronized void getActiveDevice(Promise promise) {
        try {
            // Resolves null both when disconnected and after asking for info. The device's basic
            // info reaches JS only through GetBasicInfoCallback, which receives _boundDevice to go
            // with it.
            if (!isConnected()) {
                promise.resolve(null);
                return;
            }

            BLEManager.registerGetDeviceInfoCallBack(
                    new GetBasicInfoCallback(getReactApplicationContext(), _boundDevice));
            BLEManager.getBasicInfo();
            promise.resolve(null);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("command_error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public synchronized void setDesignSetting(int designSettingsId, Promise promise) {
        try {
            // The JS id is copied straight into dial_id. The promise resolves true once the
            // command is sent; the device's answer is not awaited.
            DialPlate dialPlate = new DialPlate();
            dialPlate.dial_id = designSettingsId;

            BLEManager.setDialPlate(dialPlate);
            promise.resolve(true);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("updateDesignSettings error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public synchronized void startSync(Promise promise) {
        Log.d("startSync", "Starting sync");
        try {
            // Order matters here. The sync callbacks are registered before any sync starts, so the
            // first results have a receiver. Then the clock is set, the config sync and v2 health
            // sync start, and the v3 health sync starts only on V3 trackers. The promise resolves
            // true once all requests are made.
            if (!ensureConnection(promise)) {
                return;
            }

            setupHealthSyncCallbacks();
            setTimeOnDevice();
            BLEManager.startSyncConfigInfo();
            BLEManager.startSyncHealthData();

            if (IdooUtils.isV3Tracker()) {
                BLEManager.startSyncV3Health();
            }

            promise.resolve(true);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("sync_error", exception.getLocalizedMessage());
        }
    }

    private void setupHealthSyncCallbacks() {
        // A new join and aggregator are built for every sync, so no data from an earlier sync
        // carries over.
        HealthCallbacksJoin healthCallbacksJoin = createHealthCallbacksJoin();
        reregisterHealthSyncCallbacks(healthCallbacksJoin);
    }

    private HealthCallbacksJoin createHealthCallbacksJoin() {
        // One aggregator per sync, fed by both health-sync callbacks and given the adapter and a
        // LocalDataManagerAdapter.
        HealthDataAggregator healthDataAggregator =
                new HealthDataAggregator(reactNativeAdapter, new LocalDataManagerAdapter());
        // Lists which callback classes the join is built with: SyncHealthDataCallback always, plus
        // SyncV3HealthCallback on V3 trackers, so the list holds one or two entries.
        ArrayList requiredInterfaces = new ArrayList<>(Arrays.asList(new Class[]{SyncHealthDataCallback.class}));

        if (IdooUtils.isV3Tracker()) {
            requiredInterfaces.add(SyncV3HealthCallback.class);
        }

        // The same aggregator object is passed in all three roles the join takes.
        return new HealthCallbacksJoin(requiredInterfaces,
                healthDataAggregator, healthDataAggregator, healthDataAggregator);
    }

    private void reregisterHealthSyncCallbacks(HealthCallbacksJoin healthCallbacksJoin) {
        // Both sync callbacks wrap the same join, so their results meet in one aggregator. The v3
        // callback is replaced only on V3 trackers; on others the v3 field keeps whatever it held
        // before.
        if (IdooUtils.isV3Tracker()) {
            // Sync health v3
            BLEManager.unregisterSyncV3CallBack(this._syncV3HealthDataCallback);
            this._syncV3HealthDataCallback = new SyncV3HealthCallback(healthCallbacksJoin);
            BLEManager.registerSyncV3CallBack(_syncV3HealthDataCallback);
        }

        // Sync health v2
        BLEManager.unregisterSyncHealthCallBack(this._syncHealthDataCallback);
        this._syncHealthDataCallback = new SyncHealthDataCallback(healthCallbacksJoin);
        BLEManager.registerSyncHealthCallBack(_syncHealthDataCallback);
    }

    /**
     * Copies the phone's current local time field by field. Joda months run 1–12 and go into
     * monuth unchanged, so March is sent as 3, and 14:05:09 as hour 14, minute 5, second 9.
     */
    private void setTimeOnDevice() {
        SystemTime systemTime = new SystemTime();
        LocalDateTime localDateTime = LocalDateTime.now();
        systemTime.year = localDateTime.getYear();
        systemTime.monuth = localDateTime.getMonthOfYear();
        systemTime.day = localDateTime.getDayOfMonth();
        systemTime.hour = localDateTime.getHourOfDay();
        systemTime.minute = localDateTime.getMinuteOfHour();
        systemTime.second = localDateTime.getSecondOfMinute();
        BLEManager.setTime(systemTime);
    }

    @Override
    @ReactMethod
    public synchronized void startActivitySync(Promise promise) {
        try {
            Utils.logToJS(getReactApplicationContext(), "startActivitySync");

            // ActivitySyncCallback receives the promise and settles it; this method does not
            // resolve it itself.
            this._activitySyncCallback = new ActivitySyncCallback(getReactApplicationContext(), promise);
            BLEManager.registerSyncActivityCallBack(this._activitySyncCallback);
            BLEManager.startSyncActivityData();
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("activity_sync_error", exception.getLocalizedMessage());
            // After the rejection, the callback in the field is unregistered so the rejected
            // promise is not left in a callback that stays registered.
            BLEManager.unregisterSyncActivityCallBack(this._activitySyncCallback);
        }
    }

    @ReactMethod
    public synchronized void stopActivitySync(Promise promise) {
        try {
            Utils.logToJS(getReactApplicationContext(), "stopActivitySync");

            // Stopping uses the same callback type with the new promise, so the stop result comes
            // back the same way as the start result.
            this._activitySyncCallback = new ActivitySyncCallback(getReactApplicationContext(), promise);
            BLEManager.registerSyncActivityCallBack(this._activitySyncCallback);
            BLEManager.stopSyncActivityData();
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("activity_sync_error", exception.getLocalizedMessage());
            BLEManager.unregisterSyncActivityCallBack(this._activitySyncCallback);
        }
    }

    @Override
    @ReactMethod
    public void prepareActivity(Promise promise) {
        try {
            // Unlike most commands, this checks isConnected directly and rejects with a fixed
            // message instead of calling ensureConnection.
            if (!isConnected()) {
                promise.reject("prepareActivity error: ", "prepareActivity error: device disconnected");
                return;
            }

            Utils.logToJS(getReactApplicationContext(), "prepareActivity");
            // The callback holding the promise is registered before getLiveData, so the live-data
            // reply can settle it; this method never resolves it itself.
            BLEManager.registerGetDeviceInfoCallBack(
                    new GetInitialActivityValuesCallback(getReactApplicationContext(), promise));

            BLEManager.getLiveData();
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("error: ", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public synchronized void startRealTimeActivity(int type, Promise promise) {
        try {
            // When ensureConnection returns false, the method returns without touching the promise
            // here.
            if (!ensureConnection(promise)) {
                return;
            }
            Log.d("rtActivity", "started");

            // Takes a fresh start time, overwriting the values from initialize. Example: starting
            // on the 18th at 07:30:15 stores day 18, hour 7, minute 30 and second 15, which every
            // later pause, resume, stop and update of this activity sends again.
            activityCalendar = Calendar.getInstance();
            activityDay = activityCalendar.get(Calendar.DAY_OF_MONTH);
            activityHour = activityCalendar.get(Calendar.HOUR_OF_DAY);
            activityMinute = activityCalendar.get(Calendar.MINUTE);
            activitySecond = activityCalendar.get(Calendar.SECOND);

            AppExchangeDataStartPara startPara = new AppExchangeDataStartPara();
            startPara.day = activityDay;
            startPara.hour = activityHour;
            startPara.minute = activityMinute;
            startPara.second = activitySecond;
            // type is passed from JS unchanged. target_type 0, target_value 0 and force_start 1
            // are fixed values sent on every start.
            startPara.sportType = type;
            startPara.target_type = 0;
            startPara.target_value = 0;
            startPara.force_start = 1;

            Utils.logToJS(getReactApplicationContext(),"rtActivity startOptions: \n" + startPara.toString());
            // A new AppExchangeDataCallback replaces the previous one on every start.
            BLEManager.unregisterAppExchangeDataCallBack(this._appExchangeDataCallback);
            this._appExchangeDataCallback = new AppExchangeDataCallback(getReactApplicationContext());
            BLEManager.registerAppExchangeDataCallBack(_appExchangeDataCallback);
            BLEManager.appExchangeDataStart(startPara);
            // Resolves as soon as the start command is sent; the device's replies go through
            // AppExchangeDataCallback.
            promise.resolve(null);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("command_error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public synchronized void pauseRealTimeActivity(Promise promise) {
        try {
            // Pause performs no connection check and sends only the stored start time, as set by
            // the last start or by initialize.
            Log.d("rtActivity", "paused");

            AppExchangeDataPausePara pausePara = new AppExchangeDataPausePara();
            pausePara.day = activityDay;
            pausePara.hour = activityHour;
            pausePara.minute = activityMinute;
            pausePara.second = activitySecond;
            Log.d("rtActivity", "pauseOptions: \n" + pausePara.toString());
            BLEManager.appExchangeDataPause(pausePara);

            promise.resolve(true);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("command_error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public synchronized void resumeRealTimeActivity(Promise promise) {
        try {
            if (!ensureConnection(promise)) {
                return;
            }
            Log.d("rtActivity", "resumed");

            AppExchangeDataResumePara resumePara = new AppExchangeDataResumePara();
            resumePara.day = activityDay;
            resumePara.hour = activityHour;
            resumePara.minute = activityMinute;
            resumePara.second = activitySecond;
            Log.d("rtActivity", "resumeOptions: \n" + resumePara.toString());

            // Live data is requested right before the resume command. This method registers no
            // callback of its own for that reply.
            BLEManager.getLiveData();
            BLEManager.appExchangeDataResume(resumePara);

            promise.resolve(true);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("command_error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public synchronized void stopRealTimeActivity(ReadableMap activity, Promise promise) {
        try {
            // Options
            int duration = activity.getInt("duration");
            int calories = activity.getInt("calories");
            int distance = activity.getInt("distance");
            int type = activity.getInt("type");

            Log.d("rtActivity", "stopped");
            Log.d("rtActivity", "stopped activity: \n" + activity.toString());

            // Fallback when neither initialize nor startRealTimeActivity has run: the current time
            // is used as the start time.
            if (activityCalendar == null) {
                activityCalendar = Calendar.getInstance();
                activitySecond = activityCalendar.get(Calendar.SECOND);
                activityMinute = activityCalendar.get(Calendar.MINUTE);
                activityHour = activityCalendar.get(Calendar.HOUR_OF_DAY);
                activityDay = activityCalendar.get(Calendar.DAY_OF_MONTH);
            }

            AppExchangeDataStopPara stopPara = new AppExchangeDataStopPara();
            stopPara.day = activityDay;
            stopPara.hour = activityHour;
            stopPara.minute = activityMinute;
            stopPara.second = activitySecond;
            stopPara.durations = duration;
            stopPara.calories = calories;
            stopPara.distance = distance;
            stopPara.sport_type = type;
            // is_save is always 1. duration, calories, distance and type come from JS as given.
            stopPara.is_save = 1;

            Log.d("rtActivity", "stopOptions: \n" + stopPara.toString());
            BLEManager.appExchangeDataStop(stopPara);

            promise.resolve(true);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("command_error", exception.getLocalizedMessage());
        }
    }

    /**
     * Sends JS's running totals with status STATUS_ALL_VALID and the stored start time. Each call
     * registers a new GetRealtimeActivityCallback holding the promise, which settles it when the
     * device answers.
     */
    @ReactMethod
    public synchronized void getRealTimeActivity(ReadableMap activity, Promise promise) {
        try {
            int duration = activity.getInt("duration");
            int calories = activity.getInt("calories");
            int distance = activity.getInt("distance");

            if (activityCalendar == null) {
                activityCalendar = Calendar.getInstance();
                activitySecond = activityCalendar.get(Calendar.SECOND);
                activityMinute = activityCalendar.get(Calendar.MINUTE);
                activityHour = activityCalendar.get(Calendar.HOUR_OF_DAY);
                activityDay = activityCalendar.get(Calendar.DAY_OF_MONTH);
            }

            AppExchangeDataIngPara ingPara = new AppExchangeDataIngPara();
            ingPara.day = activityDay;
            ingPara.hour = activityHour;
            ingPara.minute = activityMinute;
            ingPara.second = activitySecond;
            ingPara.status = AppExchangeDataIngPara.STATUS_ALL_VALID;
            ingPara.duration = duration;
            ingPara.calories = calories;
            ingPara.distance = distance;

            Log.d("rtActivity", "activity: \n" + ingPara.toString());
            BLEManager.registerAppExchangeDataCallBack(new GetRealtimeActivityCallback(promise));
            BLEManager.appExchangeDataIng(ingPara);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("command_error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public synchronized void showMusicControls(Promise promise) {
        try {
            if (!ensureConnection(promise)) {
                return;
            }
            // Resolves once the request is sent; the music-mode state is not read back.
            BLEManager.enterMusicMode();
            promise.resolve(null);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("command_error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public synchronized void hideMusicControls(Promise promise) {
        try {
            if (!ensureConnection(promise)) {
                return;
            }
            BLEManager.exitMusicMode();
            promise.resolve(null);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("command_error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public synchronized void setEnableMusicControls(boolean enabled, Promise promise) {
        try {
            if (!ensureConnection(promise)) {
                return;
            }
            // The boolean goes to the device unchanged, and the promise resolves right after.
            BLEManager.setMusicSwitch(enabled);
            promise.resolve(null);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("command_error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public synchronized void setBioProfile(ReadableMap bioProfile, Promise promise) {
        Log.d("IdooModule", "setting bio profile");
        try {
            if (!ensureConnection(promise)) {
                return;
            }
            // The whole profile is read into UserInfo before anything is sent, so a bad field
            // rejects with sync_error and sends nothing.
            BLEManager.setUserInfo(createUserInfoFromBioProfile(bioProfile));
            promise.resolve(null);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("sync_error", exception.getLocalizedMessage());
        }
    }

    private UserInfo createUserInfoFromBioProfile(ReadableMap bioProfile) {
        // gender 1 maps to female and any other value to male. dateOfBirth arrives as epoch
        // milliseconds in a double, is cast to long and read as a LocalDate in the default time
        // zone. Month is stored zero-based, so a May birthday gives month 4 and day as is.
        UserInfo userInfo = new UserInfo();
        userInfo.height = bioProfile.getInt("height");
        userInfo.weight = bioProfile.getInt("weight");
        userInfo.gender = bioProfile.getInt("gender") == 1 ? IdooConstants.GENDER_FEMALE : IdooConstants.GENDER_MALE;

        LocalDate dateOfBirth = new LocalDate((long)bioProfile.getDouble("dateOfBirth"));
        userInfo.year = dateOfBirth.getYear();
        userInfo.month = dateOfBirth.getMonthOfYear() - 1;
        userInfo.day = dateOfBirth.getDayOfMonth();
        return userInfo;
    }

    @Override
    @ReactMethod
    public synchronized void getDeviceCapabilities(Promise promise) {
        try {
            if (!ensureConnection(promise)) {
                return;
            }
            // The capabilities callback holds the promise and settles it when the function tables
            // arrive from getFunctionTables.
            BLEManager.registerGetDeviceInfoCallBack(
                    new GetDeviceCapabilitiesCallback(getReactApplicationContext(), promise));
            BLEManager.getFunctionTables();
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("command_error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public synchronized void updateSettings(ReadableMap appSettings, Promise promise) {
        try {
            if (!ensureConnection(promise)) {
                return;
            }
            // UpdateSettingsCallback holds the promise and is registered before setUnit so the
            // reply cannot arrive first. It is registered alongside the long-lived
            // _settingsCallback, not in its place.
            BLEManager.registerSettingCallBack(new UpdateSettingsCallback(promise));
            BLEManager.setUnit(createUnitsFromAppSettings(appSettings));
        } catch (Exception exception) {
            exception.printStackTrace();
            Log.d("updateSettings", exception.getLocalizedMessage());
            promise.reject("sync_error", exception.getLocalizedMessage());
        }
    }

    private Units createUnitsFromAppSettings(ReadableMap appSettings) {
        // stride is copied and locale is converted by IdooUtils. measurementSystem 0 sets
        // timeMode, dist, temp and weight all to 1; any other value sets all four to 2.
        Units newUnits = new Units();
        newUnits.stride = appSettings.getInt("stride");
        newUnits.language = IdooUtils.convertLocaleToLanguageId(appSettings.getString("locale"));
        if (appSettings.getInt("measurementSystem") == 0) {
            newUnits.timeMode = 1;
            newUnits.dist = 1;
            newUnits.temp = 1;
            newUnits.weight = 1;
        } else {
            newUnits.timeMode = 2;
            newUnits.dist = 2;
            newUnits.temp = 2;
            newUnits.weight = 2;
        }
        Log.d("updateSettings:newUnits", "" + newUnits.toString());
        return newUnits;
    }

    @Override
    @ReactMethod
    public synchronized void setStepsGoal(int steps, Promise promise) {
        try {
            if (!ensureConnection(promise)) {
                return;
            }
            // Only sport_step is set; the other Goal fields keep whatever a new Goal holds.
            Goal goal = new Goal();
            goal.sport_step = steps;

            BLEManager.setGoal(goal);
            promise.resolve(null);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("steps_goal_error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public synchronized void setSleepGoal(int minutes, Promise promise) {
        // Always rejects without contacting the device.
        String message = "sleep goal is not supported by the SDK";
        promise.reject("sleep_goal_error", message);
    }

    @Override
    @ReactMethod
    public synchronized void restart(Promise promise) {
        try {
            if (!ensureConnection(promise)) {
                return;
            }
            // RebootCallback holds the promise and settles it; the callback is registered before
            // the reboot command is sent.
            BLEManager.registerRebootCallBack(new RebootCallback(promise));
            BLEManager.reBoot();
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("command_error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public synchronized void setDoNotDisturb(boolean enabled, Promise promise) {
        try {
            if (!ensureConnection(promise)) {
                return;
            }

            NotDisturbPara para = new NotDisturbPara();
            // onOFf is 170 when enabled and 85 when disabled. The start and end times are all sent
            // as zero.
            para.onOFf = enabled ? 170 : 85;
            para.startHour = 0;
            para.startMinute = 0;
            para.endHour = 0;
            para.endMinute = 0;

            // DoNotDisturbCallback holds the promise and settles it once the device answers.
            BLEManager.registerSettingCallBack(new DoNotDisturbCallback(promise));
            BLEManager.setNotDisturbPara(para);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("command_error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public synchronized void setAntiLost(boolean enabled, Promise promise) {
        try {
            if (!ensureConnection(promise)) {
                return;
            }

            AntiLostMode para = new AntiLostMode();
            // mode is 2 when enabled and 0 when disabled; the promise resolves right after
            // sending.
            para.mode = enabled ? 2 : 0;

            BLEManager.setAntiLostMode(para);
            promise.resolve(null);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("command_error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void triggerAntiLost(Promise promise) {
        // Resolves null without sending anything to the device.
        promise.resolve(null);
    }

    @Override
    @ReactMethod
    public void setReminderMode(int enableFor, Promise promise) {
        // Resolves null and ignores enableFor; no device command is sent.
        promise.resolve(null);
    }

    @Override
    @ReactMethod
    public synchronized void setHeartRateSensorMode(boolean enabled, Promise promise) {
        try {
            if (!ensureConnection(promise)) {
                return;
            }

            // 0x88 when enabled and 0xaa when disabled, the same pair setHeartRateConfig uses.
            int mode;
            if (enabled) {
                mode = 0x88;
            } else {
                mode = 0xaa;
            }

            // The capability flag chooses between the V3 and the older format. Both branches start
            // from the mode object stored in LocalDataManager and change only mode, so the stored
            // time range and other fields are sent back as they were.
            if (LocalDataManager.getSupportFunctionInfo().ex_main4_v3_hr_data) {
                HeartRateMeasureModeV3 heartRate = LocalDataManager.getHeartRateModeV3();
                heartRate.mode = mode;
                BLEManager.setHeartRateMeasureModeV3(heartRate);
            } else {
                HeartRateMeasureMode heartRate = LocalDataManager.getHeartRateMode();
                heartRate.mode = mode;
                BLEManager.setHeartRateMeasureMode(heartRate);
            }

            promise.resolve(null);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("command_error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public synchronized void setHeartRateConfig(ReadableMap heartRateConfig, Promise promise) {
        try {
            if (!ensureConnection(promise)) {
                return;
            }
            int mode;
            // Converted to the same 0x88/0xaa pair as setHeartRateSensorMode.
            boolean on_off = heartRateConfig.getBoolean("isEnabled");
            if (on_off) {
                mode = 0x88;
            } else {
                mode = 0xaa;
            }

            int startHour = heartRateConfig.getInt("startHour");
            int startMinute = heartRateConfig.getInt("startMinute");
            int endHour = heartRateConfig.getInt("endHour");
            int endMinute = heartRateConfig.getInt("endMinute");

            if (LocalDataManager.getSupportFunctionInfo().ex_main4_v3_hr_data) {
                // Fresh objects are built here, so any field not set takes its default. The V3
                // form also gets a fixed measurementInterval of 5 and is sent to both
                // setHeartRateMeasureModeV3 and its pending counterpart. Example: enabled from
                // 22:00 to 07:30 sends mode 0x88, hasTimeRange 1, start 22:00 and end 7:30.
                HeartRateMeasureModeV3 heartRate = new HeartRateMeasureModeV3();
                heartRate.mode = mode;
                heartRate.hasTimeRange = 1;
                heartRate.startHour = startHour;
                heartRate.startMinute = startMinute;
                heartRate.endHour = endHour;
                heartRate.measurementInterval = 5;
                heartRate.endMinute = endMinute;
                BLEManager.setHeartRateMeasureModeV3(heartRate);
                BLEManager.setHeartRateMeasureModeV3Pending(heartRate);
            } else {
                HeartRateMeasureMode heartRate = new HeartRateMeasureMode();
                heartRate.mode = mode;
                heartRate.hasTimeRange = 1;
                heartRate.startHour = startHour;
                heartRate.startMinute = startMinute;
                heartRate.endHour = endHour;
                heartRate.endMinute = endMinute;
                BLEManager.setHeartRateMeasureMode(heartRate);
            }

            promise.resolve(null);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("setHeartRateConfig error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void setSpO2Config(ReadableMap spO2Config, Promise promise) {
        try {
            if (!ensureConnection(promise)) {
                return;
            }
            boolean isEnabled = spO2Config.getBoolean("isEnabled");
            // The JS boolean becomes 1 or 0 for onOff.
            int on_off = isEnabled ? 1 : 0;
            int startHour = spO2Config.getInt("startHour");
            int startMinute = spO2Config.getInt("startMinute");
            int endHour = spO2Config.getInt("endHour");
            int endMinute = spO2Config.getInt("endMinute");

            SPO2Param para = new SPO2Param();
            para.onOff = on_off;
            para.startHour = startHour;
            para.startMinute = startMinute;
            para.endHour = endHour;
            para.endMinute = endMinute;

            // The same parameters go to setSPO2Param and to setSPO2ParamPending.
            BLEManager.setSPO2Param(para);
            BLEManager.setSPO2ParamPending(para);

            promise.resolve(null);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("setSpO2Config error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public synchronized void setUpHandGesture(boolean enabled, Promise promise) {
        try {
            if (!ensureConnection(promise)) {
                return;
            }

            UpHandGesture gesture = new UpHandGesture();
            gesture.showSecond = 5; // seconds
            // onOff is 170 when enabled and 85 when disabled, the same pair as do-not-disturb and
            // the menstrual switch.
            gesture.onOff = enabled ? 170 : 85;

            BLEManager.setUpHandGesture(gesture);
            promise.resolve(null);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("command_error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void setFindMyPhone(boolean enabled, Promise promise) {
        try {
             // The switch is sent before the callback is added or removed. Turning it on again
             // without turning it off first unregisters the earlier findPhoneCallback.
             BLEManager.setFindPhoneSwitch(enabled);

             if (enabled) {
                 BLEManager.unregisterDeviceControlAppCallBack((FindPhoneCallback) findPhoneCallback);
                 this.findPhoneCallback = new FindPhoneCallback(getReactApplicationContext());
                 BLEManager.registerDeviceControlAppCallBack((FindPhoneCallback) findPhoneCallback);
             } else if (this.findPhoneCallback != null) {
                 BLEManager.unregisterDeviceControlAppCallBack((FindPhoneCallback) findPhoneCallback);
             }

             promise.resolve(null);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("command_error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public synchronized void setNotifications(ReadableMap notificationsSettings, Promise promise) {
        try {
            // The passed settings map is not read; the super call asks for a notification settings
            // broadcast, and the promise resolves true.
            super.requestNotificationSettingsBroadcast();
            promise.resolve(true);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("command_error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public synchronized void setCameraControlsState(boolean enabled, Promise promise) {
        try {
            if (!ensureConnection(promise)) {
                return;
            }

            // Enters camera mode when enabled and leaves it otherwise, then resolves true.
            if (enabled) {
                BLEManager.enterCameraMode();
            }  else {
                BLEManager.exitCameraMode();
            }

            promise.resolve(true);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("command_error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public synchronized void getLiveData(Promise promise) {
        try {
            if (!ensureConnection(promise)) {
                return;
            }
            // The previous live-data callback is removed before the new one is added, so only one
            // instance forwards data to JS. The promise resolves true before any data arrives.
            BLEManager.unregisterGetDeviceInfoCallBack(this._getLiveDataCallback);
            this._getLiveDataCallback = new GetLiveDataCallback(getReactApplicationContext());
            BLEManager.registerGetDeviceInfoCallBack(_getLiveDataCallback);
            BLEManager.getLiveData();
            promise.resolve(true);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("command_error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public synchronized void setAlarms(ReadableArray reactAlarms, Promise promise) {
        // All alarms are cleared first and then resent.
        try {
            if (!ensureConnection(promise)) { return; }

            // With three alarms on the device and two sent, the device first gets an empty list
            // and then alarms 1 and 2.
            BLEManager.setAlarm(new ArrayList<>());

            ArrayList<Alarm> alarms = createAlarms(reactAlarms);
            BLEManager.setAlarm(alarms);

            Log.d("setAlarms alarms: " + alarms.toString());
            // getAlarm can be null; then an empty string is logged.
            Log.d("setAlarms getAllAlarms(): " + (LocalDataManager.getAlarm() != null ?
                    LocalDataManager.getAlarm().toString() : ""));

            promise.resolve(null);
        } catch (Exception exception) {
            promise.reject("command_error", exception.getLocalizedMessage());
        }
    }

    private ArrayList<Alarm> createAlarms(ReadableArray reactAlarms) {
        ArrayList<Alarm> alarms = new ArrayList<>();
        // IDs come from list position, counting from 1, so the second entry gets id 2, and an
        // alarm moved to another position gets a different id.
        for (int alarmIndex = 0; alarmIndex < reactAlarms.size(); alarmIndex ++) {
            int alarmId = alarmIndex + 1;
            Log.d("setAlarms given ID: " + alarmId);

            Alarm newAlarm = new Alarm();
            newAlarm.setAlarmId(alarmId);
            ReadableMap reactAlarm = reactAlarms.getMap(alarmIndex);
            newAlarm.setAlarmHour(reactAlarm.getInt("hour"));
            newAlarm.setAlarmMinute(reactAlarm.getInt("minute"));
            newAlarm.setAlarmType(reactAlarm.getInt("type"));
            newAlarm.setOn_off(reactAlarm.getBoolean("isEnabled"));
            newAlarm.setWeekRepeat(createWeekdaysArray(reactAlarm.getArray("daysOfWeek")));

            alarms.add(newAlarm);
        }
        return alarms;
    }

    /**
     * @param weekdays ReadableArray of day indices (0-6)
     * @return true for active days.
     */
    private boolean[] createWeekdaysArray(ReadableArray weekdays) {
        boolean[] activeDays = new boolean[7];
        for (int dayIndex = 0; dayIndex < 7; dayIndex ++) {
            activeDays[dayIndex] = false;
        }

        // A null list leaves all seven days false, and a repeated index only sets the same slot
        // again. Example: [1, 3] gives true at slots 1 and 3. An index outside 0–6 throws
        // ArrayIndexOutOfBoundsException, which setAlarms turns into a rejection.
        if (weekdays != null) {
            for (int activeDayIndex = 0; activeDayIndex < weekdays.size(); activeDayIndex += 1) {
                int weekday = weekdays.getInt(activeDayIndex);
                activeDays[weekday] = true;
            }
        }

        return activeDays;
    }

    @Override
    @ReactMethod
    public synchronized void setLongSitReminder(ReadableMap longSitSettings, Promise promise) {
        try {
            if (!ensureConnection(promise)) {
                return;
            }

            boolean isEnabled = longSitSettings.getBoolean("isEnabled");
            int startHour = longSitSettings.getInt("startHour");
            int startMinute = longSitSettings.getInt("startMinute");
            int endHour = longSitSettings.getInt("endHour");
            int endMinute = longSitSettings.getInt("endMinute");
            int interval = longSitSettings.getInt("interval");

            // Same seven-slot day mapping as createWeekdaysArray. An index outside 0–6 throws and
            // ends in the catch, which rejects before anything is sent.
            boolean[] activeDays = new boolean[7];
            for (int dayIndex = 0; dayIndex < 7; dayIndex ++) {
                activeDays[dayIndex] = false;
            }

            ReadableArray activeDaysList = longSitSettings.getArray("daysOfWeek");
            if (activeDaysList != null) {
                for (int activeDayIndex = 0; activeDayIndex < activeDaysList.size(); activeDayIndex += 1) {
                    int weekday = activeDaysList.getInt(activeDayIndex);
                    activeDays[weekday] = true;
                }
            }

            // interval and the start and end times go to LongSit unchanged from JS.
            LongSit longSit = new LongSit();
            longSit.setOnOff(isEnabled);
            longSit.setStartHour(startHour);
            longSit.setStartMinute(startMinute);
            longSit.setEndHour(endHour);
            longSit.setEndMinute(endMinute);
            longSit.setInterval(interval);
            longSit.setWeeks(activeDays);

            BLEManager.setLongSit(longSit);
            promise.resolve(null);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("command_error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void retryWeatherSync(Promise promise) {
        super.retryWeatherSync(promise);
    }

    @Override
    @ReactMethod
    public void setWeather(ReadableMap weatherData, Promise promise) {
        try {
            if (!ensureConnection(promise)) {
                return;
            }
            // Maps JS keys onto WeatherInfo: code to type, curTem to temp, highTem and lowTem to
            // max_temp and min_temp, and the rest to humidity, uv_intensity and aqi.
            WeatherInfo weatherInfo = new WeatherInfo();
            weatherInfo.type = weatherData.getInt("code");
            weatherInfo.temp = weatherData.getInt("curTem");
            weatherInfo.max_temp = weatherData.getInt("highTem");
            weatherInfo.min_temp = weatherData.getInt("lowTem");
            weatherInfo.humidity = weatherData.getInt("humidity");
            weatherInfo.uv_intensity = weatherData.getInt("uvIntensity");
            weatherInfo.aqi = weatherData.getInt("airQualityIndex");
            BLEManager.setWeatherData(weatherInfo);
            promise.resolve(null);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("setWeather", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void setWeatherForecasts(ReadableArray forecasts, Promise promise) {
        // Resolves null; the forecasts are not sent to the device.
        promise.resolve(null);
    }

    @Override
    @ReactMethod
    public void setWeatherSetting(boolean enabled, Promise promise) {
        try {
            if (!ensureConnection(promise)) {
                return;
            }
            // Sends the switch unchanged and resolves right after.
            BLEManager.setWeatherSwitch(enabled);
            promise.resolve(null);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("setWeatherSetting", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void setSportTypes(ReadableMap sportTypes, Promise promise) {
        try {
            // No connection check is made here. If building the mode throws, nothing is sent and
            // the promise is rejected.
            BLEManager.setQuickSportMode(createQuickSportMode(sportTypes));
            promise.resolve(null);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("setQuickSportModes", exception.getLocalizedMessage());
        }
    }

    private QuickSportMode createQuickSportMode(ReadableMap sportTypes) {
        // Reads 40 boolean keys, one per QuickSportMode field. A key that is missing or not a
        // boolean throws, which setSportTypes turns into a rejection.
        QuickSportMode quickSportMode = new QuickSportMode();
        quickSportMode.sport_type0_walk = sportTypes.getBoolean("Walking");
        quickSportMode.sport_type0_run = sportTypes.getBoolean("Running");
        quickSportMode.sport_type0_by_bike = sportTypes.getBoolean("Biking");
        quickSportMode.sport_type0_on_foot = sportTypes.getBoolean("Hiking");
        quickSportMode.sport_type0_swim = sportTypes.getBoolean("Swimming");
        quickSportMode.sport_type0_mountain_climbing = sportTypes.getBoolean("Climbing");
        quickSportMode.sport_type0_badminton = sportTypes.getBoolean("Badminton");
        quickSportMode.sport_type0_other = sportTypes.getBoolean("Other");
        quickSportMode.sport_type1_fitness = sportTypes.getBoolean("Fitness");
        quickSportMode.sport_type1_spinning = sportTypes.getBoolean("Spinning");
        quickSportMode.sport_type1_ellipsoid = sportTypes.getBoolean("Ellipsoid");
        quickSportMode.sport_type1_treadmill = sportTypes.getBoolean("Treadmill");
        quickSportMode.sport_type1_sit_up = sportTypes.getBoolean("SitUp");
        quickSportMode.sport_type1_push_up = sportTypes.getBoolean("PushUp");
        quickSportMode.sport_type1_dumbbell = sportTypes.getBoolean("Dumbbells");
        quickSportMode.sport_type1_weightlifting = sportTypes.getBoolean("Weightlifting");
        quickSportMode.sport_type2_bodybuilding_exercise = sportTypes.getBoolean("Bodybuilding");
        quickSportMode.sport_type2_yoga = sportTypes.getBoolean("Yoga");
        quickSportMode.sport_type2_rope_skipping = sportTypes.getBoolean("RopeSkipping");
        quickSportMode.sport_type2_table_tennis = sportTypes.getBoolean("TableTennis");
        quickSportMode.sport_type2_basketball = sportTypes.getBoolean("Basketball");
        quickSportMode.sport_type2_footballl = sportTypes.getBoolean("Football");
        quickSportMode.sport_type2_volleyball = sportTypes.getBoolean("Volleyball");
        quickSportMode.sport_type2_tennis = sportTypes.getBoolean("Tennis");
        quickSportMode.sport_type3_golf = sportTypes.getBoolean("Golf");
        quickSportMode.sport_type3_baseball = sportTypes.getBoolean("Baseball");
        quickSportMode.sport_type3_skiing = sportTypes.getBoolean("Skiing");
        quickSportMode.sport_type3_roller_skating = sportTypes.getBoolean("RollerSkating");
        quickSportMode.sport_type3_dance = sportTypes.getBoolean("Dancing");

        quickSportMode.outdoor_run = sportTypes.getBoolean("RunningOutdoor");
        quickSportMode.indoor_run = sportTypes.getBoolean("RunningIndoor");
        quickSportMode.outdoor_cycle = sportTypes.getBoolean("BikingOutdoor");
        quickSportMode.indoor_cycle = sportTypes.getBoolean("BikingIndoor");
        quickSportMode.outdoor_walk = sportTypes.getBoolean("WalkingOutdoor");
        quickSportMode.indoor_walk = sportTypes.getBoolean("WalkingIndoor");
        quickSportMode.pool_swim = sportTypes.getBoolean("SwimmingPool");
        quickSportMode.open_water_swim = sportTypes.getBoolean("SwimmingOpenWater");
        quickSportMode.elliptical = sportTypes.getBoolean("Elliptical");
        quickSportMode.rower = sportTypes.getBoolean("Rowing");
        quickSportMode.HIIT = sportTypes.getBoolean("HIIT");
        return quickSportMode;
    }

    @Override
    @ReactMethod
    public void setSportSortInfo(ReadableArray sortSettings, Promise promise) {
        try {
            // Like setSportTypes, this sends without a connection check.
            BLEManager.setSportModeSortInfo(createSportSortInfo(sortSettings));
            promise.resolve(null);
       } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("setSportSortInfo", exception.getLocalizedMessage());
        }
    }

    private SportModeSort createSportSortInfo(ReadableArray sortSettings) {
        // The items array has the same length as the input, in the same order; each entry copies
        // index and type. An empty input gives zero items.
        SportModeSort sportModeSort = new SportModeSort();
        sportModeSort.items = new SportModeSort.SportModeSortItem[sortSettings.size()];
        for (int sortItemIndex = 0; sortItemIndex < sortSettings.size(); sortItemIndex++) {
            ReadableMap sortItem = sortSettings.getMap(sortItemIndex);
            SportModeSort.SportModeSortItem sortModeSortItem = new SportModeSort.SportModeSortItem();
            sortModeSortItem.index = sortItem.getInt("index");
            sortModeSortItem.type = sortItem.getInt("type");
            sportModeSort.items[sortItemIndex] = sortModeSortItem;
        }
        return sportModeSort;
    }

    @Override
    @ReactMethod
    public void setScreenBrightness(int brightnessLevel, Promise promise) {
        try {
            if (!ensureConnection(promise)) {
                return;
            }

            // The level from JS is passed on unchanged.
            BLEManager.setScreenBrightnessLevel(brightnessLevel);
            promise.resolve(null);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("setScreenBrightness", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void setDrinkingReminder(ReadableMap drinkingReminderData, Promise promise) {
        // Resolves null; the reminder data is not sent to the device.
        promise.resolve(null);
    }

    @Override
    @ReactMethod
    public void setMenstruationInfoAndReminder(ReadableMap menstruationInfoAndReminder, Promise promise) {
        try {
            if (!ensureConnection(promise)) {
                return;
            }

            boolean isEnabled = menstruationInfoAndReminder.getBoolean("isEnabled");
            ReadableMap menstruationInfo = menstruationInfoAndReminder.getMap("menstruationInfo");
            ReadableMap menstruationReminder = menstruationInfoAndReminder.getMap("menstruationReminder");

            Menstrual menstrual = new Menstrual();
            // on_off uses the 170/85 pair. lastCycleStartDate is epoch milliseconds read as a
            // local date, and its month stays 1–12 here, so March is sent as 3, unlike
            // UserInfo.month in createUserInfoFromBioProfile.
            menstrual.on_off = isEnabled ? 170 : 85;
            menstrual.menstrual_length = menstruationInfo.getInt("menstruationLengthInDays");
            menstrual.menstrual_cycle = menstruationInfo.getInt("cycleLengthInDays");

            LocalDate lastCycle = new LocalDate((long)menstruationInfo.getDouble("lastCycleStartDate"));
            menstrual.last_menstrual_year = lastCycle.getYear();
            menstrual.last_menstrual_month = lastCycle.getMonthOfYear();
            menstrual.last_menstrual_day = lastCycle.getDayOfMonth();
            menstrual.ovulation_interval_day = menstruationInfo.getInt("numberOfDaysFromCycleStartToOvulation");
            menstrual.ovulation_before_day = menstruationInfo.getInt("numberOfFertileDaysBeforeOvulation");
            menstrual.ovulation_after_day = menstruationInfo.getInt("numberOfFertileDaysAfterOvulation");

            // setMenstrual goes out before the reminder values are read. A failure reading them
            // rejects the promise, but the cycle data has already been sent.
            BLEManager.setMenstrual(menstrual);

            MenstrualRemind menstrualRemind = new MenstrualRemind();

            menstrualRemind.start_day = menstruationReminder.getInt("numberOfDaysBeforePeriodStart");
            menstrualRemind.ovulation_day = menstruationReminder.getInt("numberOfDaysBeforeOvulation");
            menstrualRemind.hour = menstruationReminder.getInt("hour");
            menstrualRemind.minute = menstruationReminder.getInt("minute");
            BLEManager.setMenstrualRemind(menstrualRemind);
            promise.resolve(null);
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("error: ", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void setDisplayOrientation(boolean isLeftHand, Promise promise) {
        // Resolves null; the orientation is not sent.
        promise.resolve(null);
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
    public synchronized void getBleConnectionStatus(Promise promise) {
        try {
            // Carries only connectionStatus, with no device id. It is emitted as a
            // bleConnectionStatus event and also returned through the promise; each use gets its
            // own converted map.
            JsonObject connectionStatusEventData = new JsonObject();
            connectionStatusEventData.addProperty("connectionStatus",
                    isConnected() ? StatusHelper.BLE_CONNECTED : StatusHelper.BLE_DISCONNECTED);
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("bleConnectionStatus", Utils.convertJsonToMap(connectionStatusEventData));
            promise.resolve(Utils.convertJsonToMap(connectionStatusEventData));
        } catch (Exception exception) {
            exception.printStackTrace();
            promise.reject("command_error", exception.getLocalizedMessage());
        }
    }

    @Override
    @ReactMethod
    public void getLatestFirmwareVersion(int fakeId, Promise promise) {
        // Resolves null with no lookup; the other firmware methods below do the same.
        promise.resolve(null);
    }

    @Override
    @ReactMethod
    public void downloadFirmwareUpgrade(int fakeId, Promise promise) {
        promise.resolve(null);
    }

    @Override
    @ReactMethod
    public void prepareFirmwareUpgrade(Promise promise) {
        promise.resolve(null);
    }

    @Override
    @ReactMethod
    public void startFirmwareUpgrade(String firmwareFileUrl, String firmwareVersion, Promise promise) {
        promise.resolve(null);
    }

    @Override
    @ReactMethod
    public boolean isConnected() {
        // The live link state from BLEManager; getActiveDevice, prepareActivity and
        // getBleConnectionStatus rely on it.
        return BLEManager.isConnected();
    }

    @Override
    public void configureFirstDayOfWeek() {}

    @Override
    public String getName() {
        // "Idoo" is also the SDK name stored in SdkConfiguration and the value initialize resolves
        // with. A different name would make initialize run BLEManager.init once more, because the
        // stored name would no longer match.
        return "Idoo";
    }

    /**
     * Named subtype of Consumer for a device collection, used as the success handler of
     * scanDevices.
     */
    private interface DevicesConsumer extends Consumer<Collection<BLEDevice>> {

    }
}

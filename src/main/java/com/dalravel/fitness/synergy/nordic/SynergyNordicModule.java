/*
 * Bridges JavaScript calls from React Native to a Bluetooth fitness device through the
 * KCTBluetoothManager singleton, under the JS module name "SynergyNordic". Most calls check the
 * connection, build a command packet with BLEBluetoothManager, picking the MTK or the other
 * variant by synergyNordicAdapter.isMTKDevice(), and send it with sendCommand_a2d. Device replies
 * are left to callback listeners registered with the manager, so many promises resolve right after
 * sending and results reach JS as events. initialize must run first: it sets up the manager and
 * the lasting listeners. scan fills the _bleDevices cache; connect reads it or rescans, and every
 * connection attempt empties it again.
 */
package com.dalravel.fitness.synergy.nordic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonObject;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.callback.IConnectListener;
import com.valbelia.command.BLEBluetoothManager;
import com.dalravel.fitness.MainApplication;
import com.dalravel.fitness.general.DeviceModule;
import com.dalravel.fitness.general.HeartRateConfig;
import com.dalravel.fitness.general.ReactNativeAdapter;
import com.dalravel.fitness.general.SdkConfiguration;
import com.dalravel.fitness.general.Utils;
import com.dalravel.fitness.helpers.StatusHelper;
import com.dalravel.fitness.synergy.nordic.activitysync.ActivityStopCallback;
import com.dalravel.fitness.synergy.nordic.activitysync.ActivitySyncCallback;
import com.dalravel.fitness.synergy.nordic.callbacks.CameraCallback;
import com.dalravel.fitness.synergy.nordic.callbacks.CmdBindCallback;
import com.dalravel.fitness.synergy.nordic.callbacks.CmdConnectCallback;
import com.dalravel.fitness.synergy.nordic.callbacks.CmdConnectionLostCallback;
import com.dalravel.fitness.synergy.nordic.callbacks.DfuCallback;
import com.dalravel.fitness.synergy.nordic.callbacks.FindPhoneCallback;
import com.dalravel.fitness.synergy.nordic.callbacks.GetDeviceInfoCallback;
import com.dalravel.fitness.synergy.nordic.callbacks.GetInitialActivityValuesCallback;
import com.dalravel.fitness.synergy.nordic.callbacks.GetLiveDataCallback;
import com.dalravel.fitness.synergy.nordic.callbacks.MusicControlCallback;
import com.dalravel.fitness.synergy.nordic.callbacks.SynergyNordicCallbackWithReactContext;
import com.dalravel.fitness.synergy.nordic.listener.MusicControlListener;
import com.dalravel.fitness.synergy.nordic.sync.Sync;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

import trikita.log.Log;

public class SynergyNordicModule extends DeviceModule {
    /**
     * How long rescanAndConnect keeps the calling thread waiting for the wanted address to appear
     * in a fresh scan before it gives up: 2000 ms.
     */
    private static final int RESCAN_TIMEOUT_MS = 2000;

    /**
     * Passed to the callbacks, SynergyNordicUtils and Sync. Its isMTKDevice() chooses, in most
     * device commands below, between the MTK packet builder and the other BLEBluetoothManager
     * builder.
     */
    private final SynergyNordicAdapter synergyNordicAdapter = new SynergyNordicAdapter();

    /**
     * Non-null exactly while setCameraControlsState has a CameraCallback registered. Enabling
     * twice reuses it, so a second listener is never added.
     */
    private CameraCallback _cameraCallback;
    /**
     * Listener of the latest scan() call. stopScan unregisters this one only.
     */
    private IConnectListener _scanListener;
    /**
     * Created and registered in initialize and kept in fields, so this module holds a reference to
     * each instance.
     */
    private IConnectListener _connectionLostListener;
    private IConnectListener _musicControlListener;

    /**
     * Scan cache from address to device. Scan listener callbacks write it and bridge methods read
     * and clear it, so it is wrapped in Collections.synchronizedMap.
     */
    private Map<String, BluetoothLeDevice> _bleDevices = Collections.synchronizedMap(new HashMap<>());

    public SynergyNordicModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void initialize(final Promise promise) {
        // The configuration is flagged initialized and the manager is initialized before any
        // registerListener call below, because all of them go to the same manager singleton.
        SdkConfiguration.getInstance().setInitialized(true);

        KCTBluetoothManager.getInstance().init(getReactApplicationContext());

        // getName() is stored as the SDK name and then broadcast through the application context.
        SdkConfiguration.getInstance().setSdkName(getName());
        SdkConfiguration.getInstance().broadcastSdkName(MainApplication.getAppContext());

        _connectionLostListener = new CmdConnectionLostCallback(getReactApplicationContext());
        _musicControlListener = new MusicControlCallback(new MusicControlListener(), getReactApplicationContext());

        KCTBluetoothManager.getInstance().registerListener(_connectionLostListener);
        KCTBluetoothManager.getInstance().registerListener(_musicControlListener);
        // The find-phone listener is not kept in a field, so this module has no reference it could
        // later pass to unregisterListener.
        KCTBluetoothManager.getInstance().registerListener(new FindPhoneCallback(getReactApplicationContext(), synergyNordicAdapter));

        // Resolves with the module name, the same string JS uses to reach this module.
        promise.resolve(getName());
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void broadcastNotificationSettings(final String deviceId, final ReadableMap notificationSettings, final Promise promise) {
        // Only forwards to DeviceModule. The overrides here carry @ReactMethod so the call appears
        // on this module's JS interface.
        super.broadcastNotificationSettings(deviceId, notificationSettings, promise);
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void updateBleConnectionStatus(final Promise promise) {
        super.updateBleConnectionStatus(promise);
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void isLowRamDevice(final Promise promise) {
        super.isLowRamDevice(promise);
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void destroy(final Promise promise) {
        // Tears down the manager singleton. The listener fields keep their old instances; a later
        // initialize creates and registers new ones.
        KCTBluetoothManager.getInstance().destroy();
        promise.resolve(getName());
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    synchronized public void getNotificationServicePermissionStatus(final Promise promise) {
        super.getNotificationServicePermissionStatus(promise);
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    synchronized public void changeNotificationPermission(final Promise promise) {
        super.changeNotificationPermission(promise);
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    synchronized public void isNotificationServiceRunning(final Promise promise) {
        super.isNotificationServiceRunning(promise);
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public boolean isNotificationServiceEnabled() {
        return super.isNotificationServiceEnabled();
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    synchronized public void reEnableNotificationService(final Promise promise) {
        super.reEnableNotificationService(promise);
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void isBluetoothEnabled(final Promise promise) {
        try {
            BluetoothAdapter adapter = Utils.getBluetoothAdapter(getReactApplicationContext());
            // A null adapter resolves false rather than rejecting, so JS treats a phone without
            // Bluetooth like one with Bluetooth turned off.
            if (adapter != null) {
                promise.resolve(adapter.isEnabled());
            } else {
                promise.resolve(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void scan(final Promise promise) {
        try {
            // Each scan starts from an empty cache, so every device it finds is reported to JS as
            // new, even if an earlier scan already reported it.
            _bleDevices.clear();

            // Each call replaces _scanListener, so the one of an earlier scan is unregistered
            // first; stopScan can only unregister the latest.
            KCTBluetoothManager.getInstance().unregisterListener(_scanListener);
            _scanListener = new IConnectListener() {
                @Override
                public void onConnectState(int i, int j) {
                    Log.d("oldConnectionStatus ", i);
                }

                @Override
                public void onScanDevice(final BluetoothLeDevice device) {
                    // The MAC address is both the cache key and the id sent to JS, and JS later
                    // passes it back as connect()'s deviceId.
                    String deviceId = device.getDevice().getAddress();

                    if (!_bleDevices.containsKey(deviceId)) { // to prevent from showing the same device twice
                        JsonObject deviceJson = new JsonObject();
                        deviceJson.addProperty("id", deviceId);
                        deviceJson.addProperty("name", device.getDevice().getName());

                        // Devices reach JS only through "bleDeviceFound" events carrying {id,
                        // name}. The name can be null when the device reports none.
                        getReactApplicationContext()
                                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("bleDeviceFound", Utils.convertJsonToMap(deviceJson));
                    }

                    // Stored even for known addresses, so the cache holds the most recent
                    // BluetoothLeDevice seen for each address.
                    _bleDevices.put(deviceId, device);
                }

                @Override
                public void onConnectDevice(BluetoothDevice arg0) {
                }

                @Override
                public void onCommand_d2a(byte[] buffer) {
                }
            };
            // The listener is registered before scanning begins, so the first results already
            // reach it.
            registerListenerAndStartScan(_scanListener);
            // Resolves at once with an empty array. Found devices never appear in this promise,
            // only in the events above.
            promise.resolve(Arguments.createArray());
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    /**
     * Used by connect on a cache miss, for example after an earlier connect emptied the cache. A
     * temporary listener caches every device it sees. On the first address equal to deviceId it
     * connects with previouslyConnected false, stops the scan and removes itself. Meanwhile the
     * calling thread sleeps RESCAN_TIMEOUT_MS. If nothing matched by then, it stops the scan and
     * removes the listener, so a device not seen within 2 s is not connected and the caller gets
     * no sign of it.
     */
    private void rescanAndConnect(String deviceId) {
        // Set in the scan callback and read here after the sleep, so an atomic flag carries the
        // result between the two.
        AtomicBoolean restartComplete = new AtomicBoolean();
        IConnectListener onRestartListener = new IConnectListener() {
            @Override
            public void onScanDevice(BluetoothLeDevice device) {
                String address = device.getDevice().getAddress();
                // Every device seen is cached, not only the target.
                _bleDevices.put(address, device);

                if (deviceId.equals(address)) {
                    // connectDevice empties the cache it was given, including the entry put just
                    // above.
                    connectDevice(device, false);
                    stopScanAndUnregisterListener(this);
                    restartComplete.set(true);
                }
            }

            @Override
            public void onConnectDevice(BluetoothDevice arg0) {
            }

            @Override
            public void onCommand_d2a(byte[] buffer) {
            }

            @Override
            public void onConnectState(int arg0, int arg1) {

            }
        };
        registerListenerAndStartScan(onRestartListener);

        try {
            Thread.sleep(RESCAN_TIMEOUT_MS);
        } catch (InterruptedException e) {
            // Restores the thread's interrupted status for code further up the stack, then
            // returns.
            Thread.currentThread().interrupt();
            return;
        }

        // On a match the listener has already stopped scanning and removed itself, so this handles
        // only the timeout case.
        if (!restartComplete.get()) {
            stopScanAndUnregisterListener(onRestartListener);
        }
    }

    private void stopScanAndUnregisterListener(IConnectListener listener) {
        // scanDevice(false) runs even when listener is null, so stopScan before any scan still
        // asks the manager to stop scanning.
        KCTBluetoothManager.getInstance().scanDevice(false);

        if (listener != null) {
            KCTBluetoothManager.getInstance().unregisterListener(listener);
        }
    }

    private void registerListenerAndStartScan(IConnectListener listener) {
        // Mirrors stopScanAndUnregisterListener in reverse order: register first, then scan.
        if (listener != null) {
            KCTBluetoothManager.getInstance().registerListener(listener);
        }

        KCTBluetoothManager.getInstance().scanDevice(true);
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void stopScan(final Promise promise) {
        try {
            // Removes only the latest scan() listener. A rescanAndConnect listener is removed by
            // that method itself.
            stopScanAndUnregisterListener(_scanListener);

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void connect(String deviceId, final Promise promise) {
        try {
            // A cache hit connects with previouslyConnected true, and a miss rescans and connects
            // with false. For example, if scan() found address X, connect(X) hits. A second
            // connect(X) afterwards misses, because connectDevice emptied the cache.
            if (_bleDevices.containsKey(deviceId)) {
                connectDevice(_bleDevices.get(deviceId), true);
            } else {
                // Blocks this bridge call for up to RESCAN_TIMEOUT_MS.
                rescanAndConnect(deviceId);
            }

            // Resolves once the request is issued. Whether the link comes up is not part of this
            // result.
            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    /**
     * Announces the address by broadcast and stores it in SdkConfiguration as the current device
     * id, which unbind later reads for unpairing. It then registers a CmdConnectCallback and hands
     * the device to the manager. A new CmdConnectCallback is registered on every call.
     */
    private void connectDevice(BluetoothLeDevice bleDevice, boolean previouslyConnected) {
        // Tell the background notification manager which device is being connected
        Intent intent = new Intent("com.dalravel.fitness.ON_DEVICE_CONNECTED");
        Utils.logToJS(getReactApplicationContext(), "Connecting to " + bleDevice.getAddress());
        intent.putExtra("id", bleDevice.getAddress());
        MainApplication.getAppContext().sendBroadcast(intent);
        SdkConfiguration.getInstance().setDeviceId(bleDevice.getAddress());
        KCTBluetoothManager.getInstance().registerListener(new CmdConnectCallback(getReactApplicationContext()));
        // Passes the device type and the pair-before-GATT flag from the scan result, a fixed true,
        // and previouslyConnected from the caller.
        KCTBluetoothManager.getInstance().connect(bleDevice.getDevice(), bleDevice.getDeviceType(), bleDevice.shouldPairBeforeConnectGatt(), true, previouslyConnected);
        // Runs on both connect paths, cache hit and rescan, after the connect request.
        clearScanCache();
    }

    private void clearScanCache() {
        // With the cache empty, the next connect rescans for the device
        _bleDevices.clear();
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void bind(final Promise promise) {
        try {
            // Rejects when no device is connected, using the same isConnected() check as the other
            // guarded commands.
            if (!isConnected()) {
                promise.reject("bind error: ", "device disconnected");
                return;
            }
            // The listener goes in before the bind packet is sent. Each call adds a new one.
            KCTBluetoothManager.getInstance().registerListener(new CmdBindCallback(getReactApplicationContext()));
            // MTK devices get the bond-auth packet with false; the others get the bind-device
            // packet.
            KCTBluetoothManager.getInstance().sendCommand_a2d(
                    synergyNordicAdapter.isMTKDevice() ? BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKBondAuth_pack(false) :
                            BLEBluetoothManager.BLE_COMMAND_a2d_setBindDevice_pack()
            );

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void unbind(final Promise promise) {
        try {

            // The broadcast comes first, so the background side hears of the disconnect before the
            // link is touched.
            Intent intent = new Intent("com.dalravel.fitness.ON_DEVICE_SHOULD_DISCONNECT");
            MainApplication.getAppContext().sendBroadcast(intent);

            // The order is: unbind packet while still linked, then close, then unpair, then
            // disconnect.
            KCTBluetoothManager.getInstance().sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_setUnBindDevice_pack());
            KCTBluetoothManager.getInstance().close();

            // Unpairing errors are only logged to JS, for example a null default adapter or a
            // stored id that getRemoteDevice rejects. The final disconnect and the resolve still
            // happen.
            try {
                String macAddress = SdkConfiguration.getInstance().getDeviceId();
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // The address is the one connectDevice stored, not an argument of this call.
                BluetoothDevice bondedDevice = bluetoothAdapter.getRemoteDevice(macAddress);
                KCTBluetoothManager.getInstance().unPair(bondedDevice);
            } catch (Exception e) {
                Utils.logToJS(getReactApplicationContext(), "Failed to unbind: " + e.getMessage());
            }

            KCTBluetoothManager.getInstance().disConnect_a2d();
            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void getActiveDevice(final Promise promise) {
        // If the device is not connected, null is resolved.
        try {
            if (!isConnected()) {
                promise.resolve(null);
                return;
            }

            // Device info is not returned in this promise. It resolves null right after the
            // requests are sent, and the replies go to the registered listeners,
            // GetDeviceInfoCallback among them.
            KCTBluetoothManager.getInstance().registerListener(new GetDeviceInfoCallback(getReactApplicationContext()));
            // MTK devices receive a single config request here and nothing more.
            KCTBluetoothManager.getInstance().sendCommand_a2d(
                    synergyNordicAdapter.isMTKDevice() ? BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKConfig_pack() :
                            BLEBluetoothManager.BLE_COMMAND_a2d_getBraceletSet_pack()
            );

            // Non-MTK devices get two extra queries: the battery level and the firmware data.
            if (!synergyNordicAdapter.isMTKDevice()) {
                KCTBluetoothManager.getInstance().sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_sendCommandData_pack(SynergyNordicBLEConstants.A2D_COMMAND_BATTERY_ID, SynergyNordicBLEConstants.A2D_COMMAND_BATTERY_KEY, null));
                KCTBluetoothManager.getInstance().sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_getFirmwareData_pack());
            }

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setDesignSetting(int design, final Promise promise) {
        try {
            // Only logs. design is not read and nothing is sent.
            Utils.logToJS(getReactApplicationContext(), "setDesignSetting");

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void startSync(final Promise promise) {
        try {
            if (!isConnected()) {
                promise.reject("startSync error: ", "startSync error: device disconnected");
                return;
            }

            Utils.logToJS(getReactApplicationContext(), "startSync");
            // setupHeartRateConfig runs with the adapter before the Sync object is created.
            SynergyNordicUtils.setupHeartRateConfig(synergyNordicAdapter);

            // A new Sync is made on each call. The promise resolves after start() returns, with no
            // sync result in it.
            Sync sync = new Sync(getReactApplicationContext(), synergyNordicAdapter);
            sync.start();

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("startSync error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void startActivitySync(final Promise promise) {
        try {
            if (!isConnected()) {
                promise.reject("startActivitySync error: ", "startActivitySync error: device disconnected");
                return;
            }

            Utils.logToJS(getReactApplicationContext(), "startActivitySync");
            // Midnight of today in the default time zone, formatted with syncDateFormatter. Only
            // the non-MTK packet uses this date.
            DateTime todayStartOfTheDay = LocalDate.now().toDateTimeAtStartOfDay();
            String todayFormatted = SynergyNordicBLEConstants.syncDateFormatter.print(todayStartOfTheDay);

            // A new ActivitySyncCallback is registered on each call, before the request goes out.
            KCTBluetoothManager.getInstance().registerListener(new ActivitySyncCallback(new ReactNativeAdapter(getReactApplicationContext()), synergyNordicAdapter));
            KCTBluetoothManager.getInstance().sendCommand_a2d(
                    synergyNordicAdapter.isMTKDevice() ? BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKSportIndex_pack() :
                            BLEBluetoothManager.BLE_COMMAND_a2d_synData_pack(SynergyNordicBLEConstants.SYNC_ACTIVITY, todayFormatted)
            );

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void prepareActivity(final Promise promise) {
        try {
            if (!isConnected()) {
                promise.reject("prepareActivity error: ", "prepareActivity error: device disconnected");
                return;
            }

            Utils.logToJS(getReactApplicationContext(), "prepareActivity");
            // Uses the three-argument setupHeartRateConfig; cleanUpActivity later calls the
            // one-argument form again.
            SynergyNordicUtils.setupHeartRateConfig(synergyNordicAdapter, 1, true);

            // The promise is handed to GetInitialActivityValuesCallback, so this method never
            // resolves it on success. Only the catch below settles it here, by rejecting.
            KCTBluetoothManager.getInstance().registerListener(new GetInitialActivityValuesCallback(getReactApplicationContext(), promise));
            // MTK devices get the current-all-run request; the others get a real-time steps sync
            // request.
            KCTBluetoothManager.getInstance().sendCommand_a2d(
                    synergyNordicAdapter.isMTKDevice() ? BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKCurrentAllRun_pack() :
                            BLEBluetoothManager.BLE_COMMAND_a2d_synRealData_pack(SynergyNordicBLEConstants.SYNC_REAL_TIME_STEPS)
            );
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @ReactMethod
    public void cleanUpActivity(final Promise promise) {
        try {
            Utils.logToJS(getReactApplicationContext(), "cleanUpActivity");
            // No connection check here. It repeats the one-argument call that startSync also
            // makes.
            SynergyNordicUtils.setupHeartRateConfig(synergyNordicAdapter);

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }


    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void startRealTimeActivity(int type, final Promise promise) {
        try {
            Utils.logToJS(getReactApplicationContext(), "startRealTimeActivity");
            // No connection check here. Each start registers another ActivityStopCallback.
            KCTBluetoothManager.getInstance().registerListener(new ActivityStopCallback(getReactApplicationContext()));
            // type is forwarded unchanged with ACTIVITY_START. stopRealTimeActivity sends
            // ACTIVITY_STOP with the type it reads from its map.
            KCTBluetoothManager.getInstance().sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_synMotionStateToDevice_pack(SynergyNordicBLEConstants.ACTIVITY_START, type));

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void pauseRealTimeActivity(final Promise promise) {
        try {
            // Only logs. Nothing reaches the device here or in resumeRealTimeActivity.
            Utils.logToJS(getReactApplicationContext(), "pauseRealTimeActivity");

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void resumeRealTimeActivity(final Promise promise) {
        try {
            Utils.logToJS(getReactApplicationContext(), "resumeRealTimeActivity");

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void stopRealTimeActivity(ReadableMap realTimeData, final Promise promise) {
        try {
            Utils.logToJS(getReactApplicationContext(), "stopRealTimeActivity");
            // realTimeData must hold an int "type". If reading it throws, the catch rejects and no
            // stop packet is sent.
            KCTBluetoothManager.getInstance().sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_synMotionStateToDevice_pack(SynergyNordicBLEConstants.ACTIVITY_STOP, realTimeData.getInt("type")));

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setBioProfile(ReadableMap userInfo, final Promise promise) {
        // Set personal information such as height and weight, as well as the steps goal.

        try {
            Utils.logToJS(getReactApplicationContext(), "setBioProfile");

            int height = userInfo.getInt("height");
            int weight = userInfo.getInt("weight");
            // Any gender other than 0 becomes 1. For example, 0 stays 0, while 2 and 1 both give
            // 1.
            int gender = userInfo.getInt("gender") == 0 ? 0 : 1;
            int age = userInfo.getInt("age");
            // stepsGoal is optional and defaults to 0. The other four keys are read without a
            // check; if a read throws, the catch rejects.
            int stepsGoal = userInfo.hasKey("stepsGoal") ? userInfo.getInt("stepsGoal") : 0;

            Log.d("setBioProfile: " + userInfo.toString());

            // The MTK packet takes stepsGoal, gender, height and weight but not age. The other
            // packet gets all five through createUserInfoMap.
            byte[] data = synergyNordicAdapter.isMTKDevice() ?
                    BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKSynUserInfo_pack(getReactApplicationContext(), stepsGoal, gender, height, weight) :
                    BLEBluetoothManager.BLE_COMMAND_a2d_setInformation_pack(getReactApplicationContext(), createUserInfoMap(height, weight, gender, age, stepsGoal));

            KCTBluetoothManager.getInstance().sendCommand_a2d(data);
            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void getDeviceCapabilities(final Promise promise) {
        try {
            // Resolves null without asking the device anything.
            Utils.logToJS(getReactApplicationContext(), "getDeviceCapabilities");
            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void updateSettings(ReadableMap settings, final Promise promise) {
        try {
            if (!isConnected()) {
                promise.reject("updateSettings error: ", "updateSettings error: device disconnected");
                return;
            }

            Utils.logToJS(getReactApplicationContext(), "updateSettings");

            // measurementSystem feeds both unit packets. On MTK it also sets the 12/24-hour flag
            // in createSendMTKTimeCommand.
            int system = settings.getInt("measurementSystem");
            settings.getInt("stride");
            settings.getInt("languageId");
            String systemLanguage = extractLocale(settings);

            // MTK devices get a language packet, then a time packet. The others get one
            // system-data packet built from the app context.
            if (synergyNordicAdapter.isMTKDevice()) {
                KCTBluetoothManager.getInstance().sendCommand_a2d(
                        BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKLanguage_pack(systemLanguage)
                );

                KCTBluetoothManager.getInstance().sendCommand_a2d(
                        createSendMTKTimeCommand(system)
                );
            } else {
                KCTBluetoothManager.getInstance().sendCommand_a2d(
                        BLEBluetoothManager.BLE_COMMAND_a2d_setSystemData_pack(getReactApplicationContext())
                );
            }

            // The same system value is passed as both unit arguments, whichever builder is used.
            KCTBluetoothManager.getInstance().sendCommand_a2d(
                    synergyNordicAdapter.isMTKDevice() ?
                            BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKUnit_pack(system, system) :
                            BLEBluetoothManager.BLE_COMMAND_a2d_setUnit_pack(system, system)
            );

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    /**
     * Builds an MTK time-settings command as text: "SET,45," then the hour-format flag, the
     * whole-hour zone offset and the current epoch millis, joined by "|", behind a header with the
     * payload length. For example, system 0 with offset +2 and a 13-digit timestamp gives a
     * 24-character payload, so the header ends "0 0 24 ".
     */
    private byte[] createSendMTKTimeCommand(int system) {
        // system 1 gives "0", and any other value gives "1".
        String is24Hrs = system == 1 ? "0" : "1";
        long tsLong = DateTime.now().getMillis();
        // toHours truncates toward zero. For example, +5:30 (19,800,000 ms) gives 5, and −3:30
        // gives −3.
        long hourOffset = getTimeZoneDiff(tsLong);

        String timeSettings = "SET,45," + is24Hrs + "|" + hourOffset + "|" + tsLong;
        // The length field counts the characters of timeSettings, so a negative offset adds one
        // for the minus sign.
        String commandStr = "KCT_PEDOMETER kct_pedometer 0 0 " + timeSettings.length() + " " + timeSettings;

        // getBytes uses the platform default charset. Every character in this command is plain
        // ASCII.
        return commandStr.getBytes();
    }

    private String extractLocale(ReadableMap settings) {
        // A JS locale such as "en-US" becomes "en_US". A null value falls back to "en_US".
        String locale = settings.getString("locale");
        return locale != null ? locale.replace('-', '_') : "en_US";
    }

    private long getTimeZoneDiff(long tsLong) {
        // Joda-Time's offset of the default zone at that instant, so daylight saving in force then
        // is counted.
        long hourOffsetMillis = DateTimeZone.getDefault().getOffset(tsLong);

        return TimeUnit.MILLISECONDS.toHours(hourOffsetMillis);
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setStepsGoal(int steps, final Promise promise) {
        // Set steps target
        try {
            Utils.logToJS(getReactApplicationContext(), "setStepsGoal");
            // MTK devices get no separate goal packet. Their goal travels in the setBioProfile
            // user-info packet.
            if (!synergyNordicAdapter.isMTKDevice()) {
                KCTBluetoothManager.getInstance().sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_setGoal_pack(steps));
            }

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setSleepGoal(int goal, final Promise promise) {
        try {
            // Only logs. goal is not sent.
            Utils.logToJS(getReactApplicationContext(), "setSleepGoal");
            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void restart(final Promise promise) {
        try {
            // Only logs and resolves. No restart packet is sent.
            Utils.logToJS(getReactApplicationContext(), "restart");
            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setDoNotDisturb(boolean isEnabled, final Promise promise) {
        try {
            Utils.logToJS(getReactApplicationContext(), "setDoNotDisturb");
            // Only the enable flag comes from the caller. The window is fixed at 12:00 to 11:59 on
            // every call.
            HashMap<String, Object> map = new HashMap<>();
            map.put("enable", isEnabled);
            map.put("startHour", 12);
            map.put("startMin", 0);
            map.put("endHour", 11);
            map.put("endMin", 59);

            // Sent the same way to MTK and other devices, with no connection check.
            KCTBluetoothManager.getInstance().sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_setDisturb_pack(map));

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }


    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setAntiLost(boolean isEnabled, final Promise promise) {
        // Resolves without reading isEnabled or sending anything.
        promise.resolve(null);
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void triggerAntiLost(final Promise promise) {
        try {
            // The MTK find-device packet takes 1; the others use the find packet with no argument.
            KCTBluetoothManager.getInstance().sendCommand_a2d(
                    synergyNordicAdapter.isMTKDevice() ? BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKFindDevice_pack(1) :
                            BLEBluetoothManager.BLE_COMMAND_a2d_findDevice_pack()
            );
            Utils.logToJS(getReactApplicationContext(), "triggerAntiLost");

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setReminderMode(int mode, final Promise promise) {
        try {
            // MTK devices resolve without any packet being sent.
            if (synergyNordicAdapter.isMTKDevice()) {
                promise.resolve(null);
                return;
            }

            // Mode 0 maps to brightness and vibration, mode 1 to vibration only, and any other
            // value, for example 2, to REMINDER_MODE_NONE.
            int type = SynergyNordicBLEConstants.REMINDER_MODE_NONE;
            switch (mode) {
                case 0:
                    type = SynergyNordicBLEConstants.REMINDER_MODE_BRIGHTNESS_AND_VIBRATION;
                    break;
                case 1:
                    type = SynergyNordicBLEConstants.REMINDER_MODE_VIBRATION_ONLY;
                    break;
            }
            KCTBluetoothManager.getInstance().sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_setAlertMode_pack(type));
            Utils.logToJS(getReactApplicationContext(), "setReminderMode");

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setHeartRateSensorMode(boolean isEnabled, final Promise promise) {
        try {
            Utils.logToJS(getReactApplicationContext(), "setHeartRateSensorMode");
            // Writes the enabled flag of the shared HeartRateConfig singleton and pushes the
            // settings. Unlike setHeartRateConfig, it has no connection check.
            HeartRateConfig.getInstance().setEnabled(isEnabled);
            SynergyNordicUtils.setupHeartRateConfig(synergyNordicAdapter);

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    synchronized public void setHeartRateConfig(ReadableMap heartRateConfig, final Promise promise) {
        // When ensureConnection returns false, this returns before HeartRateConfig is changed and
        // without resolving here.
        if (!ensureConnection(promise)) return;

        // HeartRateConfig is a shared singleton. setHeartRateSensorMode writes the same enabled
        // flag.
        HeartRateConfig.getInstance().setEnabled(heartRateConfig.getBoolean("isEnabled"));
        HeartRateConfig.getInstance().setStartHour(heartRateConfig.getInt("startHour"));
        HeartRateConfig.getInstance().setEndHour(heartRateConfig.getInt("endHour"));
        HeartRateConfig.getInstance().setInterval(heartRateConfig.getInt("interval"));

        SynergyNordicUtils.setupHeartRateConfig(synergyNordicAdapter);

        promise.resolve(null);
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setSpO2Config(ReadableMap spO2Config, final Promise promise) {
        // Resolves without reading spO2Config.
        promise.resolve(null);
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setUpHandGesture(boolean isEnabled, final Promise promise) {
        try {
            Utils.logToJS(getReactApplicationContext(), "setUpHandGesture");
            if (synergyNordicAdapter.isMTKDevice()) {
                // The MTK function packet gets isEnabled followed by four fixed flags. The other
                // gesture packet gets 0 and isEnabled twice.
                KCTBluetoothManager.getInstance().sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKFunction_pack(isEnabled, false, false, true, true));
            } else {
                KCTBluetoothManager.getInstance().sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_setGesture_pack(0, isEnabled, isEnabled));
            }

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setEnableMusicControls(boolean isOn, Promise promise) {
        try {
            // Only logs. The music listener registered in initialize is not touched by this method
            // or the two below.
            Utils.logToJS(getReactApplicationContext(), "setEnableMusicControls");
            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void showMusicControls(final Promise promise) {
        try {
            Utils.logToJS(getReactApplicationContext(), "showMusicControls");
            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void hideMusicControls(final Promise promise) {
        try {
            Utils.logToJS(getReactApplicationContext(), "hideMusicControls");
            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setFindMyPhone(boolean isEnabled, final Promise promise) {
        // Resolves only. The FindPhoneCallback registered in initialize stays registered whatever
        // isEnabled is.
        promise.resolve(null);
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setNotifications(ReadableMap notifications, final Promise promise) {
        try {
            // The notifications map is not read. The superclass is asked to broadcast a request
            // for notification settings instead.
            super.requestNotificationSettingsBroadcast();
            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setCameraControlsState(boolean isEnabled, final Promise promise) {
        try {
            if (!isConnected()) {
                promise.reject("setCameraControlsState error: ", "setCameraControlsState error: device disconnected");
                return;
            }
            Utils.logToJS(getReactApplicationContext(), "setCameraControlsState");

            // Enabling registers the camera listener once. Disabling unregisters it and clears the
            // field, so a later enable makes a new one.
            if (isEnabled) {
                if (_cameraCallback == null) {
                    _cameraCallback = new CameraCallback(getReactApplicationContext());
                    KCTBluetoothManager.getInstance().registerListener(_cameraCallback);
                }
            } else {
                KCTBluetoothManager.getInstance().unregisterListener(_cameraCallback);
                _cameraCallback = null;
            }
            // The packet is sent even when the state did not change, for example when enabling
            // twice.
            KCTBluetoothManager.getInstance().sendCommand_a2d(
                    synergyNordicAdapter.isMTKDevice() ?
                            BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKCamera_pack(SynergyNordicUtils.cameraCommandMTK(isEnabled)) :
                            BLEBluetoothManager.BLE_COMMAND_a2d_setTakePhoto_pack(SynergyNordicUtils.cameraCommandBLE(isEnabled))
            );

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void getLiveData(final Promise promise) {
        try {

            // MTK devices resolve true without any request.
            if (synergyNordicAdapter.isMTKDevice()) {
                promise.resolve(true);
                return;
            }

            Utils.logToJS(getReactApplicationContext(), "getLiveData");

            // One GetLiveDataCallback per call, followed by heart-rate and then steps real-time
            // requests.
            KCTBluetoothManager.getInstance().registerListener(new GetLiveDataCallback(getReactApplicationContext()));
            KCTBluetoothManager.getInstance().sendCommand_a2d(
                    BLEBluetoothManager.BLE_COMMAND_a2d_synRealData_pack(SynergyNordicBLEConstants.SYNC_REAL_TIME_HEART_RATE)
            );
            KCTBluetoothManager.getInstance().sendCommand_a2d(
                    BLEBluetoothManager.BLE_COMMAND_a2d_synRealData_pack(SynergyNordicBLEConstants.SYNC_REAL_TIME_STEPS)
            );

            promise.resolve(true);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setAlarms(ReadableArray alarms, final Promise promise) {
        try {
            if (!isConnected()) {
                promise.reject("setAlarms error: ", "setAlarms error: device disconnected");
                return;
            }

            // MTK devices resolve without any alarm packet, and without the reset either.
            if (synergyNordicAdapter.isMTKDevice()) {
                promise.resolve(null);
                return;
            }

            ArrayList<HashMap<String, Object>> alarmsList = new ArrayList<>();
            // The reset runs before the new list is built. An empty alarms array still leads to
            // the reset and an empty list being sent.
            SynergyNordicUtils.resetAlarms(synergyNordicAdapter);

            for (int i = 0; i < alarms.size(); i++) {
                ReadableMap alarm = alarms.getMap(i);
                HashMap<String, Object> map = new HashMap<>();
                map.put("enable", alarm.getBoolean("isEnabled"));
                map.put("hour", alarm.getInt("hour"));
                map.put("minute", alarm.getInt("minute"));
                map.put("repeat", alarm.getString("repeat"));
                // Every alarm is sent as ALARM_TYPE_MEETING, since the JS object carries no type.
                map.put("type", SynergyNordicBLEConstants.ALARM_TYPE_MEETING);

                alarmsList.add(map);
            }

            // All alarms go out together in one packet.
            KCTBluetoothManager.getInstance().sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_setAlarmClock_pack(alarmsList));

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setLongSitReminder(ReadableMap longSitReminder, final Promise promise) {
        try {
            if (!isConnected()) {
                promise.reject("setLongSitReminder error: ", "setLongSitReminder error: device disconnected");
                return;
            }

            if (synergyNordicAdapter.isMTKDevice()) {
                promise.resolve(null);
                return;
            }

            Utils.logToJS(getReactApplicationContext(), "setLongSitReminder");

            HashMap<String, Object> map = new HashMap<>();
            // JS names are mapped to packet keys: startHour becomes "start", endHour "end", and
            // interval "time".
            map.put("enable", longSitReminder.getBoolean("isEnabled"));
            map.put("start", longSitReminder.getInt("startHour"));
            map.put("end", longSitReminder.getInt("endHour"));
            map.put("repeat", longSitReminder.getString("repeat"));
            map.put("time", longSitReminder.getInt("interval"));
            map.put("threshold", longSitReminder.getInt("threshold"));

            KCTBluetoothManager.getInstance().sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_setSedentary_pack(map));

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void retryWeatherSync(final Promise promise) {
        super.retryWeatherSync(promise);
    }

    @SuppressWarnings({"unused", "unchecked"})
    @Override
    @ReactMethod
    public void setWeather(ReadableMap weather, final Promise promise) {
        try {
            if (!ensureConnection(promise)) return;

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Calendar calendar = Calendar.getInstance();
            // WEEK_OF_MONTH of today. The same Calendar is later moved forward one day per
            // forecast.
            int currentWeek = calendar.get(Calendar.WEEK_OF_MONTH);
            String currentDateStr = simpleDateFormat.format(calendar.getTime());
            List<Map> weatherList = new ArrayList<>();

            Map<String, Object> currentWeather = new HashMap<>();
            // Only the current entry carries curTem; the forecast entries do not.
            currentWeather.put("lowTem", weather.getInt("lowTem"));
            currentWeather.put("curTem", weather.getInt("curTem"));
            currentWeather.put("highTem", weather.getInt("highTem"));
            currentWeather.put("code", weather.getInt("code"));

            if (synergyNordicAdapter.isMTKDevice()) {
                currentWeather.put("week", currentWeek);
                currentWeather.put("date", currentDateStr);
            }

            weatherList.add(currentWeather);

            // React Native's toArrayList gives each forecast as a HashMap whose numbers are
            // Double, and the raw cast only changes the static type. A forecast missing lowTem,
            // highTem or code throws at intValue and the whole call is rejected.
            ArrayList<HashMap<String, Double>> forecasts = (ArrayList<HashMap<String, Double>>) (ArrayList) weather.getArray("forecasts").toArrayList();
            for (HashMap<String, Double> forecast : forecasts) {
                Map<String, Object> forecastWeather = new HashMap<>();
                // intValue truncates: 21.7 gives 21, and −3.9 gives −3.
                forecastWeather.put("lowTem", forecast.get("lowTem").intValue());
                forecastWeather.put("highTem", forecast.get("highTem").intValue());
                forecastWeather.put("code", forecast.get("code").intValue());

                // With three forecasts the calendar steps to today+1, +2 and +3, and each forecast
                // gets the WEEK_OF_MONTH of its own day.
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                int forecastWeek = calendar.get(Calendar.WEEK_OF_MONTH);

                if (synergyNordicAdapter.isMTKDevice()) {
                    forecastWeather.put("week", forecastWeek);
                    forecastWeather.put("date", currentDateStr);
                }

                weatherList.add(forecastWeather);
            }

            // The list holds the current entry first, then the forecasts in array order, for
            // example 1 + 3 = 4 maps. The MTK builder also receives an empty string as its first
            // argument.
            byte[] data = synergyNordicAdapter.isMTKDevice() ?
                    BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKWeatherData_pack("", weatherList.toArray(new Map[0])) :
                    BLEBluetoothManager.BLE_COMMAND_a2d_synWeatherData_pack(weatherList.toArray(new Map[0]));

            KCTBluetoothManager.getInstance().sendCommand_a2d(data);

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setWeatherForecasts(ReadableArray forecasts, final Promise promise) {
        try {
            // Resolves without reading forecasts; forecasts travel inside setWeather.
            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setWeatherSetting(boolean isEnabled, final Promise promise) {
        promise.resolve(null);
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setSportTypes(ReadableMap types, final Promise promise) {
        promise.resolve(null);
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setSportSortInfo(ReadableArray info, final Promise promise) {
        promise.resolve(null);
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setScreenBrightness(int brightness, final Promise promise) {
        promise.resolve(null);
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setDrinkingReminder(ReadableMap drinkingReminder, final Promise promise) {
        try {
            if (!isConnected()) {
                promise.reject("setDrinkingReminder error: ", "setDrinkingReminder error: device disconnected");
                return;
            }
            Utils.logToJS(getReactApplicationContext(), "setDrinkingReminder");

            // The same packet is used for MTK and other devices. The keys mirror the JS names one
            // to one.
            HashMap<String, Object> map = new HashMap<>();
            map.put("enable", drinkingReminder.getBoolean("isEnabled"));
            map.put("startHour", drinkingReminder.getInt("startHour"));
            map.put("startMinute", drinkingReminder.getInt("startMinute"));
            map.put("endHour", drinkingReminder.getInt("endHour"));
            map.put("endMinute", drinkingReminder.getInt("endMinute"));
            map.put("repeat", drinkingReminder.getString("repeat"));
            map.put("interval", drinkingReminder.getInt("interval"));

            KCTBluetoothManager.getInstance().sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_setDrink_pack(map));
            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setMenstruationInfoAndReminder(ReadableMap menstruationInfo, final Promise promise) {
        try {
            Utils.logToJS(getReactApplicationContext(), "setMenstruationInfoAndReminder");
            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void setDisplayOrientation(boolean isLinear, final Promise promise) {
        promise.resolve(null);
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    synchronized public void startRinging(final Promise promise) {
        super.startRinging(promise);
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    synchronized public void stopRinging(final Promise promise) {
        super.stopRinging(promise);
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void getBleConnectionStatus(final Promise promise) {
        try {
            JsonObject connectionStatus = new JsonObject();
            // 2 when connected and 0 otherwise. No other value is produced here.
            int status = isConnected() ? 2 : 0;

            connectionStatus.addProperty("connectionStatus", status);

            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("bleConnectionStatus", Utils.convertJsonToMap(connectionStatus));

            // The same status is both emitted as "bleConnectionStatus" and resolved, so event
            // listeners and the caller see one value.
            promise.resolve(Utils.convertJsonToMap(connectionStatus));
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void getLatestFirmwareVersion(final int updateType, final Promise promise) {
        try {
            if (!isConnected()) {
                promise.reject("getLatestFirmwareVersion error: ", "getLatestFirmwareVersion error: device disconnected");
                return;
            }

            // Resolves with whatever checkDFU_upgrade returns for updateType.
            promise.resolve(KCTBluetoothManager.getInstance().checkDFU_upgrade(updateType));
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("getLatestFirmwareVersion error: ", e.getLocalizedMessage());
        }
    }


    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void downloadFirmwareUpgrade(final int updateType, final Promise promise) {
        try {
            if (!isConnected()) {
                promise.reject("downloadFirmwareUpgrade error: ", "downloadFirmwareUpgrade error: device disconnected");
                return;
            }
            // The file name contains the update type. For example, type 1 gives
            // "1_firmware_upgrade".
            String fileName = updateType + "_firmware_upgrade";
            // The promise is handed to SynergyNordicDownloadFirmwareUpgrade. This method does not
            // resolve it itself.
            new SynergyNordicDownloadFirmwareUpgrade(promise, updateType).execute(fileName);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("getLatestFirmwareVersion error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void prepareFirmwareUpgrade(final Promise promise) {
        try {
            // The progress listener is set before the firmware-update packet, so it is in place
            // when the device responds.
            KCTBluetoothManager.getInstance().registerDFUProgressListener(new DfuCallback(getReactApplicationContext()));
            KCTBluetoothManager.getInstance().sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_sendFirmwareUpdate_pack());
            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("prepareFirmwareUpgrade error: ", e.getLocalizedMessage());
        }
    }

    @SuppressWarnings("unused")
    @Override
    @ReactMethod
    public void startFirmwareUpgrade(final String deviceId, final String path, final Promise promise) {
        try {
            BluetoothAdapter adapter = Utils.getBluetoothAdapter(getReactApplicationContext());
            // A missing adapter gives null and the reject below. An address that getRemoteDevice
            // refuses throws and is rejected by the catch.
            BluetoothDevice bleDevice = adapter != null ? adapter.getRemoteDevice(deviceId) : null;

            if (bleDevice == null) {
                promise.reject("startFirmwareUpgrade error: ", "startFirmwareUpgrade error: bleDevice == null");
                return;
            }

            // A one-off listener for this DFU connection. On status 4 it reports the failure; on a
            // connected device it runs the base handling and then handleSuccess.
            IConnectListener connectListener = new SynergyNordicCallbackWithReactContext(new ReactNativeAdapter(getReactApplicationContext()), synergyNordicAdapter) {
                @Override
                public void onConnectState(int error, int connectionStatus) {
                    Utils.logToJS(SynergyNordicModule.this.getReactApplicationContext(), "onConnectState: " + connectionStatus);

                    // 4: the connection attempt failed
                    if (connectionStatus == 4) {
                        // The DFU progress listener set by prepareFirmwareUpgrade is removed, and
                        // JS learns of the failure only through the "onFirmwareUpgradeError"
                        // event.
                        KCTBluetoothManager.getInstance().unregisterDFUProgressListener();
                        SynergyNordicModule.this.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onFirmwareUpgradeError", "startFirmwareUpgrade error: i == KCTBluetoothManager.STATE_CONNECT_FAIL");

                        super.handleError();
                    }
                }

                @Override
                public void onConnectDevice(BluetoothDevice device) {
                    // The superclass handling runs first, then handleSuccess.
                    super.onConnectDevice(device);
                    super.handleSuccess();
                }
            };

            KCTBluetoothManager.getInstance().registerListener(connectListener);
            // Uses the two-argument connect with the platform device type, unlike connectDevice's
            // five-argument call.
            KCTBluetoothManager.getInstance().connect(bleDevice, bleDevice.getType());

            // Resolves true as soon as connect is requested. A failure arrives later, only as the
            // event above.
            promise.resolve(true);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("startFirmwareUpgrade error: ", e.getLocalizedMessage());
        }
    }

    @Override
    public String getName() {
        // The React Native module name. initialize also stores it as the SDK name, and initialize
        // and destroy resolve with it.
        return "SynergyNordic";
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public boolean isConnected() {
        // Counts as connected if either source says so: the shared StatusHelper status, or a
        // manager connect state of 3.
        return StatusHelper.getInstance().getBleStatus() == StatusHelper.BLE_CONNECTED
                || KCTBluetoothManager.getInstance().getConnectState() == 3;
    }

    @Override
    public void configureFirstDayOfWeek() {

    }

    /**
     * Builds the non-MTK user-info map. gender is stored as "sex" and the steps goal as "goal".
     */
    private HashMap<String, Object> createUserInfoMap(int height, int weight, int gender, int age, int steps) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("sex", gender);
        map.put("weight", weight);
        map.put("height", height);
        map.put("age", age);
        map.put("goal", steps);

        return map;
    }
}

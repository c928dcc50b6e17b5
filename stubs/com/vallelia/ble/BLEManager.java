// Stand-in for the Idoo watch SDK's front class: requests go to the simulated watch (simulated.SimulatedWatch, file "idoo"), replies come back on the main looper.
package com.vallelia.ble;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.vallelia.ble.bluetooth.device.BLEDevice;
import com.vallelia.ble.callback.AppControlDeviceCallBack;
import com.vallelia.ble.callback.AppExchangeDataCallBack;
import com.vallelia.ble.callback.AppSendDataCallBack;
import com.vallelia.ble.callback.BindCallBack;
import com.vallelia.ble.callback.CallbackRegistry;
import com.vallelia.ble.callback.ConnectCallBack;
import com.vallelia.ble.callback.DeviceControlAppCallBack;
import com.vallelia.ble.callback.DeviceExchangeDataCallBack;
import com.vallelia.ble.callback.GetDeviceInfoCallBack;
import com.vallelia.ble.callback.PhoneMsgNoticeCallBack;
import com.vallelia.ble.callback.RebootCallback;
import com.vallelia.ble.callback.ScanCallBack;
import com.vallelia.ble.callback.SettingCallBack;
import com.vallelia.ble.callback.SettingCallBack.SettingType;
import com.vallelia.ble.callback.SyncCallBack;
import com.vallelia.ble.callback.SyncV3CallBack;
import com.vallelia.ble.callback.UnbindCallBack;
import com.vallelia.ble.common.AppContext;
import com.vallelia.ble.common.ByteUtil;
import com.vallelia.ble.data.manage.database.HealthActivity;
import com.vallelia.ble.gps.callback.GpsCallBack;
import com.vallelia.ble.gps.model.ConnParamReply;
import com.vallelia.ble.listener.BleConnectionManager;
import com.vallelia.ble.protocol.model.*;
import com.vallelia.ble.watch.custom.callback.WatchPlateCallBack;
import com.vallelia.ble.watch.custom.model.WatchPlateFileInfo;
import com.vallelia.ble.watch.custom.model.WatchPlateOperation;
import com.vallelia.ble.watch.custom.model.WatchPlateScreenInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import simulated.SimulatedWatch;

/**
 * Unlike the SDK, which talks to the watch over Bluetooth, this stub sends nothing over the air.
 * Each request is only logged through SimulatedWatch.log, and each reply is built from the "idoo"
 * watch file and handed to the registered callbacks on the main looper.
 */
public class BLEManager {
    private static final Gson GSON = new Gson();
    private static final List<ScanCallBack.ICallBack> scanCallBacks = new CopyOnWriteArrayList<>();
    private static final List<ConnectCallBack.ICallBack> connectCallBacks = new CopyOnWriteArrayList<>();
    private static final List<BindCallBack.ICallBack> bindCallBacks = new CopyOnWriteArrayList<>();
    private static final List<UnbindCallBack.ICallBack> unbindCallBacks = new CopyOnWriteArrayList<>();
    private static final List<SettingCallBack.ICallBack> settingCallBacks = new CopyOnWriteArrayList<>();
    private static final List<AppSendDataCallBack.ICallBack> appSendDataCallBacks = new CopyOnWriteArrayList<>();
    private static final List<DeviceControlAppCallBack.ICallBack> deviceControlAppCallBacks = new CopyOnWriteArrayList<>();
    private static final List<AppControlDeviceCallBack.ICallBack> appControlDeviceCallBacks = new CopyOnWriteArrayList<>();
    private static final List<DeviceExchangeDataCallBack.ICallBack> deviceExchangeDataCallBacks = new CopyOnWriteArrayList<>();
    private static final List<AppExchangeDataCallBack.ICallBack> appExchangeDataCallBacks = new CopyOnWriteArrayList<>();
    private static final List<SyncCallBack.IHealthCallBack> syncHealthCallBacks = new CopyOnWriteArrayList<>();
    private static final List<SyncV3CallBack.ICallBack> syncV3CallBacks = new CopyOnWriteArrayList<>();
    private static final List<SyncCallBack.IActivityCallBack> syncActivityCallBacks = new CopyOnWriteArrayList<>();
    private static final List<SyncCallBack.IConfigCallBack> syncConfigCallBacks = new CopyOnWriteArrayList<>();
    private static final List<GetDeviceInfoCallBack.ICallBack> deviceInfoCallBacks = new CopyOnWriteArrayList<>();
    private static final List<RebootCallback.ICallBack> rebootCallBacks = new CopyOnWriteArrayList<>();
    private static final List<PhoneMsgNoticeCallBack.ICallBack> phoneMsgNoticeCallBacks = new CopyOnWriteArrayList<>();
    private static final List<GpsCallBack.IDeviceReplySetGpsCallBack> gpsReplyCallBacks = new CopyOnWriteArrayList<>();
    private static final List<GpsCallBack.ITranAgpsFileCallBack> fileCallBacks = new CopyOnWriteArrayList<>();
    private static final List<WatchPlateCallBack.IOperateCallBack> plateCallBacks = new CopyOnWriteArrayList<>();
    private static final List<List<?>> ALL = java.util.Arrays.asList(scanCallBacks, connectCallBacks, bindCallBacks,
            unbindCallBacks, settingCallBacks, appSendDataCallBacks, deviceControlAppCallBacks, appControlDeviceCallBacks,
            deviceExchangeDataCallBacks, appExchangeDataCallBacks, syncHealthCallBacks, syncV3CallBacks,
            syncActivityCallBacks, syncConfigCallBacks, deviceInfoCallBacks, rebootCallBacks, phoneMsgNoticeCallBacks,
            gpsReplyCallBacks, fileCallBacks, plateCallBacks);
    private static final SimulatedWatch.Listener WATCH_EVENTS = BLEManager::onWatchEvent;

    private static JSONObject loaded;
    private static boolean initialized;
    private static boolean connected;
    private static boolean bound;
    private static boolean scanning;
    private static BLEDevice connectedDevice;
    private static AppExchangeDataStartPara exchange;
    /** The link's mode: ConnParamReply.MODE_SLOW from the connection until a command asks for the fast one. */
    private static int linkMode;

    // region lifecycle and state

    public static void onApplicationCreate(Application application) {
        AppContext.setContext(application);
        for (List<?> callbacks : ALL) {
            callbacks.clear();
        }
        CallbackRegistry.getInstance().clear();
        initialized = false;
        loaded = null;
    }

    /** Initialises the SDK once per application. */
    public static void init() {
        watch();
        if (!initialized) {
            initialized = true;
            SdkInitializer.initialize();
        }
    }

    /**
     * The watch file; when it changes (a new file or SimulatedWatch.reset), the SDK's remembered state is taken
     * from it again: last connected device, its bond and function table.
     */
    static JSONObject watch() {
        JSONObject data = SimulatedWatch.data("idoo");
        if (data != loaded) {
            loaded = data;
            LocalDataManager.clear();
            connected = false;
            scanning = false;
            connectedDevice = null;
            exchange = null;
            JSONObject last = findDevice(data.optString("lastConnected", null));
            if (last != null) {
                LocalDataManager.lastConnectedDevice = toDevice(last);
                LocalDataManager.supportFunctionInfo = functionTable(data);
            }
            bound = last != null && data.optBoolean("bound");
            SimulatedWatch.removeListener(WATCH_EVENTS);
            SimulatedWatch.addListener(WATCH_EVENTS);
        }
        return data;
    }

    public static boolean isConnected() {
        watch();
        return connected;
    }

    public static boolean isBind() {
        watch();
        return bound;
    }

    // endregion

    // region scan and connection

    public static void startScanDevices() {
        JSONArray devices = watch().optJSONArray("devices");
        // No radio scan takes place. The found devices are the "devices" entries of the watch
        // file, all reported one after another inside a single posted task rather than as
        // advertisements arrive.
        send("scan", null);
        scanning = true;
        post(() -> {
            each(scanCallBacks, ScanCallBack.ICallBack::onStart);
            for (int i = 0; devices != null && i < devices.length() && scanning; i++) {
                BLEDevice device = toDevice(devices.optJSONObject(i));
                each(scanCallBacks, c -> c.onFindDevice(device));
            }
            if (scanning) {
                scanning = false;
                each(scanCallBacks, ScanCallBack.ICallBack::onScanFinished);
            }
        });
    }

    public static void stopScanDevices() {
        if (scanning) {
            scanning = false;
            send("stopScan", null);
            post(() -> each(scanCallBacks, ScanCallBack.ICallBack::onScanFinished));
        }
    }

    public static void connect(BLEDevice device) {
        watch();
        send("connect", device.mDeviceAddress);
        // No link is made. The outcome comes only from the device's entry in the watch file: a
        // missing entry or "fail" gives onConnectFailed, and "dfu" gives onInDfuMode. Otherwise
        // every connection callback, through onInitCompleted, fires in this one task.
        post(() -> {
            each(connectCallBacks, ConnectCallBack.ICallBack::onConnectStart);
            JSONObject entry = findDevice(device.mDeviceAddress);
            if (entry == null || entry.optBoolean("fail")) {
                each(connectCallBacks, ConnectCallBack.ICallBack::onConnectFailed);
                return;
            }
            if (entry.optBoolean("dfu")) {
                each(connectCallBacks, c -> c.onInDfuMode(device));
                return;
            }
            each(connectCallBacks, ConnectCallBack.ICallBack::onConnecting);
            if (!device.equals(LocalDataManager.lastConnectedDevice)) {
                bound = false;
            }
            connected = true;
            linkMode = ConnParamReply.MODE_SLOW;
            connectedDevice = toDevice(entry);
            LocalDataManager.lastConnectedDevice = connectedDevice;
            LocalDataManager.supportFunctionInfo = functionTable(loaded);
            each(connectCallBacks, ConnectCallBack.ICallBack::onConnectSuccess);
            if (!bound) {
                each(connectCallBacks, ConnectCallBack.ICallBack::onDeviceInNotBindStatus);
            }
            each(connectCallBacks, ConnectCallBack.ICallBack::onInitCompleted);
        });
    }

    /**
     * Reconnects to the last connected device: BleConnectionManager scans for its address, then connects.
     */
    public static void autoConnect() {
        BLEDevice last = LocalDataManager.getLastConnectedDeviceInfo();
        if (last == null || connected) {
            return;
        }
        new BleConnectionManager(last.mDeviceAddress).start();
    }

    public static void disConnect() {
        if (connected) {
            send("disconnect", connectedDevice.mDeviceAddress);
            linkLost();
        }
    }

    private static void linkLost() {
        connected = false;
        connectedDevice = null;
        post(() -> each(connectCallBacks, ConnectCallBack.ICallBack::onConnectBreak));
    }

    public static void bind() {
        if (!connected) {
            post(() -> each(bindCallBacks, c -> c.onFailed(BindCallBack.BindFailedError.DEVICE_NOT_CONNECTED)));
            return;
        }
        send("bind", connectedDevice.mDeviceAddress);
        // Whether the watch accepts the bond is read from "rejectBind" in the watch file; no
        // pairing exchange with a device takes place.
        boolean reject = findDevice(connectedDevice.mDeviceAddress).optBoolean("rejectBind");
        post(() -> {
            if (reject) {
                each(bindCallBacks, BindCallBack.ICallBack::onReject);
            } else {
                bound = true;
                each(bindCallBacks, BindCallBack.ICallBack::onSuccess);
            }
        });
    }

    public static void unbind() {
        if (!connected) {
            post(() -> each(unbindCallBacks, UnbindCallBack.ICallBack::onFailed));
            return;
        }
        send("unbind", connectedDevice.mDeviceAddress);
        bound = false;
        post(() -> each(unbindCallBacks, UnbindCallBack.ICallBack::onSuccess));
    }

    public static void reBoot() {
        if (!request("reboot", null)) {
            post(() -> each(rebootCallBacks, RebootCallback.ICallBack::onFailed));
            return;
        }
        // Success is reported as soon as the request is logged. Here the watch does not restart,
        // and the link stays marked connected.
        post(() -> each(rebootCallBacks, RebootCallback.ICallBack::onSuccess));
    }

    // endregion

    // region device information

    public static void getBasicInfo() {
        if (request("getBasicInfo", null)) {
            BasicInfo info = new BasicInfo();
            // Only these two fields are filled, both from the watch file; every other BasicInfo
            // field keeps the value a new object has.
            info.energe = loaded.optInt("battery");
            info.firmwareVersion = loaded.optInt("firmwareVersion");
            post(() -> each(deviceInfoCallBacks, c -> c.onGetBasicInfo(info)));
        }
    }

    public static void getFunctionTables() {
        if (request("getFunctionTables", null)) {
            SupportFunctionInfo info = functionTable(loaded);
            post(() -> each(deviceInfoCallBacks, c -> c.onGetFunctionTable(info)));
        }
    }

    public static void getLiveData() {
        if (request("getLiveData", null)) {
            LiveData data = GSON.fromJson(String.valueOf(loaded.optJSONObject("liveData")), LiveData.class);
            post(() -> each(deviceInfoCallBacks, c -> c.onGetLiveData(data)));
        }
    }

    // endregion

    // region syncs

    public static void startSyncConfigInfo() {
        // A sync fails here only when the watch is not connected or the request is named in the
        // file's "failing" list.
        if (!request("syncConfig", null) || failing("syncConfig")) {
            post(() -> each(syncConfigCallBacks, SyncCallBack.IConfigCallBack::onFailed));
            return;
        }
        post(() -> {
            each(syncConfigCallBacks, SyncCallBack.IConfigCallBack::onStart);
            each(syncConfigCallBacks, SyncCallBack.IConfigCallBack::onSuccess);
        });
    }

    public static void startSyncHealthData() {
        if (!request("syncHealth", null) || failing("syncHealth")) {
            post(() -> each(syncHealthCallBacks, SyncCallBack.IConfigCallBack::onFailed));
            return;
        }
        JSONArray days = loaded.optJSONArray("days");
        int count = days == null ? 0 : days.length();
        post(() -> {
            each(syncHealthCallBacks, SyncCallBack.IConfigCallBack::onStart);
            for (int i = 0; i < count; i++) {
                WatchRecords.Day day = WatchRecords.day(days.optJSONObject(i));
                if (day.sport != null) {
                    // The sport item list handed to the callbacks is always empty in this stub;
                    // only the day summary comes from the watch file.
                    each(syncHealthCallBacks, c -> c.onGetSportData(day.sport, new ArrayList<>(), true));
                }
                if (day.sleep != null) {
                    each(syncHealthCallBacks, c -> c.onGetSleepData(day.sleep, day.sleepItems));
                }
                if (day.heartRate != null) {
                    each(syncHealthCallBacks, c -> c.onGetHeartRateData(day.heartRate, day.heartRateItems, true));
                }
                int progress = (i + 1) * 100 / count;
                each(syncHealthCallBacks, c -> c.onProgress(progress));
            }
            if (count == 0) {
                each(syncHealthCallBacks, c -> c.onProgress(100));
            }
            each(syncHealthCallBacks, SyncCallBack.IConfigCallBack::onSuccess);
        });
    }

    public static void startSyncV3Health() {
        if (!request("syncV3Health", null) || failing("syncV3Health")) {
            post(() -> each(syncV3CallBacks, SyncV3CallBack.ICallBack::onFailed));
            return;
        }
        JSONArray days = loaded.optJSONArray("days");
        int count = days == null ? 0 : days.length();
        boolean heartRateV3 = functionTable(loaded).ex_main4_v3_hr_data;
        post(() -> {
            each(syncV3CallBacks, SyncV3CallBack.ICallBack::onStart);
            for (int i = 0; i < count; i++) {
                WatchRecords.Day day = WatchRecords.dayV3(days.optJSONObject(i), heartRateV3);
                if (day.spO2 != null) {
                    each(syncV3CallBacks, c -> c.onGetHealthSpO2Data(day.spO2, day.spO2Items, true));
                }
                if (day.heartRateSecond != null) {
                    each(syncV3CallBacks, c -> c.onGetHealthHeartRateSecondData(day.heartRateSecond, true));
                }
                int progress = (i + 1) * 100 / count;
                each(syncV3CallBacks, c -> c.onProgress(progress));
            }
            if (count == 0) {
                each(syncV3CallBacks, c -> c.onProgress(100));
            }
            each(syncV3CallBacks, SyncV3CallBack.ICallBack::onSuccess);
        });
    }

    public static void startSyncActivityData() {
        if (!request("syncActivity", null)) {
            post(() -> each(syncActivityCallBacks, SyncCallBack.IConfigCallBack::onFailed));
            return;
        }
        JSONArray activities = loaded.optJSONArray("activities");
        post(() -> {
            each(syncActivityCallBacks, SyncCallBack.IConfigCallBack::onStart);
            for (int i = 0; activities != null && i < activities.length(); i++) {
                HealthActivity activity = WatchRecords.activity(activities.optJSONObject(i));
                each(syncActivityCallBacks, c -> c.onGetActivityData(activity));
            }
            each(syncActivityCallBacks, SyncCallBack.IConfigCallBack::onSuccess);
        });
    }

    public static void stopSyncActivityData() {
        send("stopSyncActivity", null);
        post(() -> each(syncActivityCallBacks, SyncCallBack.IConfigCallBack::onStop));
    }

    // endregion

    // region app-started workout

    public static void appExchangeDataStart(AppExchangeDataStartPara para) {
        if (request("exchangeStart", para)) {
            exchange = para;
            // The watch's reply is a new object with nothing set from the watch file.
            AppExchangeDataStartDeviceReplyData reply = new AppExchangeDataStartDeviceReplyData();
            post(() -> each(appExchangeDataCallBacks, c -> c.onReplyExchangeDataStart(reply)));
        }
    }

    public static void appExchangeDataIng(AppExchangeDataIngPara para) {
        if (request("exchangeIng", para)) {
            AppExchangeDataIngDeviceReplyData reply = GSON.fromJson(
                    String.valueOf(loaded.optJSONObject("workout")), AppExchangeDataIngDeviceReplyData.class);
            post(() -> each(appExchangeDataCallBacks, c -> c.onReplyExchangeDateIng(reply)));
        }
    }

    public static void appExchangeDataPause(AppExchangeDataPausePara para) {
        if (request("exchangePause", para)) {
            AppExchangeDataPauseDeviceReplyData reply = new AppExchangeDataPauseDeviceReplyData();
            post(() -> each(appExchangeDataCallBacks, c -> c.onReplyExchangeDatePause(reply)));
        }
    }

    public static void appExchangeDataResume(AppExchangeDataResumePara para) {
        if (request("exchangeResume", para)) {
            AppExchangeDataResumeDeviceReplyData reply = new AppExchangeDataResumeDeviceReplyData();
            post(() -> each(appExchangeDataCallBacks, c -> c.onReplyExchangeDateResume(reply)));
        }
    }

    public static void appExchangeDataStop(AppExchangeDataStopPara para) {
        if (request("exchangeStop", para)) {
            exchange = null;
            AppExchangeDataStopDeviceReplyData reply = new AppExchangeDataStopDeviceReplyData();
            // These three values echo the app's own figures from the stop request back to it;
            // nothing is measured on the watch.
            reply.durations = para.durations;
            reply.calories = para.calories;
            reply.distance = para.distance;
            post(() -> each(appExchangeDataCallBacks, c -> c.onReplyExchangeDateStop(reply)));
        }
    }

    // endregion

    // region modes

    public static void enterMusicMode() {
        control("enterMusicMode", AppControlDeviceCallBack.AppControlType.ENTER_MUSIC_MODE);
    }

    public static void exitMusicMode() {
        control("exitMusicMode", AppControlDeviceCallBack.AppControlType.EXIT_MUSIC_MODE);
    }

    public static void enterCameraMode() {
        control("enterCameraMode", AppControlDeviceCallBack.AppControlType.ENTER_CAMERA_MODE);
    }

    public static void exitCameraMode() {
        control("exitCameraMode", AppControlDeviceCallBack.AppControlType.EXIT_CAMERA_MODE);
    }

    private static void control(String request, AppControlDeviceCallBack.AppControlType type) {
        boolean sent = request(request, null);
        post(() -> each(appControlDeviceCallBacks, c -> {
            if (sent) c.onSuccess(type); else c.onFailed(type);
        }));
    }

    // endregion

    // region settings

    public static void setTime(SystemTime time) {
        setting("setTime", SettingType.TIME, time);
    }

    public static void setUserInfo(UserInfo userInfo) {
        setting("setUserInfo", SettingType.USER_INFO, userInfo);
    }

    public static void setUnit(Units units) {
        setting("setUnit", SettingType.UNIT, units);
    }

    public static void setGoal(Goal goal) {
        setting("setGoal", SettingType.GOAL, goal);
    }

    public static void setDialPlate(DialPlate dialPlate) {
        setting("setDialPlate", SettingType.DIAL_PLATE, dialPlate);
    }

    public static void setNotDisturbPara(NotDisturbPara para) {
        setting("setNotDisturbPara", SettingType.NOT_DISTURB, para);
    }

    public static void setAntiLostMode(AntiLostMode mode) {
        setting("setAntiLostMode", SettingType.ANTI_LOST, mode);
    }

    public static void setHeartRateMeasureMode(HeartRateMeasureMode mode) {
        if (setting("setHeartRateMeasureMode", SettingType.HEART_RATE_MODE, mode)) {
            LocalDataManager.heartRateMode = mode;
        }
    }

    public static void setHeartRateMeasureModeV3(HeartRateMeasureModeV3 mode) {
        if (setting("setHeartRateMeasureModeV3", SettingType.HEART_RATE_MODE_V3, mode)) {
            LocalDataManager.heartRateModeV3 = mode;
        }
    }

    /** Kept by the SDK and sent again after the next connection; only printed here. */
    public static void setHeartRateMeasureModeV3Pending(HeartRateMeasureModeV3 mode) {
        request("setHeartRateMeasureModeV3Pending", mode);
    }

    public static void setSPO2Param(SPO2Param para) {
        setting("setSPO2Param", SettingType.SPO2, para);
    }

    public static void setSPO2ParamPending(SPO2Param para) {
        request("setSPO2ParamPending", para);
    }

    public static void setUpHandGesture(UpHandGesture gesture) {
        setting("setUpHandGesture", SettingType.UP_HAND_GESTURE, gesture);
    }

    public static void setFindPhoneSwitch(boolean on) {
        setting("setFindPhoneSwitch", SettingType.FIND_PHONE_SWITCH, on);
    }

    public static void setMusicSwitch(boolean on) {
        setting("setMusicSwitch", SettingType.MUSIC_SWITCH, on);
    }

    public static void setWeatherSwitch(boolean on) {
        setting("setWeatherSwitch", SettingType.WEATHER_SWITCH, on);
    }

    public static void setAlarm(List<Alarm> alarms) {
        if (setting("setAlarm", SettingType.ALARM, alarms)) {
            LocalDataManager.alarms = new ArrayList<>(alarms);
        }
    }

    public static void setLongSit(LongSit longSit) {
        setting("setLongSit", SettingType.LONG_SIT, longSit);
    }

    public static void setQuickSportMode(QuickSportMode mode) {
        setting("setQuickSportMode", SettingType.QUICK_SPORT_MODE, mode);
    }

    public static void setSportModeSortInfo(SportModeSort sort) {
        setting("setSportModeSortInfo", SettingType.SPORT_MODE_SORT, sort);
    }

    public static void setScreenBrightnessLevel(int level) {
        setting("setScreenBrightnessLevel", SettingType.SCREEN_BRIGHTNESS, level);
    }

    public static void setMenstrual(Menstrual menstrual) {
        setting("setMenstrual", SettingType.MENSTRUAL, menstrual);
    }

    public static void setMenstrualRemind(MenstrualRemind remind) {
        setting("setMenstrualRemind", SettingType.MENSTRUAL_REMIND, remind);
    }

    private static boolean setting(String request, SettingType type, Object para) {
        // A setting succeeds whenever the watch is connected and fails otherwise, so the watch
        // never rejects a value.
        boolean sent = request(request, para);
        post(() -> each(settingCallBacks, c -> {
            if (sent) c.onSuccess(type, para); else c.onFailed(type);
        }));
        return sent;
    }

    // endregion

    // region data sent to the watch

    public static void setWeatherData(WeatherInfo weatherInfo) {
        sendData("setWeatherData", AppSendDataCallBack.DataType.WEATHER, weatherInfo);
    }

    public static void setIncomingCallInfo(IncomingCallInfo info) {
        sendData("setIncomingCallInfo", AppSendDataCallBack.DataType.INCOMING_CALL, info);
    }

    public static void setNewMessageDetailInfo(NewMessageInfo info) {
        sendData("setNewMessageDetailInfo", AppSendDataCallBack.DataType.NEW_MESSAGE, info);
    }

    public static void setStopInComingCall() {
        sendData("setStopInComingCall", AppSendDataCallBack.DataType.STOP_INCOMING_CALL, null);
    }

    private static void sendData(String request, AppSendDataCallBack.DataType type, Object data) {
        boolean sent = request(request, data);
        post(() -> each(appSendDataCallBacks, c -> {
            if (sent) c.onSuccess(type); else c.onFailed(type);
        }));
    }

    // endregion

    // region callbacks

    public static void registerScanCallBack(ScanCallBack.ICallBack c) { add(scanCallBacks, c); }
    public static void unregisterScanCallBack(ScanCallBack.ICallBack c) { scanCallBacks.remove(c); }
    public static void registerConnectCallBack(ConnectCallBack.ICallBack c) { add(connectCallBacks, c); }
    public static void unregisterConnectCallBack(ConnectCallBack.ICallBack c) { connectCallBacks.remove(c); }
    public static void registerBindCallBack(BindCallBack.ICallBack c) { add(bindCallBacks, c); }
    public static void unregisterBindCallBack(BindCallBack.ICallBack c) { bindCallBacks.remove(c); }
    public static void registerUnbindCallBack(UnbindCallBack.ICallBack c) { add(unbindCallBacks, c); }
    public static void unregisterUnbindCallBack(UnbindCallBack.ICallBack c) { unbindCallBacks.remove(c); }
    public static void registerSettingCallBack(SettingCallBack.ICallBack c) { add(settingCallBacks, c); }
    public static void unregisterSettingCallBack(SettingCallBack.ICallBack c) { settingCallBacks.remove(c); }
    public static void registerAppSendDataCallBack(AppSendDataCallBack.ICallBack c) { add(appSendDataCallBacks, c); }
    public static void unregisterAppSendDataCallBack(AppSendDataCallBack.ICallBack c) { appSendDataCallBacks.remove(c); }
    public static void registerDeviceControlAppCallBack(DeviceControlAppCallBack.ICallBack c) { add(deviceControlAppCallBacks, c); }
    public static void unregisterDeviceControlAppCallBack(DeviceControlAppCallBack.ICallBack c) { deviceControlAppCallBacks.remove(c); }
    public static void registerAppControlDeviceCallBack(AppControlDeviceCallBack.ICallBack c) { add(appControlDeviceCallBacks, c); }
    public static void unregisterAppControlDeviceCallBack(AppControlDeviceCallBack.ICallBack c) { appControlDeviceCallBacks.remove(c); }
    public static void registerDeviceExchangeDataCallBack(DeviceExchangeDataCallBack.ICallBack c) { add(deviceExchangeDataCallBacks, c); }
    public static void unregisterDeviceExchangeDataCallBack(DeviceExchangeDataCallBack.ICallBack c) { deviceExchangeDataCallBacks.remove(c); }
    public static void registerAppExchangeDataCallBack(AppExchangeDataCallBack.ICallBack c) { add(appExchangeDataCallBacks, c); }
    public static void unregisterAppExchangeDataCallBack(AppExchangeDataCallBack.ICallBack c) { appExchangeDataCallBacks.remove(c); }
    public static void registerSyncHealthCallBack(SyncCallBack.IHealthCallBack c) { add(syncHealthCallBacks, c); }
    public static void unregisterSyncHealthCallBack(SyncCallBack.IHealthCallBack c) { syncHealthCallBacks.remove(c); }
    public static void registerSyncV3CallBack(SyncV3CallBack.ICallBack c) { add(syncV3CallBacks, c); }
    public static void unregisterSyncV3CallBack(SyncV3CallBack.ICallBack c) { syncV3CallBacks.remove(c); }
    public static void registerSyncActivityCallBack(SyncCallBack.IActivityCallBack c) { add(syncActivityCallBacks, c); }
    public static void unregisterSyncActivityCallBack(SyncCallBack.IActivityCallBack c) { syncActivityCallBacks.remove(c); }
    public static void registerSyncConfigCallBack(SyncCallBack.IConfigCallBack c) { add(syncConfigCallBacks, c); }
    public static void unregisterSyncConfigCallBack(SyncCallBack.IConfigCallBack c) { syncConfigCallBacks.remove(c); }
    public static void registerGetDeviceInfoCallBack(GetDeviceInfoCallBack.ICallBack c) { add(deviceInfoCallBacks, c); }
    public static void unregisterGetDeviceInfoCallBack(GetDeviceInfoCallBack.ICallBack c) { deviceInfoCallBacks.remove(c); }
    public static void registerRebootCallBack(RebootCallback.ICallBack c) { add(rebootCallBacks, c); }
    public static void unregisterRebootCallBack(RebootCallback.ICallBack c) { rebootCallBacks.remove(c); }
    public static void unregisterPhoneMsgNoticeCallBack(PhoneMsgNoticeCallBack.ICallBack c) { phoneMsgNoticeCallBacks.remove(c); }
    public static void registerDeviceReplySetGpsCallBack(GpsCallBack.IDeviceReplySetGpsCallBack c) { add(gpsReplyCallBacks, c); }
    public static void unregisterDeviceReplySetGpsCallBack(GpsCallBack.IDeviceReplySetGpsCallBack c) { gpsReplyCallBacks.remove(c); }
    public static void registerTranAgpsFileCallBack(GpsCallBack.ITranAgpsFileCallBack c) { add(fileCallBacks, c); }
    public static void unregisterTranAgpsFileCallBack(GpsCallBack.ITranAgpsFileCallBack c) { fileCallBacks.remove(c); }
    public static void registerWatchPlateOperateCallBack(WatchPlateCallBack.IOperateCallBack c) { add(plateCallBacks, c); }
    public static void unregisterWatchPlateOperateCallBack(WatchPlateCallBack.IOperateCallBack c) { plateCallBacks.remove(c); }

    private static <T> void add(List<T> callbacks, T callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    private static <T> void each(List<T> callbacks, java.util.function.Consumer<T> call) {
        for (T callback : callbacks) {
            call.accept(callback);
        }
    }

    // endregion

    // region file transfer, AGPS and watch faces

    /**
     * The watch hears a command that the packet handler sent and, while connected, answers it from the watch file:
     * 5101 (set the link mode) and 5102 (check it) with the mode it now uses, 5103 (a file) and 5104 (an AGPS file)
     * with the progress of "fileProgress", then finish or the code that "fileFailCodes" names ("file", "agps"),
     * 5008 (a watch-face operation) with the "screen", the "watchFaces" list or the "setPlate" result (default true).
     */
    public static void onCommand(int code, byte[] data) {
        watch();
        if (!connected) {
            return;
        }
        switch (code) {
            case 5101:
                linkMode = data[0];
                linkModeReply();
                break;
            case 5102:
                linkModeReply();
                break;
            case 5103:
                fileReply("file");
                break;
            case 5104:
                fileReply("agps");
                break;
            case 5008:
                plateReply(GSON.fromJson(new String(data, StandardCharsets.UTF_8), WatchPlateOperation.class));
                break;
            default:
                break;
        }
    }

    private static void linkModeReply() {
        ConnParamReply reply = new ConnParamReply();
        reply.currMode = linkMode;
        post(() -> each(gpsReplyCallBacks, c -> c.onSetConnParam(reply)));
    }

    private static void fileReply(String kind) {
        JSONArray progress = loaded.optJSONArray("fileProgress");
        JSONObject failCodes = loaded.optJSONObject("fileFailCodes");
        post(() -> {
            for (int i = 0; progress != null && i < progress.length(); i++) {
                int percent = progress.optInt(i);
                each(fileCallBacks, c -> c.onProgress(percent));
            }
            if (failCodes != null && failCodes.has(kind)) {
                int failCode = failCodes.optInt(kind);
                each(fileCallBacks, c -> c.onFailed(failCode));
            } else {
                each(fileCallBacks, GpsCallBack.ITranAgpsFileCallBack::onFinish);
            }
        });
    }

    private static void plateReply(WatchPlateOperation operation) {
        if (operation.operate == WatchPlateOperation.GET_SCREEN_INFO) {
            JSONObject screen = loaded.optJSONObject("screen");
            WatchPlateScreenInfo info = GSON.fromJson(screen == null ? "{}" : screen.toString(), WatchPlateScreenInfo.class);
            post(() -> each(plateCallBacks, c -> c.onGetScreenInfo(info)));
        } else if (operation.operate == WatchPlateOperation.GET_FILE_LIST) {
            WatchPlateFileInfo info = new WatchPlateFileInfo();
            info.fileNameList = new ArrayList<>();
            JSONArray faces = loaded.optJSONArray("watchFaces");
            for (int i = 0; faces != null && i < faces.length(); i++) {
                info.fileNameList.add(faces.optString(i));
            }
            post(() -> each(plateCallBacks, c -> c.onGetPlateFileInfo(info)));
        } else if (operation.operate == WatchPlateOperation.SET_PLATE) {
            boolean success = loaded.optBoolean("setPlate", true);
            post(() -> each(plateCallBacks, c -> c.onSetPlate(success)));
        }
    }

    // endregion

    // region watch-initiated events

    /**
     * Events the simulated watch raises (start line {@code watch <event> [json]}), only while connected:
     * idoo.findPhone {"start":true}, idoo.control {"event":"NEXT"} (a DeviceControlEventType name),
     * idoo.wristband {"action":"stop"|"pause"|"resume"}, idoo.notify {"value":"hex"} (a GATT notification),
     * idoo.writeDone (a GATT write completed), idoo.disconnect (link lost).
     */
    private static void onWatchEvent(String event, JSONObject args) {
        if (!event.startsWith("idoo.") || !connected) {
            return;
        }
        JSONObject a = args != null ? args : new JSONObject();
        long now = System.currentTimeMillis();
        switch (event) {
            case "idoo.findPhone":
                each(deviceControlAppCallBacks, c -> c.onFindPhone(a.optBoolean("start", true), now));
                break;
            case "idoo.control":
                DeviceControlAppCallBack.DeviceControlEventType type =
                        DeviceControlAppCallBack.DeviceControlEventType.valueOf(a.optString("event"));
                each(deviceControlAppCallBacks, c -> c.onControlEvent(type));
                break;
            case "idoo.wristband":
                wristband(a.optString("action"));
                break;
            case "idoo.notify":
                BluetoothGattCharacteristic characteristic = characteristic();
                characteristic.setValue(ByteUtil.hexToBytes(a.optString("value")));
                // The notification reaches CallbackRegistry with a null BluetoothGatt, because no
                // GATT connection exists in this stub.
                CallbackRegistry.getInstance().onCharacteristicChanged(null, characteristic);
                break;
            case "idoo.writeDone":
                CallbackRegistry.getInstance().onCharacteristicWrite(null, characteristic(), 0);
                break;
            case "idoo.disconnect":
                linkLost();
                break;
            default:
                break;
        }
    }

    private static void wristband(String action) {
        if (exchange == null) {
            return;
        }
        int day = exchange.day, hour = exchange.hour, minute = exchange.minute, second = exchange.second;
        if ("stop".equals(action)) {
            DeviceNoticeAppExchangeDataStopPara para = new DeviceNoticeAppExchangeDataStopPara();
            para.day = day; para.hour = hour; para.minute = minute; para.second = second;
            exchange = null;
            each(appExchangeDataCallBacks, c -> c.onDeviceNoticeAppStop(para));
        } else if ("pause".equals(action)) {
            DeviceNoticeAppExchangeDataPausePara para = new DeviceNoticeAppExchangeDataPausePara();
            para.day = day; para.hour = hour; para.minute = minute; para.second = second;
            each(appExchangeDataCallBacks, c -> c.onDeviceNoticeAppPause(para));
        } else if ("resume".equals(action)) {
            DeviceNoticeAppExchangeDataResumePara para = new DeviceNoticeAppExchangeDataResumePara();
            para.day = day; para.hour = hour; para.minute = minute; para.second = second;
            each(appExchangeDataCallBacks, c -> c.onDeviceNoticeAppResume(para));
        }
    }

    private static BluetoothGattCharacteristic characteristic() {
        return new BluetoothGattCharacteristic(UUID.fromString("00000af7-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    }

    // endregion

    // region helpers

    /** Prints the request when the watch is connected and says whether it was sent. */
    private static boolean request(String request, Object details) {
        watch();
        if (!connected) {
            return false;
        }
        send(request, details);
        return true;
    }

    /** Requests the watch file lists under "failing" (syncConfig, syncHealth, syncV3Health) fail. */
    private static boolean failing(String request) {
        JSONArray failing = loaded.optJSONArray("failing");
        for (int i = 0; failing != null && i < failing.length(); i++) {
            if (request.equals(failing.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static void send(String request, Object details) {
        Object shown = details == null ? null : details instanceof String || details instanceof Number
                || details instanceof Boolean ? details : GSON.toJson(details);
        SimulatedWatch.log(request, shown);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static JSONObject findDevice(String address) {
        JSONArray devices = loaded == null ? null : loaded.optJSONArray("devices");
        for (int i = 0; address != null && devices != null && i < devices.length(); i++) {
            if (address.equals(devices.optJSONObject(i).optString("address"))) {
                return devices.optJSONObject(i);
            }
        }
        return null;
    }

    private static BLEDevice toDevice(JSONObject entry) {
        BLEDevice device = new BLEDevice();
        device.mDeviceAddress = entry.optString("address");
        device.mDeviceName = entry.optString("name");
        return device;
    }

    private static SupportFunctionInfo functionTable(JSONObject data) {
        JSONObject table = data.optJSONObject("functionTable");
        return GSON.fromJson(table == null ? "{}" : table.toString(), SupportFunctionInfo.class);
    }

    // endregion
}

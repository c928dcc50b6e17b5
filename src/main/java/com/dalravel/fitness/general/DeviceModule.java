/*
 * Base React Native bridge module for a connected fitness device. The device commands, such as
 * connect, sync, goals, weather, firmware and alarms, are abstract and left to subclasses. The
 * concrete methods here do not talk to the device. They schedule delayed events back to JavaScript
 * through Utils.setTimeout and the device event emitter, and push notification preferences and the
 * selected SDK name to other components by system broadcast. They also check or open the
 * notification-listener permission and play or stop the default ringtone. The only mutable state
 * they share is the current ringtone, which startRinging and stopRinging touch only while holding
 * the instance lock.
 */
package com.dalravel.fitness.general;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.dalravel.fitness.MainActivity;
import com.dalravel.fitness.MainApplication;
import com.dalravel.fitness.background.NotificationService;

import java.util.Objects;

/**
 * Subclasses must supply every abstract command plus isConnected and getName; ensureConnection
 * answers purely from isConnected, so its result is only as reliable as the subclass's connection
 * state.
 */
public abstract class DeviceModule extends ReactContextBaseJavaModule {

    /**
     * Secure-settings key whose value lists the enabled notification listeners as flattened
     * component names joined by colons; read by isNotificationServiceEnabled.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    public Object findPhoneCallback;
    /**
     * Ringtone most recently created by startRinging; stopRinging does not clear it, so it stays
     * non-null from the first start onward and the null checks only matter before that.
     */
    private Ringtone _ringtone;

    public DeviceModule(ReactApplicationContext context) {
        super(context);
    }

    // region Device module methods

    @ReactMethod
    public abstract void initialize(Promise promise);

    @ReactMethod
    public abstract void destroy(Promise promise);

    @ReactMethod
    public abstract void connect(String mac, Promise promise);

    /**
     * Schedules an "onUpdateBleConnectionStatus" event with a null payload and resolves right
     * away, before the event fires, so a caller cannot await the emission itself.
     */
    @ReactMethod
    public void updateBleConnectionStatus(Promise promise) {
        try {
            // The delay depends on whether MainActivity reports the app in the foreground: 20 *
            // 1000 = 20000 there versus 60 * 60 * 1000 = 3600000 otherwise, 180 times longer.
            long interval = MainActivity.isIsInForeground() ? 20 * 1000 : 60 * 60 * 1000;
            // The emitter is looked up inside the runnable, so it is fetched when the timer fires,
            // not when the call is scheduled.
            Runnable runnable = () -> getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("onUpdateBleConnectionStatus", null);

            if (MainActivity.isIsInForeground()) {
                Utils.setTimeout(runnable, interval, true);
            } else {
                // The background branch passes an extra final argument of 1 to Utils.setTimeout;
                // the foreground branch uses the three-argument form.
                Utils.setTimeout(runnable, interval, true, 1);
            }

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("updateBleConnectionStatus error", e);
        }
    }

    /**
     * Resolves with ActivityManager.isLowRamDevice() and logs the answer to JavaScript through
     * Utils.logToJS; if no activity service is returned it resolves false instead of rejecting.
     */
    @ReactMethod
    public void isLowRamDevice(Promise promise) {
        try {
            // The system service is taken from MainApplication's app context, while the log call
            // below uses the React context.
            Context context = MainApplication.getAppContext();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) {
                promise.resolve(false);
                return;
            }
            boolean isLowRamDevice = activityManager.isLowRamDevice();
            Utils.logToJS(getReactApplicationContext(), "isLowRamDevice ? " + (isLowRamDevice ? "true" : "false"));
            promise.resolve(isLowRamDevice);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("isLowRamDevice error", e.getLocalizedMessage());
        }
    }

    /**
     * Maps the JavaScript SDK name to its GeneralConstants value, stores and broadcasts it through
     * SdkConfiguration, then sends the seven notification toggles in an
     * ON_NOTIFICATION_CONFIGURATION_CHANGED broadcast. Matching is exact and case-sensitive and
     * Objects.equals accepts null, so "Idoo", an unknown name or null all leave sdkTypeName null,
     * which is still stored and broadcast.
     */
    @ReactMethod
    public void broadcastNotificationSettings(String sdkName, ReadableMap notificationSettings, Promise promise) {
        try {
            String sdkTypeName = null;
            if (Objects.equals(sdkName, "idoo"))
                sdkTypeName = GeneralConstants.SDK_IDOO;
            else if (Objects.equals(sdkName, "synergy-nordic"))
                sdkTypeName = GeneralConstants.SDK_SYNERGY_NORDIC;
            else if (Objects.equals(sdkName, "smawatch-nordic"))
                sdkTypeName = GeneralConstants.SDK_SMAWATCH_NORDIC;

            // The SDK name is stored and broadcast before the settings map is read, so if any
            // toggle read below throws, the new SDK name is already in place even though the
            // promise is rejected.
            SdkConfiguration.getInstance().setSdkName(sdkTypeName);
            SdkConfiguration.getInstance().broadcastSdkName(MainApplication.getAppContext());

            SerializableNotificationConfiguration configuration = new SerializableNotificationConfiguration();
            configuration.setCall(notificationSettings.getBoolean("notifyOnIncomingCall"));
            configuration.setSms(notificationSettings.getBoolean("notifyOnIncomingSms"));
            configuration.setWhatsapp(notificationSettings.getBoolean("notifyOnIncomingWhatsapp"));
            configuration.setTwitter(notificationSettings.getBoolean("notifyOnIncomingTwitter"));
            configuration.setFacebook(notificationSettings.getBoolean("notifyOnIncomingFacebook"));
            configuration.setCalendar(notificationSettings.getBoolean("notifyOnIncomingCalendar"));
            configuration.setSkype(notificationSettings.getBoolean("notifyOnIncomingSkype"));

            // Receivers must unwrap two levels: the "Bundle" extra, then the
            // "SerializableNotificationConfiguration" entry inside that bundle.
            Intent intent = new Intent(GeneralConstants.ON_NOTIFICATION_CONFIGURATION_CHANGED);
            Bundle bundle = new Bundle();
            bundle.putSerializable("SerializableNotificationConfiguration", configuration);
            intent.putExtra("Bundle", bundle);
            MainApplication.getAppContext().sendBroadcast(intent);

            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("broadcastNotificationSettings error", e.getLocalizedMessage());
        }
    }

    /**
     * Returns true when any entry in the enabled-listener list belongs to this app's package,
     * whatever the class name; an empty or unset setting, or entries ComponentName cannot parse,
     * count as not enabled. For example, with package P the value "a.b/.X:P/.Y" splits into two
     * names and the second one matches.
     */
    public boolean isNotificationServiceEnabled() {
        String pkgName = getReactApplicationContext().getPackageName();
        final String flat = Settings.Secure.getString(getReactApplicationContext().getContentResolver(),
                ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (String name : names) {
                final ComponentName cn = ComponentName.unflattenFromString(name);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reports whether listener access is granted, which is separate from whether
     * NotificationService is actually running; isNotificationServiceRunning answers that.
     */
    @ReactMethod
    public synchronized void getNotificationServicePermissionStatus(Promise promise) {
        try {
            promise.resolve(isNotificationServiceEnabled());
        } catch (Exception e) {
            promise.reject("getNotificationServicePermissionStatus error", e.getLocalizedMessage());
        }
    }

    /**
     * Opens the system notification-listener settings screen and resolves at once without waiting
     * for the user, so callers must ask getNotificationServicePermissionStatus again to learn the
     * outcome. FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the React
     * application context, not from an Activity.
     */
    @ReactMethod
    public synchronized void changeNotificationPermission(Promise promise) {
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().startActivity(intent);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("changeNotificationPermission error", e.getLocalizedMessage());
        }
    }

    @ReactMethod
    public synchronized void isNotificationServiceRunning(Promise promise) {
        try {
            promise.resolve(Utils.isServiceRunning(getReactApplicationContext(), NotificationService.class));
        } catch (Exception e) {
            promise.reject("isNotificationServiceRunning error", e.getLocalizedMessage());
        }
    }

    @ReactMethod
    public synchronized void reEnableNotificationService(Promise promise) {
        try {
            // The promise resolves once this helper returns without throwing; any exception is
            // printed and rejected.
            Utils.reEnableNotificationServicePackage();
            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("reEnableNotificationService error", e.getLocalizedMessage());
        }
    }

    /**
     * Not a bridge method, so only Java code can trigger this emit; the event carries a null
     * payload.
     */
    public synchronized void requestNotificationSettingsBroadcast() {
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onNotificationSettingsBroadcastRequested", null);
    }

    /**
     * Emits "onRetryWeatherSync" to JavaScript after a delay of 10 * 1000 = 10000 and resolves at
     * once, before the event fires.
     */
    @ReactMethod
    public void retryWeatherSync(Promise promise) {
        try {
            Utils.setTimeout(() -> getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("onRetryWeatherSync", null), 10 * 1000, true);
            promise.resolve(null);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("retryWeatherSync error", e);
        }
    }

    /**
     * Plays the ringtone currently set as the phone's default in system settings. Any exception
     * while looking it up, creating it or playing it rejects with the generic "command_error"
     * code, which stopRinging shares.
     */
    @ReactMethod
    public synchronized void startRinging(Promise promise) {
        try {
            Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getReactApplicationContext(), RingtoneManager.TYPE_RINGTONE);
            // A ringtone already playing is stopped before the new one replaces it, so stopRinging
            // can stop it.
            if (_ringtone != null)
                _ringtone.stop();
            _ringtone = RingtoneManager.getRingtone(getReactApplicationContext(), ringtoneUri);
            _ringtone.play();
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("command_error", e.getLocalizedMessage());
        }
    }

    /**
     * Stops the last started ringtone, if any, and resolves even when nothing is playing; repeated
     * calls simply stop the same Ringtone again.
     */
    @ReactMethod
    public synchronized void stopRinging(Promise promise) {
        try {
            if (_ringtone != null)
                _ringtone.stop();

            promise.resolve(null);
        } catch (Exception e) {
            promise.reject("command_error", e.getLocalizedMessage());
        }
    }

    // endregion

    public synchronized boolean ensureConnection(Promise promise) {
        // Guard for device commands: returns true when connected. Otherwise the promise is already
        // rejected with code "disconnected", so a caller that gets false must return without
        // settling the promise again.
        if (isConnected())
            return true;

        promise.reject("disconnected", "The requested device is not connected.");
        return false;
    }

    /**
     * React Native exposes the module to JavaScript under the name returned here.
     */
    @Override
    public abstract String getName();

    /**
     * Sole input of ensureConnection; the implementation decides what counts as connected.
     */
    public abstract boolean isConnected();

    public abstract void configureFirstDayOfWeek();

    @ReactMethod
    public abstract void setAntiLost(boolean enable, Promise promise);

    @ReactMethod
    public abstract void setDisplayOrientation(boolean isDegree0, Promise promise);

    @ReactMethod
    public abstract void setDrinkingReminder(ReadableMap drinkingSettings, Promise promise);

    @ReactMethod
    public abstract void setFindMyPhone(boolean enable, Promise promise);

    @ReactMethod
    public abstract void setLongSitReminder(ReadableMap longSitSettings, Promise promise);

    @ReactMethod
    public abstract void setSleepGoal(int sleepGoal, Promise promise);

    @ReactMethod
    public abstract void setStepsGoal(int stepsGoal, Promise promise);

    @ReactMethod
    public abstract void triggerAntiLost(Promise promise);

    @ReactMethod
    public abstract void setDesignSetting(int designSettingId, Promise promise);

    @ReactMethod
    public abstract void setWeatherForecasts(ReadableArray rawWeatherForecasts, Promise promise);

    @ReactMethod
    public abstract void setWeather(ReadableMap rawWeather, Promise promise);

    @ReactMethod
    public abstract void setDoNotDisturb(boolean doNotDisturbEnabled, Promise promise);

    @ReactMethod
    public abstract void setScreenBrightness(int brightness, Promise promise);

    @ReactMethod
    public abstract void getActiveDevice(Promise promise);

    @ReactMethod
    public abstract void getDeviceCapabilities(Promise promise);

    @ReactMethod
    public abstract void bind(Promise promise);

    @ReactMethod
    public abstract void unbind(Promise promise);

    @ReactMethod
    public abstract void scan(Promise promise);

    @ReactMethod
    public abstract void stopScan(Promise promise);

    @ReactMethod
    public abstract void getLiveData(Promise promise);

    @ReactMethod
    public abstract void startSync(Promise promise);

    @ReactMethod
    public abstract void startFirmwareUpgrade(String fileName, String mac, Promise promise);

    @ReactMethod
    public abstract void downloadFirmwareUpgrade(int upgradeId, Promise promise);

    @ReactMethod
    public abstract void prepareFirmwareUpgrade(Promise promise);

    @ReactMethod
    public abstract void getLatestFirmwareVersion(int deviceId, Promise promise);

    @ReactMethod
    public abstract void setNotifications(ReadableMap notificationsSettings, Promise promise);

    @ReactMethod
    public abstract void updateSettings(ReadableMap settings, Promise promise);

    @ReactMethod
    public abstract void getBleConnectionStatus(Promise promise);

    @ReactMethod
    public abstract void restart(Promise promise);

    @ReactMethod
    public abstract void setUpHandGesture(boolean enable, Promise promise);

    @ReactMethod
    public abstract void setReminderMode(int reminderMode, Promise promise);

    @ReactMethod
    public abstract void startRealTimeActivity(int activity, Promise promise);

    @ReactMethod
    public abstract void stopRealTimeActivity(ReadableMap activityOptions, Promise promise);

    @ReactMethod
    public abstract void pauseRealTimeActivity(Promise promise);

    @ReactMethod
    public abstract void resumeRealTimeActivity(Promise promise);

    @ReactMethod
    public abstract void startActivitySync(Promise promise);

    @ReactMethod
    public abstract void setWeatherSetting(boolean setting, Promise promise);

    @ReactMethod
    public abstract void setEnableMusicControls(boolean enableMusicControls, Promise promise);

    @ReactMethod
    public abstract void isBluetoothEnabled(Promise promise);

    @ReactMethod
    public abstract void showMusicControls(Promise promise);

    @ReactMethod
    public abstract void hideMusicControls(Promise promise);

    @ReactMethod
    public abstract void setCameraControlsState(boolean cameraControlsEnabled, Promise promise);

    @ReactMethod
    public abstract void setAlarms(ReadableArray rawAlarmClockEntries, Promise promise);

    @ReactMethod
    public abstract void setSportSortInfo(ReadableArray rawSchedule, Promise promise);

    @ReactMethod
    public abstract void setHeartRateConfig(ReadableMap rawHeartRateConfig, Promise promise);

    @ReactMethod
    public abstract void setHeartRateSensorMode(boolean isOn, Promise promise);

    @ReactMethod
    public abstract void setMenstruationInfoAndReminder(ReadableMap menstruationInfoAndReminder, Promise promise);

    @ReactMethod
    public abstract void setSportTypes(ReadableMap sportTypes, Promise promise);

    @ReactMethod
    public abstract void setSpO2Config(ReadableMap rawSpO2Config, Promise promise);

    @ReactMethod
    public abstract void setBioProfile(ReadableMap rawBioProfile, Promise promise);

    @ReactMethod
    public abstract void prepareActivity(Promise promise);

}

/*
 * Holds location settings as static fields, mirrored in SharedPreferences, and checks a license
 * key from the app manifest. A JSON config goes through loadSettings: each SettingEntry in entries
 * whose key the config contains is parsed by kind, raised to its minimum, optionally passed
 * through a named static method, written by reflection into the static field of the same name, and
 * queued in one preferences editor applied at the end. persistDefaults writes entry defaults
 * instead, while readPreference and buildSettingsJson read stored values back for logging.
 * verifySignature compares a hash of the package name with the key and posts a
 * SettingsFailureEvent on failure, and ensureInitialized uses the shared flags to choose between
 * verifying and resetting.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// @formatter:off
public class SettingsStore {
    /**
     * Setting values are held in the mutable static fields below. setFieldValue assigns them by
     * reflection, using a SettingEntry key as the field name, so a field only receives loaded or
     * default values while its name matches a key exactly.
     */
    public static Long cacheWindow;
    public static final long shortDelay = 5L;
    public static Integer timeWindow;
    public static final float maxAccuracy = 100.0F;
    public static ArrayList<Integer> activityTypes;
    public static Boolean connected;
    public static final long longDelay = 10000L;
    public static Integer pendingIndex;
    public static final int percentThreshold = 75;
    public static Long startTime;
    public static Boolean batteryOptimized;
    public static final boolean legacyMode = false;
    public static Boolean headless;
    public static final int modeOff = 0;
    public static Integer priorityValue;
    public static final boolean strictMode = false;
    public static Integer priorityLevel;
    public static final int modeOn = 1;
    public static String sessionKey;
    public static final int invalidIndex = -1;
    public static String fallbackLabel;
    public static Boolean heartbeatEnabled;
    public static Integer accuracyMode;
    public static final boolean experimental = true;
    public static Boolean configured;
    public static Integer motionState;
    public static final boolean allowBackground = false;
    public static JSONObject cachedConfig;
    public static final int unsetValue = -1;
    public static JSONObject deviceInfo;
    public static JSONObject extras;
    public static String deviceModel;
    public static String buildId;
    public static String appVersion;
    public static String userAgent;
    public static final boolean verboseMode = false;
    public static Integer maxRetries;
    public static final boolean forceUpdate = true;
    public static Long lastLocationTime;
    public static final boolean testMode = false;
    public static Boolean active;
    public static final boolean safeMode = false;
    public static Boolean wifiOn;
    public static final int noLimit = -1;
    public static Boolean airplaneMode;
    public static final boolean offlineMode = false;
    public static Integer sampleRate;
    public static Boolean stationary;
    public static Boolean debugEnabled;
    public static Boolean debugLogging;
    /**
     * Every load, reset, typed read and persisting setter goes through this instance, so any of
     * those calls throws NullPointerException while it is still null.
     */
    private static SharedPreferences prefs;
    public static Boolean stopped;
    public static Boolean idle;
    public static Boolean charging;
    public static final int retryLimit = 5;
    public static Integer priority;
    public static final int maxAttempts = 3;
    public static Boolean sdkAtLeast26;
    public static Boolean autoSync;
    public static Integer delayCount;
    public static Boolean moving;
    public static String token;
    public static String deviceId;
    public static String serverUrl;
    public static Boolean fastMode;
    public static String region;
    public static Float heading;
    public static String carrier;
    public static final int zeroCode = 0;
    public static Float baseSpeed;
    public static String carrierOverride;
    public static final long defaultInterval = 1000L;
    public static Integer batchSize;
    public static String locale;
    public static final long defaultTimeout = 10000L;
    public static Float speedFactor;
    public static JSONArray geofences;
    public static final long minInterval = 1000L;
    public static Long timeout;
    public static String vendor;
    public static final boolean trackingEnabled = true;
    public static Long lastFix;
    public static Boolean paused;
    public static Integer maxPending;
    public static String appName;
    public static final boolean lowPowerMode = false;
    public static Long distanceFilter;
    public static Integer sampleCount;
    public static Boolean sensorReady;
    public static final long zeroDelay = 0L;
    public static Float multiplier;
    public static final int batchWindow = 25;
    public static Boolean powerSaveOn;
    public static final String tag = Application.Fz("");
    public static final String suffix = Application.Fz("");
    public static final String signature = Application.Fz("");
    public static final String logTag = Application.Fz("");
    public static final String emptyString;
    public static final String blankLabel;
    public static final String headerTitle;
    public static final String emptyValue;
    public static final String emptyTitle;
    public static final String sep;
    private static final String pkgKey;
    public static final String bodyText;
    public static final String emptyBody;
    public static final String emptyFooter;
    public static final String footerText;
    public static final Float fullScale;
    /**
     * Descriptors that loadSettings, persistDefaults and buildSettingsJson walk in list order;
     * each entry carries a key, a kind code, a default, an optional minimum and an optional
     * coercion method name.
     */
    public static ArrayList<SettingEntry> entries;
    /**
     * Keys found in the config of the most recent loadSettings call, cleared at the start of each
     * load and queried by isKeyPresent.
     */
    public static ArrayList<String> presentKeys;
    /**
     * Changed only through setSettingsLoaded, and read by isHeartbeatActive and isSettingsLoaded.
     */
    private static boolean settingsLoaded;
    /**
     * Set by markInitialized once verifySignature has obtained a digest; ensureInitialized treats
     * false as incomplete verification state.
     */
    private static boolean applyPending;
    private static boolean connectable;
    private static boolean sdkChecked;
    /**
     * Set by readLicenseKey when the manifest metadata holds a key string.
     */
    private static boolean keyFound;
    /**
     * Refreshed on each verifySignature call and read by reportFailure to decide which texts it
     * shows.
     */
    private static boolean debuggable;
    /**
     * Set at the end of loadSettings and read by isApplied.
     */
    private static boolean applied;
    public static final Float defaultStep;
    public static final Integer offsetMs;
    public static final Float unitScale;
    public static final Integer pageSize;
    public static final Boolean defaultDisabled;
    public static final Integer initialValue;
    public static final Integer defaultPeriod;
    public static final Integer zeroInt;
    public static final String nullKey;
    public static Boolean locationActive;
    public static Integer logLevel;
    public static Integer maxHistory;

    static {
        // These assignments are the starting state before any load; logLevel 5 and maxHistory 3
        // are what loadSettings passes to TSLog unless an entry in the config reassigns those
        // fields.
        emptyString = "";
        blankLabel = "";
        headerTitle = Application.Fz("");
        emptyValue = "";
        emptyTitle = "";
        sep = Application.Fz("");
        pkgKey = Application.Fz("");
        bodyText = Application.Fz("");
        emptyBody = "";
        emptyFooter = "";
        footerText = Application.Fz("");
        fullScale = 100.0F;
        entries = new ArrayList<>();
        presentKeys = new ArrayList<>();
        settingsLoaded = false;
        applyPending = false;
        connectable = false;
        sdkChecked = false;
        keyFound = false;
        debuggable = false;
        applied = false;
        defaultStep = 10.0F;
        offsetMs = 60;
        unitScale = 1.0F;
        pageSize = 25;
        defaultDisabled = false;
        initialValue = 0;
        defaultPeriod = 60000;
        // zeroInt and locationActive copy initialValue and defaultDisabled, so these lines must
        // stay after the assignments they read.
        zeroInt = initialValue;
        nullKey = null;
        locationActive = defaultDisabled;
        logLevel = 5;
        maxHistory = 3;
    }

    /**
     * Becomes true once the first loadSettings finishes and stays true; persistDefaults leaves it
     * untouched.
     */
    public static boolean isApplied() {
        return applied;
    }

    private static boolean verifySignature(Context context) {
        // debuggable is refreshed first because reportFailure, reached on every failing path
        // below, reads it to pick its message.
        debuggable = isDebuggable(context);
        String packageName = context.getPackageName();
        // A null key means the manifest has no metadata or no entry for the key name; that is
        // reported and verification fails without hashing.
        String licenseKey = readLicenseKey(context);
        if (licenseKey == null) {
            reportFailure(Application.Fz(""), Application.Fz(""));
            return false;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(Application.Fz(""));
            // applyPending is set as soon as a digest algorithm is available and before the
            // comparison, so it is true even when the key later fails to match.
            markInitialized();
            try {
                // Hashes the package name followed by two fixed suffixes, converted to bytes with
                // a named charset.
                byte[] byteArray = digest.digest((packageName + Application.Fz("") + Application.Fz(""))
                    .getBytes(Application.Fz("")));
                // The key must equal the zero-padded hex digest of the salted package name
                if (String.format(Application.Fz("") + byteArray.length * 2 + Application.Fz(""), new BigInteger(1, byteArray))
                    .equalsIgnoreCase(licenseKey)) {
                    return true;
                }
            } catch (Exception ex) {
                // A hashing or formatting error is logged and falls through to the failure report
                // below.
                TSLog.logger.error(TSLog.error(Application.Fz("")));
            }
        } catch (Exception ex) {
        }
        // Reached on mismatch, on the logged error above, and silently when getInstance throws;
        // the package name is passed so the report identifies the app.
        reportFailure(Application.Fz(""), packageName);
        return false;
    }

    /**
     * Reads the debuggable mask from a static field of ApplicationInfo by reflection and ANDs it
     * with the app's flags, so any shared bit means debuggable. Each caught failure, including an
     * unknown package, returns false, so a lookup error counts as not debuggable.
     */
    private static boolean isDebuggable(Context cxt) {
        final String applicationPackageName = cxt.getPackageName();
        try {
            final Field FLAG_DEBUGGABLE = ApplicationInfo.class.getDeclaredField(Application.Fz(""));
            final ApplicationInfo applicationInfo = cxt.getPackageManager().getApplicationInfo(applicationPackageName, 0);
            int appFlags = applicationInfo.flags;
            // getInt ignores its target argument for a static field, so passing the Field object
            // has no effect on the value read.
            int FLAG_DEBUGGABLE_val = FLAG_DEBUGGABLE.getInt(FLAG_DEBUGGABLE);
            return (appFlags & FLAG_DEBUGGABLE_val) != zeroCode;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (PackageManager.NameNotFoundException e) {
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return false;
    }

    /**
     * Only sets applyPending, which ensureInitialized reads later.
     */
    private static void markInitialized() {
        applyPending = true;
    }

    private static boolean shouldVerify(Context context) {
        // Delegates to verifySignature, with the same side effects on debuggable, applyPending and
        // keyFound.
        return verifySignature(context);
    }

    private static void loadSettings(JSONObject config) {
        // Emptied first so isKeyPresent reflects only the config of this load.
        presentKeys.clear();
        // One editor gathers every write so they are applied together after the loop.
        SharedPreferences.Editor editor = prefs.edit();
        for (var i = 0; i < entries.size(); i++) {
            final SettingEntry entry = entries.get(i);
            // internalOnly entries are never taken from an external config, even when the key is
            // present.
            if (entry.internalOnly) {
                continue;
            }
            if (config.has(entry.key)) {
                try {
                    // The key is recorded before parsing, so it counts as present even if parsing
                    // throws below.
                    presentKeys.add(entry.key);
                    var value = parseValue(config, entry);
                    // The field receives the value after coerceValue, while preferences receive
                    // the value exactly as parsed.
                    setFieldValue(coerceValue(value, entry), entry);
                    writeValue(value, entry, editor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after the loop so TSLog gets the field values this config may have just set; both
        // getters unbox, so a null field throws here.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());
        // apply writes to disk in the background; the static fields are already updated, so
        // readers see new values before the file changes.
        editor.apply();

        applied = true;
    }

    private static void reset() {
    }

    private static void persistDefaults() {
        SharedPreferences.Editor editor = prefs.edit();
        for (var i = 0; i < entries.size(); i++) {
            final SettingEntry entry = entries.get(i);

            // A sticky entry with a stored value is kept; every other entry, including a sticky
            // one with nothing stored, is reset to its default in both the field and preferences.
            if (prefs.contains(entry.key) && entry.sticky) {
                continue;
            }

            setFieldValue(coerceValue(entry.defaultValue, entry), entry);
            writeValue(entry.defaultValue, entry, editor);
        }
        editor.apply();
    }

    private static Object parseValue(JSONObject config, SettingEntry entry) throws JSONException {
        Object value = config.get(entry.key);
        // org.json represents a JSON null as JSONObject.NULL, whose equals(null) is true, so an
        // explicit null in the config yields the entry default.
        if (value.equals(null)) {
            return entry.defaultValue;
        }
        try {
            // Kinds 1 to 4 are re-read with typed getters that convert compatible values; kinds 0,
            // 5 and 6 keep the raw object returned by get.
            switch (entry.kind) {
                case 1:
                    value = config.getInt(entry.key);
                    break;
                case 2:
                    value = (float) config.getDouble(entry.key);
                    break;
                case 3:
                    value = config.getBoolean(entry.key);
                    break;
                case 4:
                    value = config.getLong(entry.key);
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            // A value the typed getter cannot convert, such as non-numeric text for an integer
            // kind, is logged and replaced by the default.
            TSLog.logger.warn(TSLog.warn(Application.Fz("") + entry.key + Application.Fz("") + value + Application.Fz("") + entry.defaultValue + Application.Fz("")));
            return entry.defaultValue;
        }

        // Without a minimum the parsed value is returned unchanged.
        if (entry.minValue == null) {
            return value;
        }

        // Only integer, float and long kinds are checked; a value below the minimum is raised to
        // it, never rejected. For example an integer entry with minimum 10 given 5 returns 10,
        // while 15 passes through.
        Object result = null;
        switch (entry.kind) {
            case 1:
                if ((Integer) value < (Integer) entry.minValue) {
                    result = entry.minValue;
                }
                break;
            case 2:
                if ((Float) value < (Float) entry.minValue) {
                    result = entry.minValue;
                }
                break;
            case 4:
                if ((Long) value < (Long) entry.minValue) {
                    result = entry.minValue;
                }
                break;
        }
        if (result != null) {
            TSLog.logger.warn(TSLog.warn(Application.Fz("") + entry.key + Application.Fz("") + value + Application.Fz("") + result));
            return result;
        }
        return value;
    }

    /**
     * Picks the typed put for the entry kind. Numeric and boolean kinds unbox obj, so it must
     * already be the matching wrapper type; kinds 5 and 6 store JSON text from toString, and an
     * unknown kind writes nothing.
     */
    private static void writeValue(Object obj, SettingEntry entry, SharedPreferences.Editor editor) {
        switch (entry.kind) {
            case 1:
                editor.putInt(entry.key, (Integer) obj);
                break;
            case 2:
                editor.putFloat(entry.key, (Float) obj);
                break;
            case 3:
                editor.putBoolean(entry.key, (Boolean) obj);
                break;
            case 4:
                editor.putLong(entry.key, (Long) obj);
                break;
            case 0:
                // Only the string kind accepts null, storing null under the key.
                editor.putString(entry.key, (obj != null) ? obj.toString() : null);
                break;
            case 5:
            case 6:
                editor.putString(entry.key, obj.toString());
                break;
        }
    }

    // Passes the value through the static method the entry names, if any
    private static Object coerceValue(Object obj, SettingEntry entry) {
        // A null input falls back to the default before coercion. The method is resolved with the
        // boxed parameter type for the kind and invoked statically, where the target argument has
        // no effect.
        Object newValue = (obj != null) ? obj : entry.defaultValue;
        if (entry.methodName == null) {
            return newValue;
        }
        try {
            Method method = null;
            switch (entry.kind) {
                case 0:
                    method = SettingsStore.class.getMethod(entry.methodName, String.class);
                    break;
                case 1:
                    method = SettingsStore.class.getMethod(entry.methodName, Integer.class);
                    break;
                case 2:
                    method = SettingsStore.class.getMethod(entry.methodName, Float.class);
                    break;
                case 4:
                    method = SettingsStore.class.getMethod(entry.methodName, Long.class);
                    break;
            }
            // Kinds 3, 5 and 6 get no lookup, so such an entry that names a method returns its
            // default instead of the given value.
            return (method != null) ? method.invoke(SettingsStore.class, newValue) : entry.defaultValue;
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        // Any reflection failure is logged and yields null, which the caller then stores in the
        // field.
        return null;
    }

    // Each setting key names the static field that holds its value
    private static void setFieldValue(Object obj, SettingEntry entry) {
        try {
            // field.set on a static field ignores its first argument, so passing the Field itself
            // has no effect. A key with no matching declared field is logged and leaves every
            // field unchanged.
            final Field field = SettingsStore.class.getDeclaredField(entry.key);
            field.set(field, obj);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.Fz("") + entry.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.Fz("") + entry.key));
            e.printStackTrace();
        }
    }

    private static Integer normalizeCode(Integer code) {
        // Each listed case assigns the value it matched and other codes pass through, so the
        // result equals the input; a null code throws NullPointerException when the switch unboxes
        // it.
        Integer normalizedCode = code;
        switch (code) {
            case -2:
                normalizedCode = -2;
                break;
            case -1:
                normalizedCode = -1;
                break;
            case 0:
                normalizedCode = 0;
                break;
            case 1:
                normalizedCode = 1;
                break;
            case 2:
                normalizedCode = 2;
                break;
        }
        return normalizedCode;
    }

    private static Integer toActivityCode(Integer code) {
        // Maps input codes to four outputs: -2, -1 and 0 give 100, 10 gives 102, 100 gives 104,
        // 1000 and 3000 give 105, and any other code keeps the starting 102, so 50 yields 102.
        Integer result = 102;
        switch (code) {
            case -2:
            case -1:
            case 0:
                result = 100;
                break;
            case 10:
                result = 102;
                break;
            case 100:
                result = 104;
                break;
            case 1000:
            case 3000:
                result = 105;
                break;
        }
        return result;
    }

    private static ArrayList<Integer> parseActivityTypes(String types) {
        ArrayList<Integer> result = new ArrayList<>();
        // The input is stripped by a pattern and split by a separator; each token is compared
        // case-insensitively with five names mapping to 0, 1, 2, 8 and 7. Unrecognized tokens are
        // logged and skipped, so the list can be shorter than the token count or empty, and
        // repeated names stay repeated.
        for (String name : Arrays.asList(types.replaceAll(Application.Fz(""), "").split(Application.Fz("")))) {
            int type;
            if (name.equalsIgnoreCase(Application.Fz(""))) {
                type = 0;
            } else if (name.equalsIgnoreCase(Application.Fz(""))) {
                type = 1;
            } else if (name.equalsIgnoreCase(Application.Fz(""))) {
                type = 2;
            } else if (name.equalsIgnoreCase(Application.Fz(""))) {
                type = 8;
            } else if (name.equalsIgnoreCase(Application.Fz(""))) {
                type = 7;
            } else {
                TSLog.logger.warn(TSLog.error(Application.Fz("") + name));
                continue;
            }
            result.add(type);
        }
        return result;
    }

    private static String readLicenseKey(Context context) {
        try {
            // 128 is PackageManager.GET_META_DATA, needed for metaData to be filled in.
            final ApplicationInfo appInfo = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), 128);
            if (appInfo.metaData == null) {
                return null;
            }
            String licenseKey = appInfo.metaData.getString(Application.Fz(""));
            if (licenseKey == null) {
                return null;
            }
            // keyFound is set only when a key string exists, and ensureInitialized reads it later.
            keyFound = true;
            return licenseKey;

        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package returns null, which verifySignature handles like a missing key.
            return null;
        }
    }

    private static void reportFailure(String str, String message) {
        // In a debuggable app both texts are replaced by fixed ones, and the replaced values go to
        // logcat and to the event alike.
        if (debuggable) {
            str = Application.Fz("");
            message = Application.Fz("");
        }
        final String failureMessage = TSLog.header(str) +
                TSLog.boxRow(message);
        Log.i(Application.Fz(""), failureMessage);
        // Subscribers on the default EventBus receive the failure as a SettingsFailureEvent.
        EventBus.getDefault().post(new SettingsFailureEvent(str, message));
    }

    public static void requestPermission(Context context) {
        // Delegates to LicenseChecker; verifySignature is not called on this path.
        LicenseChecker.checkLicense(context);
    }

    public static boolean hasPermission(Context context) {
        return LicenseChecker.isLicensed(context);
    }

    /**
     * Reads the stored value with the getter for the kind, using the default when the key is
     * absent. SharedPreferences getters throw ClassCastException when the stored type differs,
     * which is caught and answered with the default. Kinds 5 and 6 parse stored JSON text and fall
     * back to an empty object or array on bad text; an unknown kind returns null.
     */
    private static Object readPreference(SettingEntry entry) {
        try {
            switch (entry.kind) {
                case 0:
                    return prefs.getString(entry.key, (entry.defaultValue != null) ? entry.defaultValue.toString() : null);
                case 1:
                    return prefs.getInt(entry.key, (Integer) entry.defaultValue);
                case 2:
                    return prefs.getFloat(entry.key, (Float) entry.defaultValue);
                case 3:
                    return prefs.getBoolean(entry.key, (Boolean) entry.defaultValue);
                case 4:
                    return prefs.getLong(entry.key, (Long) entry.defaultValue);
                case 5:
                    try {
                        return new JSONObject(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.Fz("") + entry.key));
                        e.printStackTrace();
                        return new JSONObject();
                    }
                case 6:
                    try {
                        return new JSONArray(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.Fz("") + entry.key));
                        e.printStackTrace();
                        return new JSONArray();
                    }
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.Fz("") + entry.key + Application.Fz("")));
            return entry.defaultValue;
        }
        return null;
    }

    private static JSONObject buildSettingsJson() {
        JSONObject result = new JSONObject();
        // Only keys held in preferences are included, so the JSON shows stored values rather than
        // field values or unset defaults.
        for (var i = 0; i < entries.size(); i++) {
            final SettingEntry entry = entries.get(i);
            if (prefs.contains(entry.key)) {
                Object value = readPreference(entry);
                if (entry.kind == 2) {
                    // Converting through the float's text keeps its short decimal form, e.g. 0.1f
                    // becomes 0.1, whereas widening the float would give 0.10000000149011612.
                    value = Double.valueOf(value.toString());
                }
                try {
                    result.put(entry.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.Fz("") + entry.key + Application.Fz("")), e);
                }
            }
        }
        return result;
    }

    private static void logSettings() {
        // The dump is framed by a header and a closing string and pretty-printed with two-space
        // indents; a JSON error drops the body but the frame is still logged.
        final StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.Fz("")));
        try {
            sb.append(buildSettingsJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.Fz(""));
        TSLog.logger.info(sb.toString());
    }

    private static boolean isSdkAtLeast26() {
        // API level 26 is Android O; the result is stored in sdkAtLeast26 on every call.
        sdkAtLeast26 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        return sdkAtLeast26;
    }

    private static void ensureInitialized(Context context) {
        // With sdkChecked set, verification runs and its result is ignored. Otherwise a
        // non-debuggable app with any of applyPending, connectable or keyFound false has its
        // entries reset by persistDefaults, keeping stored sticky values; a debuggable app in that
        // branch is left unchanged.
        if (sdkChecked) {
            verifySignature(context);
        } else if (!isDebuggable(context) && (!applyPending || !connectable || !keyFound)) {
            persistDefaults();
        }
    }

    private static float scaleSpeed(float speed) {
        // A non-positive speed or a ready sensor returns baseSpeed unchanged; both fields unbox,
        // so null values throw.
        if (speed <= 0f || isSensorReady()) {
            return baseSpeed;
        }
        // Rounds speed to the nearest multiple of 5 and expresses it in steps of 5: speed 12 gives
        // 12/5 + 0.5 = 2.9, floored to 2, so with baseSpeed 10 and multiplier 0.5 the result is 10
        // + 10*0.5*2 = 20.
        final float bucket = (float) (Math.floor((speed / 5.0) + 0.5) * 5.0 / 5.0);
        final float quantized = (bucket < 0.0F) ? 0.0F : bucket;
        return baseSpeed + (baseSpeed * multiplier * quantized);
    }

    // @formatter:on

    private static void setLastLocationTime(long lastLocationTime) {
        // Updates the field and persists it under its own preference key; apply writes in the
        // background.
        SettingsStore.lastLocationTime = lastLocationTime;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.Fz(""), SettingsStore.lastLocationTime);
        editor.apply();
    }

    private static long getLastLocationTime() {
        // Unboxes the Long field, so a call before it is set throws NullPointerException; the
        // other primitive-returning getters below behave the same way.
        return lastLocationTime;
    }

    private static float getBaseSpeed() {
        return baseSpeed;
    }

    private static float getMultiplier() {
        return multiplier;
    }
    private static boolean isSensorReady() {
        return sensorReady;
    }
    private static JSONArray getGeofences() {
        return geofences;
    }

    private static void setSessionKey(String sessionKey) {
        // Kept in memory only; nothing is written to preferences.
        SettingsStore.sessionKey = sessionKey;
    }

    private static String getSessionKey() {
        return sessionKey;
    }

    private static boolean isActive() {
        return active;
    }

    private static boolean isPowerSaveOn() {
        return powerSaveOn;
    }

    private static boolean isCharging() {
        return charging;
    }

    private static boolean isDeviceIdDefault() {
        // Compares with one fixed value, ignoring case; a null deviceId throws.
        return deviceId.equalsIgnoreCase(Application.Fz(""));
    }

    private static boolean isHeartbeatActive() {
        // True only while heartbeat is enabled and settingsLoaded is still false.
        return heartbeatEnabled && !settingsLoaded;
    }
    // @formatter:off

    private static long getCacheWindow() {
        return cacheWindow;
    }

    private static float getSpeedFactor() {
        return speedFactor;
    }

    private static boolean isLocationActive() {
        return locationActive;
    }

    private static Float getHeading() {
        return heading;
    }

    private static boolean isAirplaneMode() {
        return airplaneMode;
    }

    private static String getUserAgent() {
        // Any value other than the two accepted ones is logged and replaced in the field by a
        // fixed value, so later calls return that value without a warning; the replacement is not
        // written to preferences.
        if (!userAgent.equalsIgnoreCase(Application.Fz("")) && !userAgent.equalsIgnoreCase(Application.Fz(""))) {
            TSLog.logger.warn(TSLog.warn(Application.Fz("") + userAgent));
            userAgent = Application.Fz("");
        }
        return userAgent;
    }

    private static boolean isConfigured() {
        return configured;
    }

    private static String getVendor() {
        return vendor;
    }

    private static String getDeviceModel() {
        return deviceModel;
    }

    private static String getRegion() {
        return region;
    }

    private static String getAppVersion() {
        // An empty string is returned as null; a null field throws on isEmpty.
        return !appVersion.isEmpty() ? appVersion : null;
    }

    private static String getBuildId() {
        // Same rule as getAppVersion: empty becomes null.
        return !buildId.isEmpty() ? buildId : null;
    }

    private static JSONObject getDeviceInfo() {
        return deviceInfo;
    }

    private static String getLocale() {
        return locale;
    }

    private static boolean isBatteryOptimized() {
        return batteryOptimized;
    }

    private static String getServerUrl() {
        return serverUrl;
    }

    private static String getToken() {
        return token;
    }

    private static String getAppName() {
        return appName;
    }

    private static Integer getPriority() {
        return priority;
    }

    private static boolean isAutoSync() {
        return autoSync;
    }

    private static Integer getMaxRetries() {
        return maxRetries;
    }

    private static Integer getMaxPending() {
        return maxPending;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static Integer getTimeWindow() {
        return timeWindow;
    }

    private static Integer getDelayCount() {
        return delayCount;
    }

    private static int getPriorityValue() {
        return priorityValue;
    }

    private static boolean isSettingsLoaded() {
        return settingsLoaded;
    }

    private static boolean isWifiOn() {
        return wifiOn;
    }

    private static boolean isConnected() {
        return connected;
    }

    private static long getTimeout() {
        return timeout;
    }

    private static Integer getAccuracyMode() {
        return accuracyMode;
    }

    private static Integer getSampleCount() {
        return sampleCount;
    }

    private static boolean isFastMode() {
        return fastMode;
    }

    private static String getOverrideCarrier() {
        // A non-empty override wins; an empty one falls back to carrier.
        return !carrierOverride.isEmpty() ? carrierOverride : carrier;
    }

    private static boolean isPaused() {
        return paused;
    }

    private static Boolean isKeyPresent(String key) {
        // Tells whether the latest loadSettings config contained the key, regardless of how its
        // value parsed.
        return presentKeys.contains(key);
    }

    private static Integer getPriorityLevel() {
        return priorityLevel;
    }

    private static void setPendingIndex(Integer pendingIndex) {
        // Kept in memory only.
        SettingsStore.pendingIndex = pendingIndex;
    }

    private static void setHeading(Float heading) {
        // Persists the heading under its own key; a null argument throws when putFloat unboxes it.
        SettingsStore.heading = heading;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.Fz(""), SettingsStore.heading);
        editor.apply();
    }

    private static void setMoving(Boolean moving) {
        // Order against the field assignment does not matter, since the put reads the field after
        // it is set.
        SharedPreferences.Editor editor = prefs.edit();
        SettingsStore.moving = moving;
        editor.putBoolean(Application.Fz(""), SettingsStore.moving);
        editor.apply();
    }

    private static boolean isStopped() {
        return stopped;
    }
    private static String getDeviceId() {
        return deviceId;
    }

    private static boolean isDebugLogging() {
        return debugLogging;
    }

    private static Integer getPendingIndex() {
        return pendingIndex;
    }

    private static void setDeviceId(String id) {
        // Persists the id so it survives restarts; reads go through the field.
        deviceId = id;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.Fz(""), deviceId);
        editor.apply();
    }

    private static int getMaxHistory() {
        return maxHistory;
    }

    private static String getCarrier() {
        return carrier;
    }

    private static Integer getBatchSize() {
        return batchSize;
    }

    private static long getDistanceFilter() {
        return distanceFilter;
    }

    private static boolean isIdle() {
        return idle;
    }

    private static void setBaseSpeed(float baseSpeed) {
        // Kept in memory only, unlike the persisting setters around it.
        SettingsStore.baseSpeed = baseSpeed;
    }

    private static void setFastMode(boolean fastMode) {
        // Writes the argument rather than the field, which hold the same value here.
        SettingsStore.fastMode = fastMode;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.Fz(""), fastMode);
        editor.apply();
    }

    private static Integer getSampleRate() {
        return sampleRate;
    }

    private static void setSettingsLoaded(boolean loaded) {
        // Changing this flips isHeartbeatActive, which is false whenever loaded is true.
        settingsLoaded = loaded;
    }

    private static boolean isMoving() {
        return moving;
    }

    private static int getMotionState() {
        return motionState;
    }

    private static void setAutoSync(boolean autoSync) {
        // Persists under its own key after updating the field.
        SettingsStore.autoSync = autoSync;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.Fz(""), SettingsStore.autoSync);
        editor.apply();
    }

    private static boolean isStationary() {
        return stationary;
    }

    private static String getFallbackLabel() {
        // A null label is replaced by a fixed default on each call without being stored.
        return (fallbackLabel != null) ? fallbackLabel : Application.Fz("");
    }

    private static boolean isNotificationShown() {
        // True when headless and priorityLevel is nonzero; both are unboxed, so a null in either
        // throws.
        return headless && priorityLevel != zeroCode;
    }

    private static long getStartTime() {
        return startTime;
    }

    private static boolean isDebugEnabled() {
        return debugEnabled;
    }

    private static long getLastFix() {
        return lastFix;
    }

    private static JSONObject getExtras() {
        return extras;
    }

    private static JSONObject getCachedConfig() {
        return cachedConfig;
    }

    private static ArrayList<Integer> getActivityTypes() {
        // Returns the stored list itself, so a caller's changes alter the field.
        return activityTypes;
    }

    // @formatter:on
}
// @formatter:off

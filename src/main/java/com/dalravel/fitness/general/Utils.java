/*
 * Static helpers the modules share. They emit log lines to JS, turn Gson trees into React Native
 * bridge maps and arrays, and schedule one-off or repeating tasks on the main looper or on one
 * lazily started background thread. They also query the phone's running services and calls, and
 * check the day placeholder and sync completeness. The only shared state is the Random and the
 * single background Handler, which every background timer reuses.
 */
package com.dalravel.fitness.general;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telecom.TelecomManager;

import com.dalravel.fitness.MainApplication;
import com.dalravel.fitness.background.NotificationService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Helpers shared by the modules: JS logging, JSON to bridge conversion, timers, and a few phone
 * queries.
 */
public class Utils {

    private static final String LOG_EVENT = "log";
    private static final Random random = new Random();
    /**
     * Created by the first background setTimeout and reused afterwards, so all background tasks
     * run one after another on a single thread.
     */
    private static Handler backgroundHandler;

    /**
     * A scheduled task; invalidate() cancels the runs that have not happened yet.
     */
    public static class TaskHandle {
        private final Handler handler;
        private final Runnable task;

        TaskHandle(Handler handler, Runnable task) {
            this.handler = handler;
            this.task = task;
        }

        public void invalidate() {
            // This removes pending posts of this exact Runnable. Repeats repost the same object,
            // so one call also drops every later repeat.
            handler.removeCallbacks(task);
        }
    }

    /**
     * Sends the parts, joined by spaces, to JS as a "log" event.
     */
    public static void logToJS(ReactContext reactContext, Object... parts) {
        StringBuilder message = new StringBuilder();
        for (Object part : parts) {
            // The separator goes only between parts, so logToJS(ctx, "sync", 3) emits "sync 3"; a
            // null part appends "null".
            if (message.length() > 0) {
                message.append(' ');
            }
            message.append(part);
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(LOG_EVENT, message.toString());
    }

    public static WritableMap convertJsonToMap(JsonObject jsonObject) {
        WritableMap map = Arguments.createMap();
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            // Nested objects and arrays recurse. Null, boolean and number get their own typed put.
            if (value.isJsonObject()) {
                map.putMap(key, convertJsonToMap(value.getAsJsonObject()));
            } else if (value.isJsonArray()) {
                map.putArray(key, convertJsonToArray(value.getAsJsonArray()));
            } else if (value.isJsonNull()) {
                map.putNull(key);
            } else if (value.getAsJsonPrimitive().isBoolean()) {
                map.putBoolean(key, value.getAsBoolean());
            } else if (value.getAsJsonPrimitive().isNumber()) {
                // Every number is stored as a double, so a long above 2^53 loses precision on the
                // way to JS.
                map.putDouble(key, value.getAsDouble());
            } else {
                // Any remaining primitive is a string.
                map.putString(key, value.getAsString());
            }
        }
        return map;
    }

    public static WritableArray convertJsonToArray(JsonArray jsonArray) {
        WritableArray array = Arguments.createArray();
        // Applies the same rules as convertJsonToMap and keeps the array's order.
        for (JsonElement value : jsonArray) {
            if (value.isJsonObject()) {
                array.pushMap(convertJsonToMap(value.getAsJsonObject()));
            } else if (value.isJsonArray()) {
                array.pushArray(convertJsonToArray(value.getAsJsonArray()));
            } else if (value.isJsonNull()) {
                array.pushNull();
            } else if (value.getAsJsonPrimitive().isBoolean()) {
                array.pushBoolean(value.getAsBoolean());
            } else if (value.getAsJsonPrimitive().isNumber()) {
                array.pushDouble(value.getAsDouble());
            } else {
                array.pushString(value.getAsString());
            }
        }
        return array;
    }

    /**
     * Runs the task once, after delayMs, on the main thread.
     */
    public static TaskHandle setTimeout(Runnable task, long delayMs) {
        return setTimeout(task, delayMs, true, 1);
    }

    public static TaskHandle setTimeout(Runnable task, long delayMs, boolean onMainThread) {
        return setTimeout(task, delayMs, onMainThread, 1);
    }

    /**
     * Runs the task the given number of times, delayMs apart, on the main thread or on a shared
     * background thread.
     */
    public static TaskHandle setTimeout(final Runnable task, final long delayMs, boolean onMainThread, final int times) {
        // A main-thread call builds a fresh Handler on the main looper. Background calls share the
        // one handler thread.
        final Handler handler = onMainThread ? new Handler(Looper.getMainLooper()) : getBackgroundHandler();
        // The one-element array lets the Runnable repost itself as the same object, which is what
        // lets TaskHandle.invalidate remove later repeats.
        final Runnable[] run = new Runnable[1];
        run[0] = new Runnable() {
            // Counts the runs still to come. With times 3 and a 100 ms delay, the task runs at
            // about 100, 200 and 300 ms. With times 0 or less it still runs once, because the
            // first post does not depend on the count.
            private int left = times;

            @Override
            public void run() {
                task.run();
                if (--left > 0) {
                    handler.postDelayed(run[0], delayMs);
                }
            }
        };
        handler.postDelayed(run[0], delayMs);
        return new TaskHandle(handler, run[0]);
    }

    /**
     * Synchronized so that concurrent first calls start only one HandlerThread.
     */
    private static synchronized Handler getBackgroundHandler() {
        if (backgroundHandler == null) {
            HandlerThread thread = new HandlerThread("Utils.setTimeout");
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
        return backgroundHandler;
    }

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter();
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        return findRunningService(context, serviceClass) != null;
    }

    public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager.RunningServiceInfo service = findRunningService(context, serviceClass);
        return service != null && service.foreground;
    }

    private static ActivityManager.RunningServiceInfo findRunningService(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. The first entry whose class name
        // matches is returned.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return service;
            }
        }
        return null;
    }

    /**
     * Disables and enables the notification listener component, which makes the system unbind
     * and bind it again.
     */
    public static void reEnableNotificationServicePackage() {
        Context context = MainApplication.getAppContext();
        PackageManager packageManager = context.getPackageManager();
        ComponentName component = new ComponentName(context, NotificationService.class);
        // DONT_KILL_APP keeps the app's process alive through both state changes. The enable must
        // come after the disable for the listener to be bound again.
        packageManager.setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Ends the ringing or ongoing phone call.
     */
    public static boolean endCall(Context context) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        return telecomManager.endCall();
    }

    /**
     * A random number from min to max, both included.
     */
    public static int getRandomInt(int min, int max) {
        // With min 3 and max 5, this is 3 + nextInt(3), giving 3, 4 or 5. nextInt throws when max
        // is below min.
        return min + random.nextInt(max - min + 1);
    }

    /**
     * The placeholder that stands for a day without readings.
     */
    public static Map<String, Object> createMapForEmptyItem() {
        Map<String, Object> item = new HashMap<>();
        item.put(GeneralConstants.EMPTY_ITEM_MARKER, true);
        return item;
    }

    /**
     * True for a day without readings: no entries, or only the placeholder.
     */
    public static boolean isEmpty(List<Map<String, Object>> readings) {
        // Only the first entry is checked for the marker, so a placeholder followed by real
        // readings still counts as empty.
        return readings == null || readings.isEmpty()
                || Boolean.TRUE.equals(readings.get(0).get(GeneralConstants.EMPTY_ITEM_MARKER));
    }

    /**
     * True when the sync holds data under every one of the keys (a map or a non-empty array), so
     * that it can be finished with its result.
     */
    public static boolean shouldStopSyncing(ReadableMap syncData, String[] keys) {
        // Returns false at the first key that is missing, holds an empty array, or holds anything
        // but a map or array, such as null or a string. With keys {"steps", "sleep"} and steps =
        // [], the sync continues. An empty key list returns true.
        for (String key : keys) {
            if (!syncData.hasKey(key)) {
                return false;
            }
            ReadableType type = syncData.getType(key);
            if (type == ReadableType.Array) {
                ReadableArray array = syncData.getArray(key);
                if (array.size() == 0) {
                    return false;
                }
            } else if (type != ReadableType.Map) {
                return false;
            }
        }
        return true;
    }
}

/*
 * Drives a React Native app's native modules from text lines inside a Robolectric test, taking the
 * place of the JS side. The constructor routes System.out through LinePrintStream, so every
 * printed line also lands in the shared output list. It then takes the React context and native
 * modules from the application's ReactInstanceManager and sets up the manifest's launcher
 * activity. Each call() line does one of two things: it invokes a module's @ReactMethod by
 * reflection on a single worker thread, with JSON arguments converted to bridge types and a
 * promise that prints, or it runs a Command class named after its first word. Either way it ends
 * with settle() and returns only the lines added meanwhile.
 */
package com.dalravel.fitness.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import simulated.SimulatedWatch;

/**
 * The JS side of React Native's bridge: it takes the modules of MainApplication's packages, calls
 * their @ReactMethods with JSON arguments and prints each outcome as a line.
 */
public class Bridge {

    /**
     * Whole lines printed since construction, appended by LinePrintStream from whichever thread
     * printed; every read and write locks on this list.
     */
    private final List<String> output = new ArrayList<>();
    private final List<NativeModule> modules;
    private final ReactApplicationContext context;
    private final Activity activity;
    /**
     * One daemon thread, so module calls run one at a time and off the test thread, and a call
     * that never returns does not keep the JVM alive.
     */
    private final ExecutorService nativeModules = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "native-modules");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Order matters: stdout is captured before anything prints, and the event emitter is set
     * before the activity starts, so events fired during setup are printed as lines too.
     */
    private Bridge() throws ClassNotFoundException {
        System.setOut(new LinePrintStream(System.out));
        // Device names the simulated watch announces are written onto Robolectric's shadow of that
        // Bluetooth device.
        SimulatedWatch.phoneLearnsName = (device, name) -> shadowOf(device).setName(name);
        Application app = RuntimeEnvironment.getApplication();
        ReactInstanceManager instanceManager = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
        context = (ReactApplicationContext) instanceManager.getCurrentReactContext();
        // What the JS side would receive as device events is printed as "event <name> <json>".
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> System.out.println("event " + name + " " + json(data)));
        modules = instanceManager.getNativeModules();
        // The launcher activity's class comes from the manifest's launch intent; if the class
        // cannot be loaded, ClassNotFoundException reaches start().
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        for (NativeModule module : modules) {
            System.out.println("module " + module.getName());
        }
        // Lets work queued during setup print before the first line runs.
        settle();
    }

    /** Starts the app's JS side; call it inside a Robolectric test (the application comes from the manifest). */
    public static Bridge start() {
        // Runs before the Bridge is constructed.
        PhoneRingtone.install(RuntimeEnvironment.getApplication());
        try {
            return new Bridge();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The manifest's launcher activity is missing", e);
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate while other threads keep
     * printing.
     */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /**
     * Linear search by getName(); the first match wins, and null means no such module, which
     * callMethod reports as an error line.
     */
    public NativeModule module(String name) {
        for (NativeModule module : modules) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        return null;
    }

    public ReactApplicationContext context() {
        return context;
    }

    public Activity activity() {
        return activity;
    }

    /** Runs one start line and returns the lines that it printed. */
    public List<String> call(String line) {
        // The count before the line runs marks where this line's output starts; lines printed by
        // other threads in the meantime are included too.
        int from = output().size();
        line = line.trim();
        // Blank lines and "#" comments print nothing, skip settling and return an empty list.
        if (!line.isEmpty() && !line.startsWith("#")) {
            // Splits at the first run of whitespace: "Mod.start {"a":1} 3" gives "Mod.start" and
            // "{"a":1} 3".
            String[] parts = line.split("\\s+", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            try {
                if (parts[0].contains(".")) {
                    callMethod(parts[0], rest);
                } else {
                    // "gps on" becomes the class com.dalravel.fitness.example.GpsCommand, run with
                    // "on".
                    String name = Character.toUpperCase(parts[0].charAt(0)) + parts[0].substring(1);
                    Class<?> command = Class.forName(getClass().getPackage().getName() + "." + name + "Command");
                    ((Command) command.getDeclaredConstructor().newInstance()).run(rest, this);
                }
            } catch (ClassNotFoundException e) {
                // Failures become output lines instead of exceptions, so a script goes on after a
                // bad line.
                System.out.println("error unknown command " + parts[0]);
            } catch (InvocationTargetException e) {
                // Unwrapped so the line names the exception the module method or command
                // constructor threw, not the reflection wrapper.
                System.out.println("error " + e.getCause());
            } catch (Exception e) {
                System.out.println("error " + e);
            }
            // Runs after every non-empty line, failed ones included.
            settle();
            PhoneRingtone.report();
        }
        List<String> lines = output();
        // A view of a private copy, so later output does not change it.
        return lines.subList(from, lines.size());
    }

    private void callMethod(String target, String rest) throws Exception {
        // Splits at the last dot: "A.B.c" calls method "c" of module "A.B".
        String moduleName = target.substring(0, target.lastIndexOf('.'));
        String methodName = target.substring(target.lastIndexOf('.') + 1);
        NativeModule module = module(moduleName);
        if (module == null) {
            System.out.println("error no module " + moduleName);
            return;
        }
        List<Object> args = new ArrayList<>();
        // Arguments are whitespace-separated JSON values: "x" 3 {"k":true} gives three arguments,
        // and an empty rest gives none.
        JSONTokener tokener = new JSONTokener(rest.trim());
        while (tokener.more()) {
            args.add(tokener.nextValue());
        }
        // As in React Native, only the methods that the module's own class declares are exported.
        for (Method method : module.getClass().getDeclaredMethods()) {
            // Overloads are not told apart: the first declared method with this name and the
            // annotation is the one used.
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                // A trailing Promise parameter is not taken from the line: (String, int, Promise)
                // expects 2 JSON arguments.
                int jsCount = types.length > 0 && types[types.length - 1] == Promise.class ? types.length - 1 : types.length;
                if (jsCount != args.size()) {
                    System.out.println("error " + target + " takes " + jsCount + " arguments, got " + args.size());
                    return;
                }
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // The Promise slot gets a promise that prints its outcome.
                    values[i] = i < jsCount ? fromJson(args.get(i), types[i]) : promise();
                }
                method.setAccessible(true);
                // Blocks until the method returns; a promise settled later on another thread
                // prints then, and settle() waits for it.
                onNativeModulesThread(() -> method.invoke(module, values));
                return;
            }
        }
        System.out.println("error no method " + target);
    }

    /**
     * Runs a module call on the native-modules thread, as React Native does, while the main looper goes on
     * running what falls due, its clock following the time that passes.
     */
    private void onNativeModulesThread(Callable<Object> call) throws Exception {
        // Polls every 10 ms. On each timeout the main looper is advanced by the real time that
        // passed, so main-thread work the call posts and waits for can run: 25 ms of waiting moves
        // the looper clock 25 ms.
        Future<Object> result = nativeModules.submit(call);
        long last = System.nanoTime();
        while (true) {
            try {
                result.get(10, TimeUnit.MILLISECONDS);
                return;
            } catch (TimeoutException e) {
                long now = System.nanoTime();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
                last = now;
            } catch (ExecutionException e) {
                // For method.invoke this cause is an InvocationTargetException, which call()
                // unwraps again.
                throw (Exception) e.getCause();
            }
        }
    }

    private static Promise promise() {
        // The resolve callback prints the first value as JSON. The reject callback reads the first
        // value as a map with "code" and "message" keys.
        return new PromiseImpl(
                results -> System.out.println("resolve " + json(results[0])),
                results -> {
                    ReadableMap error = (ReadableMap) results[0];
                    System.out.println("reject " + error.getString("code") + " " + error.getString("message"));
                });
    }

    private static Object fromJson(Object value, Class<?> type) throws Exception {
        // JSON null becomes Java null for any parameter type. Numbers are narrowed to the
        // parameter's type, so 3.7 passed to an int gives 3. Strings and booleans pass through as
        // parsed.
        if (value == JSONObject.NULL) {
            return null;
        } else if (type == ReadableMap.class) {
            return toMap((JSONObject) value);
        } else if (type == ReadableArray.class) {
            return toArray((JSONArray) value);
        } else if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        } else if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        } else if (type == float.class || type == Float.class) {
            return ((Number) value).floatValue();
        } else if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        }
        return value;
    }

    private static WritableMap toMap(JSONObject object) throws Exception {
        WritableNativeMap map = new WritableNativeMap();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.get(key);
            if (value == JSONObject.NULL) {
                map.putNull(key);
            } else if (value instanceof JSONObject) {
                map.putMap(key, toMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, toArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                // Every number is stored as a double, as JS numbers are, so {"n":3} holds 3.0.
                map.putDouble(key, ((Number) value).doubleValue());
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    private static WritableArray toArray(JSONArray array) throws Exception {
        WritableNativeArray result = new WritableNativeArray();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value == JSONObject.NULL) {
                result.pushNull();
            } else if (value instanceof JSONObject) {
                result.pushMap(toMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                result.pushArray(toArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                result.pushBoolean((Boolean) value);
            } else if (value instanceof Number) {
                // Same number rule as toMap: every number is pushed as a double.
                result.pushDouble(((Number) value).doubleValue());
            } else {
                result.pushString(value.toString());
            }
        }
        return result;
    }

    /** A value as JSON text. */
    public static String json(Object value) {
        // Bridge maps and arrays become plain Java collections first so JSONObject.wrap can render
        // them; null renders as "null".
        if (value instanceof ReadableMap) {
            value = ((ReadableMap) value).toHashMap();
        } else if (value instanceof ReadableArray) {
            value = ((ReadableArray) value).toArrayList();
        }
        Object wrapped = JSONObject.wrap(value);
        if (wrapped instanceof String) {
            return JSONObject.quote((String) wrapped);
        } else if (wrapped instanceof Number) {
            try {
                // numberToString rejects non-finite numbers such as NaN; those fall back to their
                // Java text.
                return JSONObject.numberToString((Number) wrapped);
            } catch (Exception e) {
                return String.valueOf(wrapped);
            }
        }
        return String.valueOf(wrapped);
    }

    /** Runs what the main looper has due, and waits briefly for work on other threads to print. */
    private void settle() {
        // Idles the main looper and sleeps 40 ms per round, until 3 rounds in a row add no line or
        // 40 rounds pass (about 1.6 s). Since size starts at -1, the first round never counts as
        // quiet. With output steady at 5 lines, quiet goes 0, 1, 2, 3, so it stops after 4 rounds.
        int size = -1;
        for (int quiet = 0, round = 0; quiet < 3 && round < 40; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and stops waiting.
                Thread.currentThread().interrupt();
                return;
            }
            int now = output().size();
            quiet = now == size ? quiet + 1 : 0;
            size = now;
        }
    }

    /** Prints as before and keeps each whole line that passes through. */
    private class LinePrintStream extends PrintStream {
        /**
         * Bytes of the line not yet ended by '\n'; text without a final newline never reaches
         * output.
         */
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        LinePrintStream(PrintStream out) {
            // Autoflush, so lines still appear on the real console as they are printed.
            super(out, true);
        }

        @Override
        public synchronized void write(byte[] buf, int off, int len) {
            super.write(buf, off, len);
            for (int i = off; i < off + len; i++) {
                keep(buf[i]);
            }
        }

        @Override
        public synchronized void write(int b) {
            super.write(b);
            keep(b);
        }

        private void keep(int b) {
            // Decoding happens only once a line is complete, so a multi-byte UTF-8 character split
            // across writes still decodes whole.
            if (b == '\n') {
                synchronized (output) {
                    output.add(new String(pending.toByteArray(), StandardCharsets.UTF_8));
                }
                pending.reset();
            } else {
                pending.write(b);
            }
        }
    }
}

// Stand-in for a real watch (a device, not rebuilt here): the watch SDK stand-ins read its state from a JSON file,
// print one "watch <request> <details>" line per request that reaches it, and hear its device-initiated events.
package simulated;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public final class SimulatedWatch {

    /** Hears the events that the watch itself starts (a key press, a find-phone request...). */
    public interface Listener {
        void onWatchEvent(String event, JSONObject args);
    }

    /** Set by the phone side: its Bluetooth stack learns a device's name from the device's advertisement. */
    public static volatile BiConsumer<BluetoothDevice, String> phoneLearnsName = (device, name) -> { };

    private static final Map<String, JSONObject> files = new HashMap<>();
    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private SimulatedWatch() {
    }

    /** The watch file named by system property watch.file, else stubs/simulated/&lt;sdk&gt;.json. */
    public static synchronized JSONObject data(String sdk) {
        String path = System.getProperty("watch.file", "stubs/simulated/" + sdk + ".json");
        JSONObject data = files.get(path);
        if (data == null) {
            try {
                data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Cannot read watch file " + path, e);
            }
            files.put(path, data);
        }
        return data;
    }

    /** Forgets the files read, so that the next data() call reads watch.file again. */
    public static synchronized void reset() {
        files.clear();
    }

    public static void log(String request, Object details) {
        System.out.println("watch " + request + (details == null ? "" : " " + details));
    }

    public static void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The watch starts an event: each listener hears it on the main thread. */
    public static void sendEvent(final String event, final JSONObject args) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Listener listener : listeners) {
                listener.onWatchEvent(event, args);
            }
        });
    }
}

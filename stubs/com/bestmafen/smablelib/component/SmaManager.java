// Stand-in for the SMA watch BLE library's front class: links, logs in, writes and reads over the simulated watch.
package com.bestmafen.smablelib.component;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bestmafen.easeblelib.connector.EaseConnector;
import com.bestmafen.easeblelib.entity.EaseDevice;
import com.bestmafen.smablelib.entity.SmaBloodPressure;
import com.bestmafen.smablelib.entity.SmaCycling;
import com.bestmafen.smablelib.entity.SmaHeartRate;
import com.bestmafen.smablelib.entity.SmaSleep;
import com.bestmafen.smablelib.entity.SmaSport;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import simulated.SimulatedWatch;

/**
 * Requests reach the watch only while a device of the watch file is linked; its answers come back on the main
 * thread through the added callbacks. readData keys: 65 sport, 67 heart rate, 69 sleep, 73 blood pressure,
 * 76 cycling. Write answers: (2, 8) battery, (2, 10) version, (1, 1) OTA readiness.
 */
public class SmaManager implements SimulatedWatch.Listener {
    private static SmaManager sInstance;

    public EaseConnector mEaseConnector = new EaseConnector();

    private final List<SimpleSmaCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Gson mGson = new Gson();
    private BluetoothDevice mLinked;
    private boolean mLoggedIn;
    private boolean mBond;
    private String mSavedAddress;
    private String mSavedName;

    public static synchronized SmaManager getInstance() {
        if (sInstance == null) {
            sInstance = new SmaManager();
        }
        return sInstance;
    }

    /**
     * Only subscribes to the simulated watch's events and ignores the context; no Bluetooth link
     * is opened anywhere in this stub, unlike the BLE library, whose links and writes go over the
     * radio.
     */
    public void init(Context context) {
        SimulatedWatch.removeListener(this);
        SimulatedWatch.addListener(this);
    }

    public void addSmaCallback(SimpleSmaCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeSmaCallback(SimpleSmaCallback callback) {
        mCallbacks.remove(callback);
    }

    /** Links to the device when the watch file knows it; login follows with connect(). */
    public void bindWithDevice(BluetoothDevice device) {
        mEaseConnector.setDevice(device);
        SimulatedWatch.log("bind", new JSONObject(Collections.singletonMap("address", device.getAddress())));
        link(device.getAddress());
    }

    /** Links to the connector's device if no link is up, else logs in on the linked watch. */
    public void connect(boolean scanFirst) {
        if (mLinked == null) {
            if (mEaseConnector.mAddress != null) link(mEaseConnector.mAddress);
            return;
        }
        if (mLoggedIn) return;
        BluetoothDevice device = mLinked;
        SimulatedWatch.log("login", new JSONObject(Collections.singletonMap("address", device.getAddress())));
        mHandler.post(() -> {
            // Login success is read from the watch file's "login" flag rather than negotiated with
            // a watch.
            boolean ok = SimulatedWatch.data("sma").optBoolean("login");
            if (ok) {
                mLoggedIn = true;
                mBond = true;
                mSavedAddress = device.getAddress();
                mSavedName = device.getName();
            } else {
                mLinked = null;
            }
            for (SimpleSmaCallback callback : mCallbacks) callback.onLogin(ok);
        });
    }

    public boolean isBond() {
        return mBond;
    }

    public String getSavedAddress() {
        return mSavedAddress;
    }

    public String getSavedName() {
        return mSavedName;
    }

    public void unbind() {
        if (mLinked != null) SimulatedWatch.log("unbind", new JSONObject());
        mBond = false;
        mSavedAddress = null;
        mSavedName = null;
        mLinked = null;
        mLoggedIn = false;
    }

    public void close(boolean clearCallbacks) {
        if (mLinked != null) SimulatedWatch.log("close", new JSONObject());
        mLinked = null;
        mLoggedIn = false;
    }

    public void write(byte cmd, byte key) {
        send(cmd, key, null);
    }

    public void write(byte cmd, byte key, boolean value) {
        send(cmd, key, value);
    }

    public void write(byte cmd, byte key, int value, int length) {
        send(cmd, key, value, "length", length);
    }

    public void write(byte cmd, byte key, String title, String content) {
        send(cmd, key, title, "content", content);
    }

    public void write(byte cmd, byte key, Object value) {
        send(cmd, key, value);
    }

    public void setAntiLostTel(String name, String tel) {
        if (mLinked == null) return;
        Map<String, String> details = new HashMap<>();
        details.put("name", name);
        details.put("tel", tel);
        SimulatedWatch.log("antiLostTel", new JSONObject(details));
    }

    public void readData(byte[] keys) {
        if (mLinked == null) return;
        JSONArray requested = new JSONArray();
        for (byte key : keys) requested.put(key);
        SimulatedWatch.log("readData", new JSONObject(Collections.singletonMap("keys", requested)));
        mHandler.post(() -> {
            JSONObject data = SimulatedWatch.data("sma");
            for (byte key : keys) {
                switch (key) {
                    case 65: {
                        List<SmaSport> list = records(data, "sport", SmaSport.class);
                        if (!list.isEmpty()) for (SimpleSmaCallback c : mCallbacks) c.onReadSportData(list);
                        break;
                    }
                    case 67: {
                        List<SmaHeartRate> list = records(data, "heartRate", SmaHeartRate.class);
                        if (!list.isEmpty()) for (SimpleSmaCallback c : mCallbacks) c.onReadHeartRateData(list);
                        break;
                    }
                    case 69: {
                        List<SmaSleep> list = records(data, "sleep", SmaSleep.class);
                        if (!list.isEmpty()) for (SimpleSmaCallback c : mCallbacks) c.onReadSleepData(list);
                        break;
                    }
                    case 73: {
                        List<SmaBloodPressure> list = records(data, "bloodPressure", SmaBloodPressure.class);
                        if (!list.isEmpty()) for (SimpleSmaCallback c : mCallbacks) c.onReadBloodPressure(list);
                        break;
                    }
                    case 76: {
                        List<SmaCycling> list = records(data, "cycling", SmaCycling.class);
                        if (!list.isEmpty()) for (SimpleSmaCallback c : mCallbacks) c.onReadCycling(list);
                        break;
                    }
                }
            }
            for (SimpleSmaCallback c : mCallbacks) c.onReadDataFinished(true);
        });
    }

    /** Watch-initiated events: "key" {code} and "findPhone" {stop}. */
    @Override
    public void onWatchEvent(String event, JSONObject args) {
        if (mLinked == null) return;
        for (SimpleSmaCallback callback : mCallbacks) {
            if ("key".equals(event)) callback.onKeyDown((byte) args.optInt("code"));
            else if ("findPhone".equals(event)) callback.onFindPhone(args.optBoolean("stop"));
        }
    }

    /**
     * Linking here is only a lookup in the watch file's "sma" device list; the matching entry
     * becomes the linked device on the main thread, with no Bluetooth connection as the library
     * makes.
     */
    private void link(String address) {
        JSONArray devices = SimulatedWatch.data("sma").optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject entry = devices.optJSONObject(i);
            if (address.equalsIgnoreCase(entry.optString("address"))) {
                mHandler.post(() -> {
                    mLinked = EaseDevice.of(entry).device;
                    mLoggedIn = false;
                    for (SimpleSmaCallback callback : mCallbacks) callback.onDeviceConnected(mLinked);
                });
                return;
            }
        }
    }

    private void send(byte cmd, byte key, Object value, Object... more) {
        if (mLinked == null) return;
        JSONObject details = new JSONObject();
        try {
            details.put("cmd", cmd).put("key", key & 0xff);
            if (value != null) details.put("value", json(value));
            for (int i = 0; i + 1 < more.length; i += 2) details.put((String) more[i], json(more[i + 1]));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Writes are only logged to the simulated watch, where the library sends them to the
        // watch; just battery, version and OTA requests get answers, read from the watch file.
        SimulatedWatch.log("write", details);
        JSONObject data = SimulatedWatch.data("sma");
        if (cmd == 2 && key == 8) {
            mHandler.post(() -> {
                for (SimpleSmaCallback c : mCallbacks) c.onReadBattery(data.optInt("battery"));
            });
        } else if (cmd == 2 && key == 10) {
            JSONObject version = data.optJSONObject("version");
            mHandler.post(() -> {
                for (SimpleSmaCallback c : mCallbacks) c.onReadVersion(version.optString("ui"), version.optString("system"));
            });
        } else if (cmd == 1 && key == 1) {
            mHandler.post(() -> {
                for (SimpleSmaCallback c : mCallbacks) c.onOTA(data.optBoolean("ota"));
            });
        }
    }

    private Object json(Object value) throws JSONException {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) return value;
        String text = mGson.toJson(value);
        return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
    }

    private <T> List<T> records(JSONObject data, String name, Class<T> type) {
        List<T> list = new ArrayList<>();
        JSONArray records = data.optJSONArray(name);
        for (int i = 0; records != null && i < records.length(); i++) {
            list.add(mGson.fromJson(records.optJSONObject(i).toString(), type));
        }
        return list;
    }
}

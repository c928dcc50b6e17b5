/*
 * Manages one Bluetooth wearable link at a time. Devices whose isKctLeCategory() holds use a
 * BleConnection, and isMtkCategory() devices use the WearableManager link; both are folded into
 * one connectState integer that listeners receive on the main thread. connect() selects a device
 * and starts the link. BleConnection events then flow through connectionListener into onConnected,
 * an optional bond-auth exchange and a compat-info request that sets state 3, after which sends
 * are accepted. Send, dial, flash-push and notification methods check connectedDevice,
 * connectState and connection under the helper's lock, then hand a BleRequest to the connection or
 * raw bytes to the controller. Listener lists, caller scans and the internal scan each synchronize
 * on their own objects.
 */
package com.valbelia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.os.OperationCanceledException;
import androidx.core.util.Consumer;

import com.obvelio.fundo.BluetoothLeDeviceUtils;
import com.obvelio.fundo.FunDoApi;
import com.obvelio.fundo.FunDoCallback;
import com.obvelio.fundo.FunDoCodec;
import com.obvelio.fundo.FunDoManager;
import com.obvelio.fundo.FunDoTypeMapper;
import com.obvelio.fundo.bean.CustomClockDialResponses.CustomClockDialStatusResponse;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.bean.CustomClockDialCompatInfo;
import com.valbelia.bluetooth.bean.CustomClockDialItem;
import com.valbelia.bluetooth.bean.CustomClockDialStatus;
import com.valbelia.bluetooth.bean.MedicineRemindItem;
import com.valbelia.bluetooth.callback.ClockDialPushCallback;
import com.valbelia.bluetooth.callback.ConnectStateCallback;
import com.valbelia.bluetooth.callback.IConnectListener;
import com.valbelia.bluetooth.callback.IDFUProgressCallback;
import com.valbelia.bluetooth.callback.PushFlashDataCallback;
import com.valbelia.bluetooth.conn.BleConnection;
import com.valbelia.bluetooth.conn.BleRequest;
import com.valbelia.bluetooth.conn.ClockDialPushController;
import com.valbelia.bluetooth.conn.PushFlashDataController;
import com.valbelia.bluetooth.kctmanager.DfuProgressAdapter;
import com.valbelia.bluetooth.le.scanner.BluetoothLeScannerCompat;
import com.valbelia.bluetooth.le.scanner.ScanCallback;
import com.valbelia.bluetooth.le.scanner.ScanFilter;
import com.valbelia.bluetooth.le.scanner.ScanResult;
import com.valbelia.bluetooth.le.scanner.ScanSettings;
import com.valbelia.bluetooth.pkt.BlePacket;
import com.valbelia.bluetooth.pkt.FunDo.FunDoCompatPacket;
import com.valbelia.bluetooth.pkt.FunDo.FunDoDialPacket;
import com.valbelia.bluetooth.pkt.FunDo.FunDoNotifyPacket;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.utils.ByteUtils;
import com.valbelia.bluetooth.utils.BluetoothDeviceUtils;
import com.valbelia.bluetooth.utils.BluetoothPairingHelper;
import com.valbelia.bluetooth.utils.DevicePrefs;
import com.valbelia.bluetooth.utils.HttpUtils;
import com.valbelia.bluetooth.utils.JsonUtils;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.bluetooth.utils.Utils;
import com.mediatek.ctrl.notification.NotificationController;
import com.mediatek.ctrl.notification.NotificationData;
import com.mediatek.ctrl.sync.DataSyncController;
import com.mediatek.wearable.WearableListener;
import com.mediatek.wearable.WearableManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.zip.DataFormatException;

import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor has no access modifier, so instances are created only within this package. An
 * instance registers controllers and a listener with WearableManager when it is built and removes
 * them in release(), so those two calls bracket its working life.
 */
public class BtHelper {
    private static final String TAG = "BtHelper";
    private static final String DEFAULT_APP_KEY = "YOUR_APP_KEY";
    private static final String DEFAULT_APP_SECRET = "YOUR_APP_SECRET";
    /**
     * Settings for the internal scan run by startScanTask. Legacy-only advertising is turned off,
     * and scan mode 2 is requested, which scanModeName() logs as SCAN_MODE_LOW_LATENCY.
     */
    private static final ScanSettings SCAN_SETTINGS = new ScanSettings.Builder().setLegacy(false).setScanMode(2).build();
    /**
     * Receivers of state, device, scan and command callbacks, guarded by synchronizing on the list
     * itself. Whether the list is empty decides whether the Bluetooth state receiver is
     * registered.
     */
    private final List<IConnectListener> connectListeners = new ArrayList();
    private final Context context;
    /**
     * Wanted state of the internal scan, set at once by scanDevice(). The delayed start and stop
     * tasks and scanCallback read it under the scanCallback lock to decide whether to act or to
     * drop results.
     */
    private boolean scanning;
    /**
     * Non-null while the internal scan is active. startScanTask sets it and stopScanTask clears
     * it, so a second start request does nothing until a stop has run.
     */
    private BluetoothLeScannerCompat scanner;

    /**
     * Keeps the application context rather than the caller's. The boolean from initBluetooth() is
     * ignored, so bluetoothAdapter can stay null; connect() checks for that. Any link already open
     * in WearableManager is dropped before this instance's controllers and listener are attached.
     */
    BtHelper(Context context, String appKey, String appSecret, long deviceTypeMask) {
        this.context = context.getApplicationContext();
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.deviceTypeMask = deviceTypeMask;
        Log.i(TAG, "KCT Bluetooth version is " + "m1.9.1");
        this.initBluetooth();
        WearableManager.getInstance().disconnect();
        WearableManager.getInstance().addController(ControllerHolder.getInstance(this.controllerHost));
        WearableManager.getInstance().addController(DataSyncController.getInstance(context));
        WearableManager.getInstance().registerWearableListener(this.wearableListener);
    }

    /**
     * Tears down in a fixed order: the WearableManager link and registrations, then the pairing
     * helper, then disconnect(null, true), which also forgets the stored device and may remove a
     * bond. Listeners are removed last so that the final removal unregisters the state receiver.
     * Finally the DFU progress adapter is unregistered.
     */
    synchronized void release() {
        WearableManager.getInstance().disconnect();
        WearableManager.getInstance().removeController(DataSyncController.getInstance(this.context));
        WearableManager.getInstance().removeController(ControllerHolder.getInstance(this.controllerHost));
        WearableManager.getInstance().unregisterWearableListener(this.wearableListener);
        if (this.bondHelper != null) {
            this.bondHelper.close();
        }

        this.disconnect(null, true);
        // Iterating a copy lets removeConnectListener change the real list during the loop without
        // a ConcurrentModificationException.
        List<IConnectListener> listenersClone = new ArrayList(this.connectListeners);
        Iterator iterator = listenersClone.iterator();

        while(iterator.hasNext()) {
            IConnectListener connectListener = (IConnectListener)iterator.next();
            this.removeConnectListener(connectListener);
        }

        this.unregisterDfuProgress();
        // With the field cleared, createBond or removeBond will lazily build a new pairing helper
        // if either is called after release.
        this.bondHelper = null;
    }

    Context getContext() {
        return this.context;
    }

    /**
     * When true, sendData asks for no response. It also lets requestCallback report the send
     * results of non-FunDo requests to sendResultListener. setStateCallback sets it together with
     * that listener.
     */
    private boolean notifyEnabled = false;
    /**
     * Single state shared by both link kinds and reported to listeners. connect() logs 2 as
     * connecting and 3 as connected, and 3 is the only value at which sendData and sendRequest
     * send. 4 follows disconnects and closed links, 5 is set when bond auth is sent, 6 on a
     * bond-auth rejection, 7 to 10 on BLE connect errors, and 0 and 1 come from WearableManager
     * events.
     */
    private int connectState;
    /**
     * Device chosen by the last connect(). Only disconnect(..., true) clears it. connect()
     * compares against it to tell a reconnect to the same device from a device change.
     */
    private BluetoothLeDevice selectedDevice;
    /**
     * Set alongside selectedDevice in connect(); sendTo() compares a request's target device
     * against it.
     */
    private BluetoothLeDevice pendingDevice;
    /**
     * Non-null from connect() until the link drops or disconnect() runs. Most send, push and dial
     * methods refuse to work while it is null, and the wearable listener treats null as
     * disconnected.
     */
    private BluetoothLeDevice connectedDevice;

    /**
     * The current BLE connection. The connection callbacks that act, and the request callbacks for
     * bond auth and compat info, compare their source against this field and ignore, close or
     * disconnect a connection that no longer matches.
     */
    private BleConnection connection;
    /**
     * Elapsed-realtime stamp of the last stop request made while the internal scanner was active.
     * openConnection() waits until 250 ms after it before connecting.
     */
    private long scanStoppedMillis;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;

    /**
     * Gets onSendResult calls from requestCallback while notifyEnabled is true.
     */
    private ConnectStateCallback sendResultListener;
    /**
     * Created by the first registerDfuProgress() and kept until unregisterDfuProgress() clears it.
     */
    private DfuProgressAdapter dfuProgressListener;
    /**
     * Registered for adapter state broadcasts while connectListeners is non-empty.
     */
    private BluetoothStateReceiver bluetoothStateReceiver;

    /**
     * Caller-supplied bit mask. It filters scan results and builds scan filters. Bit 16 (65536) is
     * passed as a flag to each new BleConnection, and bit 32 (4294967296) turns on partial
     * delivery of timed-out FunDo responses in requestCallback.
     */
    private long deviceTypeMask;

    /**
     * Created lazily by createBond or removeBond and closed in release().
     */
    private BluetoothPairingHelper bondHelper;

    /**
     * Server credentials. Dial-list and dial-file downloads refuse to run if either is empty; AGPS
     * falls back to the default pair only when appKey is empty.
     */
    private String appKey;
    private String appSecret;
    /**
     * Read from byte 4 of the command-21 compat reply. It is reset to 1 by resetState() and on
     * each new BLE connection.
     */
    private int compatVersion = 1;
    /**
     * Read from byte 3 of the compat reply. A value of 0, the default, makes fetchAgpsData()
     * return null without any network call.
     */
    private int compatLength;
    /**
     * One-slot array shared by getCustomClockDialCompatInfo calls. It is null when no lookup is
     * running, holds a null slot while a firmware-info request is in flight, and holds a filled
     * slot once a result is ready, until finishNotify resets it to null.
     */
    CustomClockDialCompatInfo[] compatInfoCache;
    /**
     * Consumers waiting for that result. The same consumer is not added twice, and the list is
     * drained only when a non-null result is handed out.
     */
    private final List<Consumer<CustomClockDialCompatInfo>> compatInfoCallbacks = new ArrayList();
    /**
     * Three states: null until a compat reply of at least 7 bytes arrives, then true or false.
     * isLongMessagePushSupported() reads null as false.
     */
    private Boolean supportLongMessagePush;

    /**
     * Main-looper handler that runs listener callbacks, delayed connects, scan start and stop
     * tasks, and incoming controller data.
     */
    private final CallbackHandler handler = new CallbackHandler(this);
    /**
     * Handed to each BleConnection, and used to run "not connect" failure callbacks for requests
     * that do not ask for the main thread.
     */
    private TaskQueue<BtHelper> taskQueue = new TaskQueue<>(this);


    /**
     * Returns false for a null device, a device type with no name, a missing or disabled adapter,
     * or the same device while it is still connecting. Returns true when that device is already
     * connected or once a connect has been started. A different device closes the old BLE link,
     * calls resetState(), and unbonds the old device if it was a bonded isKctLeCategory() device.
     * A reconnect to the same device skips resetState().
     */
    synchronized boolean connect(BluetoothLeDevice bluetoothLeDevice, Boolean shouldPairBeforeConnectGatt, boolean encryptIfSupported, boolean boundAuthIfSupported) {
        if (bluetoothLeDevice == null) {
            Log.e(TAG, "connect: BluetoothLeDevice unspecified");
            return false;
        }

        String deviceTypeString = KCTBluetoothManager.deviceTypeName(bluetoothLeDevice.getDeviceType());
        Log.i(TAG, "connect(" + bluetoothLeDevice.getDevice() + "(deviceType=" + deviceTypeString + "=" + bluetoothLeDevice.getDeviceCategory() + "|"+ bluetoothLeDevice.getDeviceMode() +"), shouldPairBeforeConnectGatt=" + shouldPairBeforeConnectGatt + ", encryptIfSupported=" + encryptIfSupported + ", boundAuthIfSupported=" + boundAuthIfSupported + ")");
        if (deviceTypeString == null) {
            Log.e(TAG, "deviceType not supported");
            return false;
        }

        // A null flag leaves the device's existing pair-before-connect setting as it was.
        if (shouldPairBeforeConnectGatt != null) {
            bluetoothLeDevice.setShouldPairBeforeConnectGatt(shouldPairBeforeConnectGatt);
        }

        bluetoothLeDevice.setEncryptIfSupported(encryptIfSupported);
        bluetoothLeDevice.setBoundAuthIfSupported(boundAuthIfSupported);
        if (this.bluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        } else if (!this.bluetoothAdapter.isEnabled()) {
            Log.w(TAG, "BluetoothAdapter is not enable");
            return false;
        } else {
            if (this.selectedDevice != null) {
                // Counts as the same device only if it is equal and has the same device type;
                // anything else takes the device-change branch.
                if (this.selectedDevice.equals(bluetoothLeDevice) && this.selectedDevice.getDeviceType() == bluetoothLeDevice.getDeviceType()) {
                    // These early returns need a live connectedDevice. After a drop,
                    // connectedDevice is null, so the same device falls through and is connected
                    // again below.
                    if (this.connectedDevice != null && (this.connectState == 2)) {
                        Log.i(TAG, "connect: " + bluetoothLeDevice.getDevice() + ": already in connecting");
                        return false;
                    }

                    if (this.connectedDevice != null && (this.connectState == 3)) {
                        Log.i(TAG, "connect: " + bluetoothLeDevice.getDevice() + ": already connected");
                        return true;
                    }

                    this.pendingDevice = bluetoothLeDevice;
                    this.selectedDevice = bluetoothLeDevice;
                    this.connectedDevice = bluetoothLeDevice;
                } else {
                    // device changed, release last
                    BluetoothLeDevice lastBluetoothLeDevice = this.selectedDevice;
                    this.pendingDevice = bluetoothLeDevice;
                    this.selectedDevice = bluetoothLeDevice;
                    this.connectedDevice = bluetoothLeDevice;
                    if (connection != null) {
                        BleConnection connectionToClose = connection;
                        connection = null;
                        connectionToClose.disconnect();
                        connectionToClose.close();
                    }

                    WearableManager.getInstance().disconnect();
                    this.resetState();
                    // Only the previous device is unbonded, and only when it is of the
                    // isKctLeCategory() kind and fully bonded.
                    if (lastBluetoothLeDevice.isKctLeCategory() && lastBluetoothLeDevice.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                        BluetoothDeviceUtils.removeBond(lastBluetoothLeDevice.getDevice());
                    }
                }
            } else {
                this.pendingDevice = bluetoothLeDevice;
                this.selectedDevice = bluetoothLeDevice;
                this.connectedDevice = bluetoothLeDevice;
                this.resetState();
            }

            // State 2 is set and announced directly, not through setState(), so listeners hear it
            // even when the state was already 2.
            this.connectState = 2;
            this.notifyConnectState(0, this.connectState);
            // A WearableManager device uses no BleConnection, so any leftover one is closed before
            // that link is started.
            if (this.connectedDevice.isMtkCategory()) {
                if (connection != null) {
                    BleConnection connection2 = connection;
                    connection = null;
                    connection2.disconnect();
                    connection2.close();
                }

                // switchMode() is called once if the working mode differs from the one the device
                // needs: SPP for isSppMode() devices, DOGP otherwise.
                if (this.connectedDevice.isSppMode()) {
                    if (WearableManager.getInstance().getWorkingMode() != WearableManager.MODE_SPP) {
                        WearableManager.getInstance().switchMode();
                    }
                } else if (WearableManager.getInstance().getWorkingMode() != WearableManager.MODE_DOGP) {
                    WearableManager.getInstance().switchMode();
                }

                // The link result comes back later through wearableListener.onConnectChange, which
                // maps it onto connectState.
                WearableManager.getInstance().setRemoteDevice(this.pendingDevice.getDevice());
                WearableManager.getInstance().connect();
                return true;
            } else {
                // The BLE link connects asynchronously; its events come back through
                // connectionListener.
                openConnection(pendingDevice);
                return true;
            }
        }
    }    private final ScanCallback scanCallback = new ScanCallback() {
        // scanCallback serves the internal scan started by scanDevice(). Results that arrive after
        // scanning was turned off are dropped; since the stop task runs 250 ms later, some results
        // in that window are discarded. Devices that do not match deviceTypeMask convert to null
        // and are skipped.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (!BtHelper.this.scanning) {
                return;
            }

            BluetoothLeDevice btDevice = BluetoothLeDeviceUtils.convBluetoothLeDeviceFrom(result, BtHelper.this.deviceTypeMask);
            if (btDevice != null) {
                // Results are handed to the main-thread handler, and notifyScanDevice then posts
                // once more for each listener.
                BtHelper.this.postScanResult(btDevice);
            }

        }

        // Each batch entry is replayed through onScanResult with callbackType 0, so the same
        // scanning and mask checks apply.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Iterator iterator = results.iterator();

            while(iterator.hasNext()) {
                ScanResult result = (ScanResult)iterator.next();
                this.onScanResult(0, result);
            }

        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("BtHelper", "ScanCallback.onScanFailed(errorCode=" + errorCode + ")");
        }
    };
    /**
     * Maps each caller scan callback to the adapter given to the system scanner, so stopScan() can
     * find the adapter again. Guarded by synchronizing on the map.
     */
    private final Map<com.valbelia.bluetooth.callback.ScanCallback, ScanCallbackAdapter> wrapperMap = new HashMap();

    /**
     * Host handed to ControllerHolder. Controllers get the application context, and their incoming
     * data is posted to the main-thread handler as a WHAT_CALLBACK message, which reaches
     * listeners through notifyCommand().
     */
    private final ControllerHolder.ControllerHost controllerHost = new ControllerHolder.ControllerHost() {
        @Override
        public Context getContext() {
            return BtHelper.this.context;
        }

        @Override
        public void onDataReceived(byte[] data, String event) {
            // The event string is not passed on; listeners receive only the bytes.
            BtHelper.this.handler.obtainMessage(CallbackHandler.WHAT_CALLBACK, data).sendToTarget();
        }
    };
    /**
     * Receives WearableManager link events and turns them into connectState changes for the
     * selected isMtkCategory() device.
     */
    private final WearableListener wearableListener = new WearableListener() {
        @Override
        public void onDeviceScan(BluetoothDevice device) {
        }

        // Names the WearableManager state codes received in onConnectChange, for logging only.
        private String stateName(int state) {
            switch(state) {
                case 0:
                    return "STATE_NONE";
                case 1:
                    return "STATE_LISTEN";
                case 2:
                    return "STATE_CONNECTING";
                case 3:
                    return "STATE_CONNECTED";
                case 4:
                    return "STATE_CONNECT_FAIL";
                case 5:
                    return "STATE_CONNECT_LOST";
                case 6:
                    return "STATE_DISCONNECTING";
                default:
                    return "STATE_unknown";
            }
        }

        // Names the working-mode codes reported to onModeSwitch, for logging only.
        private String modeName(int mode) {
            switch(mode) {
                case 0:
                    return "MODE_SPP";
                case 1:
                    return "MODE_DOGP";
            }
            return "MODE_unknown";
        }

        // Runs under the helper's lock. With no connectedDevice, or for an event about another
        // device or a device not of the isMtkCategory() kind, a link that is not idle (newState !=
        // 0) is disconnected. For the selected device, each WearableManager state is mapped to a
        // connectState, and listeners are told only when the mapped value changes.
        @Override
        public void onConnectChange(int oldState, int newState) {
            BluetoothDevice remoteDevice = WearableManager.getInstance().getRemoteDevice();
            Log.d(BtHelper.TAG, "WearableListener: onConnectChange: device: " + remoteDevice + " oldState: " + stateName(oldState) + ", newState: " + stateName(newState));
            synchronized(BtHelper.this) {
                if (BtHelper.this.connectedDevice == null) {
                    Log.i(BtHelper.TAG, "WearableListener: onConnectChange: " + stateName(oldState) + " --> " + stateName(newState) + ": disconnected!");
                    if (newState != 0) {
                        WearableManager.getInstance().disconnect();
                    }

                } else {
                    if (BtHelper.this.connectedDevice.isMtkCategory() && BtHelper.this.connectedDevice.getDevice().equals(remoteDevice)) {
                        // The error code passed to listeners; it stays 0 except in the adapter-off
                        // case below.
                        int state = 0;
                        boolean notifyStateChanged = true;
                        switch(newState) {
                            case 0:
                                if (BtHelper.this.connectState != 0) {
                                    BtHelper.this.connectState = 0;
                                } else {
                                    notifyStateChanged = false;
                                }
                                break;
                            case 2:
                                if (BtHelper.this.connectState != 2) {
                                    BtHelper.this.connectState = 2;
                                } else {
                                    notifyStateChanged = false;
                                }
                                break;
                            // On reaching 3 the device is saved as the stored device. The
                            // controller's onConnected() runs on every state-3 event, including a
                            // repeated one.
                            case 3:
                                if (BtHelper.this.connectState != 3) {
                                    BtHelper.this.connectState = 3;
                                    DevicePrefs.saveDevice(BtHelper.this.context, BtHelper.this.connectedDevice.getDevice());
                                } else {
                                    notifyStateChanged = false;
                                }

                                ControllerHolder.getInstance(BtHelper.this.controllerHost).onConnected();
                                break;
                            // Both failure (4) and lost (5) map to 4. connectedDevice is cleared,
                            // so later events take the disconnected branch above, and
                            // WearableManager is told to disconnect.
                            case 4:
                            case 5:
                                if (BtHelper.this.connectState != 4) {
                                    BtHelper.this.connectState = 4;
                                } else {
                                    notifyStateChanged = false;
                                }

                                ControllerHolder.getInstance(BtHelper.this.controllerHost).onDisconnected();
                                BtHelper.this.connectedDevice = null;
                                WearableManager.getInstance().disconnect();
                                break;
                            // The code logged as STATE_DISCONNECTING also maps to 4, but leaves
                            // connectedDevice and the controller as they are.
                            case 6:
                                if (BtHelper.this.connectState != 4) {
                                    BtHelper.this.connectState = 4;
                                } else {
                                    notifyStateChanged = false;
                                }
                                break;
                            // Any other code, including 1, maps to 1.
                            default:
                                if (BtHelper.this.connectState != 1) {
                                    BtHelper.this.connectState = 1;
                                } else {
                                    notifyStateChanged = false;
                                }
                        }

                        Log.i(BtHelper.TAG, "WearableListener: onConnectChange: " + stateName(oldState) + " --> " + stateName(newState) + ": state: " + KCTBluetoothManager.stateName(BtHelper.this.connectState) + ", despatch: " + notifyStateChanged);
                        if (notifyStateChanged) {
                            // When the link is down and the adapter is off, listeners get error
                            // -100 instead of 0.
                            if (BtHelper.this.connectState == 4 && !BtHelper.this.bluetoothAdapter.isEnabled()) {
                                state = -100;
                            }
                            BtHelper.this.notifyConnectState(state, BtHelper.this.connectState);
                        }

                    } else {
                        Log.i(BtHelper.TAG, "WearableListener: onConnectChange: " + stateName(oldState) + " --> " + stateName(newState) + ": device type changed!");
                        if (newState != 0) {
                            WearableManager.getInstance().disconnect();
                        }

                    }
                }
            }
        }

        // Passes a non-null device to listeners through notifyConnectDevice.
        @Override
        public void onDeviceChange(BluetoothDevice device) {
            Log.d(BtHelper.TAG, "WearableListener: onDeviceChange: " + device);
            if (device != null) {
                BtHelper.this.notifyConnectDevice(device);
            }

        }

        @Override
        public void onModeSwitch(int mode) {
            Log.d(BtHelper.TAG, "WearableListener: onModeSwitch: " + modeName(mode));
        }
    };

    /**
     * Reuses an existing BleConnection, so a repeat connect() to the same device does not build a
     * second one; bit 16 of deviceTypeMask is passed as the constructor's last flag. The connect
     * is delayed until 250 ms after the last scan stop request. For example, a stop at 1000 ms and
     * a call at 1100 ms gives a 150 ms delay, while a call at 1400 ms gives a negative delta that
     * is clamped to 0.
     */
    private void openConnection(BluetoothLeDevice bluetoothLeDevice) {
        if (this.connection == null) {
            this.connection = new BleConnection(this.context, bluetoothLeDevice, this.taskQueue, this.connectionListener, (this.deviceTypeMask & 65536L) != 0L);
        }

        long delayDelta = this.scanStoppedMillis + 250L - SystemClock.elapsedRealtime();
        if (delayDelta < 0L) {
            delayDelta = 0L;
        }

        // The captured connection is compared again when the delayed task runs. If connect() or
        // disconnect() has replaced or cleared the field meanwhile, the old object is not
        // connected. The comparison holds the lock, but connect() itself runs outside it.
        BleConnection connection2 = this.connection;
        this.handler.postRunnableDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized(BtHelper.this) {
                    if (connection2 != BtHelper.this.connection) {
                        return;
                    }
                }

                connection2.connect();
            }
        }, delayDelta);
    }

    /**
     * Looks up BluetoothManager once and reads its adapter on each call. It logs and returns false
     * if either is unavailable, and bluetoothAdapter stays null in either case.
     */
    private boolean initBluetooth() {
        if (this.bluetoothManager == null) {
            this.bluetoothManager = (BluetoothManager)this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (this.bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        if (this.bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Returns false for null. If the pairing helper already reports the device as bonding, the
     * system bond call is skipped. Where isPairingWorkaroundNeeded() holds, the helper's own
     * createBond() also runs, and its result replaces the earlier one.
     */
    synchronized boolean createBond(BluetoothDevice device) {
        if (device == null) {
            return false;
        } else {
            if (this.bondHelper == null) {
                this.bondHelper = new BluetoothPairingHelper(this.context);
            }

            boolean bonding = this.bondHelper.isBonding(device);
            if (!bonding) {
                bonding = BluetoothDeviceUtils.createBond(device);
            }

            if (this.isPairingWorkaroundNeeded()) {
                bonding = this.bondHelper.createBond(device);
            }

            return bonding;
        }
    }

    /**
     * True for API 28 and lower, except for two specific brand and model pairs running API 23;
     * false for anything newer than API 28.
     */
    private boolean isPairingWorkaroundNeeded() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return false;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && Build.BRAND.equals("Xiaomi") && Build.MODEL.equals("Redmi 4A")) {
            return false;
        } else {
            return Build.VERSION.SDK_INT != Build.VERSION_CODES.M || !Build.BRAND.equals("OPPO") || !Build.MODEL.equals("OPPO A57");
        }
    }

    /**
     * A null device counts as unbonded and returns true. The system unpair is tried first. The
     * pairing helper is used only when that fails and the workaround applies, though the helper is
     * created before that check either way.
     */
    synchronized boolean removeBond(BluetoothDevice device) {
        if (device == null) {
            return true;
        } else {
            if (this.bondHelper == null) {
                this.bondHelper = new BluetoothPairingHelper(this.context);
            }

            boolean bonded = BluetoothDeviceUtils.unpair(device);
            if (!bonded && this.isPairingWorkaroundNeeded()) {
                bonded = this.bondHelper.removeBond(device);
            }

            return bonded;
        }
    }

    /**
     * Same as removeBond without the helper fallback; null returns true.
     */
    synchronized boolean unpair(BluetoothDevice device) {
        return device == null ? true : BluetoothDeviceUtils.unpair(device);
    }

    /**
     * Acts only when device is null or equals selectedDevice; with nothing selected it returns
     * without a state change. The live link is torn down either way. With close, it also forgets
     * the stored device, removes the bond of an isKctLeCategory() device whose bond state is not
     * BOND_NONE, and clears selectedDevice, so the next connect() counts as a fresh selection.
     * State 4 then goes through setState(), so nothing fires if the state was already 4.
     */
    synchronized void disconnect(BluetoothLeDevice device, boolean close) {
        Log.i(TAG, "disconnect([" + device + "], close=" + close + ")");
        if (device == null || device.equals(this.selectedDevice)) {
            if (this.selectedDevice == null) {
                return;
            }

            if (this.connectedDevice != null) {
                this.connectedDevice = null;
                if (this.connection != null) {
                    // The field is cleared before closing, so later callbacks from this connection
                    // fail the identity checks in the handlers below.
                    BleConnection connection2 = this.connection;
                    this.connection = null;
                    connection2.disconnect();
                    connection2.close();
                }

                WearableManager.getInstance().disconnect();
            }

            if (close) {
                this.clearStoredDevice();
                if (this.selectedDevice.isKctLeCategory() && this.selectedDevice.getDevice().getBondState() != BluetoothDevice.BOND_NONE) {
                    BluetoothDeviceUtils.removeBond(this.selectedDevice.getDevice());
                }

                this.selectedDevice = null;
            }

            this.setState(0, 4);
        } else {
            Log.w(TAG, "disconnect: [" + device + "] never connect, do nothing");
        }
    }

    /**
     * Saves null as the stored device; startBondAuth compares the next BLE device's address
     * against the stored one.
     */
    void clearStoredDevice() {
        DevicePrefs.saveDevice(this.context, null);
    }

    /**
     * Restores compat defaults and forgets the stored device. connect() calls it when a device is
     * first selected or changed.
     */
    private void resetState() {
        this.compatLength = 0;
        this.compatVersion = 1;
        this.supportLongMessagePush = null;
        this.clearStoredDevice();
    }

    /**
     * An error from a connection that is no longer current only disconnects that connection. For
     * the current one, codes -1 to -4 become states 7 to 10 with error 0; for example, -2 gives 8.
     * Any other code leaves the state as it is.
     */
    private synchronized void handleConnectError(BleConnection connection, int error) {
        if (connection != this.connection) {
            Log.d(TAG, connection.getDevice() + ": we do not connect this devices, maybe disconnected");
            connection.disconnect();
        } else {
            int state;
            switch(error) {
                case -4:
                    state = 10;
                    break;
                case -3:
                    state = 9;
                    break;
                case -2:
                    state = 8;
                    break;
                case -1:
                    state = 7;
                    break;
                default:
                    return;
            }

            this.setState(0, state);
        }

    }

    /**
     * The bond state is sent as the error value with state 2. Because setState drops unchanged
     * states, it reaches listeners only if connectState was not already 2.
     */
    private synchronized void onBondStateChanged(BleConnection connection, int bondState) {
        if (connection != this.connection) {
            Log.d(TAG, connection.getDevice() + ": we do not connect this devices, maybe disconnected");
            connection.disconnect();
        } else {
            this.setState(bondState, 2);
        }

    }

    /**
     * Resets compat values for the new link and announces the device. A DFU-mode device goes
     * straight to state 3, with the MTU as the error value, and skips both bond auth and compat
     * info. Otherwise bond auth runs first when the connection enables it, and compat info is
     * requested either directly or once bond auth accepts.
     */
    private synchronized void onConnected(BleConnection connection, int mtu) {
        if (connection != this.connection) {
            Log.d(TAG, connection.getDevice() + ": we do not connect this devices, maybe disconnected");
            connection.disconnect();
        } else {
            this.compatLength = 0;
            this.compatVersion = 1;
            this.supportLongMessagePush = null;
            this.notifyConnectDevice(connection.getDevice());
            if (connection.getLeDevice().isDfuMode()) {
                int state = 3;
                this.setState(mtu, state);
            } else if (connection.isBondAuthEnabled()) {
                this.startBondAuth(connection);
            } else {
                this.requestCompatInfo(connection);
            }

        }
    }


    /**
     * Takes no action; teardown and the state change happen in onConnectionClosed.
     */
    private synchronized void onDisconnected(BleConnection connection, int status) {
    }

    /**
     * A stale connection is just closed. For the current one, close status 4 reports error -2 and
     * any other status reports the extension value. The connection and connectedDevice are cleared
     * before state 4 is set, so sends fail from then on.
     */
    private synchronized void onConnectionClosed(BleConnection connection, int status, int extension) {
        if (connection != this.connection) {
            connection.close();
        } else {
            int newState;
            if (status == 4) {
                newState = -2;
            } else {
                newState = extension;
            }

            this.connection.close();
            this.connection = null;
            this.connectedDevice = null;
            this.setState(newState, 4);
        }
    }

    /**
     * Forwards packets only from the current connection while the state is 3; packets in other
     * states, such as 5 during bond auth, are dropped. Only FunDoPkt packets reach listeners, as
     * raw bytes through notifyCommand().
     */
    private synchronized void dispatchPacket(BleConnection connection, BlePacket packet) {
        if (connection != this.connection) {
        } else if (this.connectState != 3) {
        } else {
            if (packet instanceof FunDoPkt) {
                this.notifyCommand(packet.toBytes());
            }

        }
    }

    /**
     * Combines whether the link is bonded with whether this device's address equals the stored
     * device address, and passes both to sendBondAuth.
     */
    private void startBondAuth(final BleConnection connection) {
        String boundDeviceMac = DevicePrefs.getDeviceAddress(this.context);
        boolean bound = connection.isBonded();
        boolean sameDevice = connection.getDevice().getAddress().equals(boundDeviceMac);
        this.sendBondAuth(connection, bound, sameDevice);
    }

    /**
     * An unbonded link to the stored device skips the exchange and goes straight to compat info.
     * Otherwise command 85 is sent with a 15 s timeout. A bonded link carries one byte, 1 for the
     * stored device and 0 for any other; an unbonded new device sends no payload. The reply
     * decides whether compat info follows or the link is dropped.
     */
    private void sendBondAuth(final BleConnection connection, boolean bound, final boolean sameDevice) {
        if (!bound && sameDevice) {
            this.requestCompatInfo(connection);
        } else {
            byte[] data = null;
            if (bound) {
                data = new byte[]{(byte)(sameDevice ? 1 : 0)};
            }
            BleRequest.BleRequestBuilder builder = BleRequest.builder(FunDoDialPacket.newBuilder().cmd(85).payload(data))
                    .needResponse(true)
                    .timeout(15000L)
                    .priority(0)
                    .callback(new BleRequest.BleRequestCallback() {
                @Override
                public void onSent(BleConnection connection2, BleRequest request, boolean success) {
                    // State 5 is set once the request is sent, whatever the success flag says.
                    BtHelper.this.setState(0, 5);
                }

                @Override
                public void onDone(final BleConnection connection2, BleRequest request, List<BlePacket> response) {
                    synchronized(BtHelper.this) {
                        // Replies that arrive after the connection was replaced are ignored.
                        if (BtHelper.this.connection != connection2) {
                            return;
                        }
                    }

                    if (!response.isEmpty()) {
                        BlePacket pkt = response.get(0);
                        if (pkt instanceof FunDoDialPacket) {
                            FunDoDialPacket dialPkt = (FunDoDialPacket)pkt;
                            // Only a command-86 reply with at least one byte decides the outcome:
                            // 1 accepts, and any other value rejects with state 6 and a
                            // disconnect. Other or empty replies fall through to the default
                            // accept below.
                            if (dialPkt.getCmd() == 86) {
                                byte[] responseData = dialPkt.getPayload();
                                if (responseData.length >= 1) {
                                    boolean bondSuccess = responseData[0] == 1;
                                    if (!bondSuccess) {
                                        Log.e(BtHelper.TAG, connection2.getDevice() + ": BOND_AUTH: rejected");
                                        BtHelper.this.setState(0, 6);
                                        connection2.disconnect();
                                    } else {
                                        Log.i(BtHelper.TAG, connection2.getDevice() + ": BOND_AUTH: accept");
                                        BtHelper.this.requestCompatInfo(connection2);
                                    }

                                    return;
                                }
                            }
                        }
                    }

                    Log.i(BtHelper.TAG, connection2.getDevice() + ": BOND_AUTH: default accept");
                    BtHelper.this.requestCompatInfo(connection2);
                }

                @Override
                public void onFailure(final BleConnection connection2, BleRequest request, Throwable throwable) {
                    synchronized(BtHelper.this) {
                        if (BtHelper.this.connection != connection2) {
                            return;
                        }
                    }

                    // Cancellation, timeout and non-IO errors accept by default. An IOException
                    // whose message is "disconnected" or "not connected yet" leaves next null, so
                    // nothing further is done. Any other IOException disconnects.
                    String errorString = "BOND_AUTH: ";
                    Boolean next = null;
                    if (throwable instanceof OperationCanceledException) {
                        errorString = errorString + "canceled, default accept";
                        next = true;
                    } else if (throwable instanceof TimeoutException) {
                        errorString = errorString + "timeout, default accept";
                        next = true;
                    } else if (throwable instanceof IOException) {
                        String throwableMessage = throwable.getMessage();
                        if (!"disconnected".equals(throwableMessage) && !"not connected yet".equals(throwableMessage)) {
                            next = false;
                        }

                        errorString = errorString + "onFailure: " + Utils.describe(throwable);
                    } else {
                        errorString = errorString + "onFailure: " + Utils.describe(throwable);
                        next = true;
                    }

                    Log.w(BtHelper.TAG, connection2.getDevice() + ": " + errorString);
                    if (next != null) {
                        if (next) {
                            BtHelper.this.requestCompatInfo(connection2);
                        } else {
                            connection2.disconnect();
                        }
                    }

                }
            });
            this.sendBuilt(connection, builder);
        }
    }

    /**
     * Saves the device as the stored device before asking, so the next bond auth treats it as
     * known. It then sends command 20 and sets state 3 at once, without waiting for the reply, so
     * sends are accepted while the compat reply is still pending.
     */
    private void requestCompatInfo(BleConnection connection) {
        DevicePrefs.saveDevice(this.context, connection.getDevice());
        this.sendBuilt(connection, BleRequest.builder(FunDoCompatPacket.newBuilder().cmd(20))
                .needResponse(true).priority(1).callback(new BleRequest.BleRequestCallback() {
            @Override
            public void onDone(BleConnection connection2, BleRequest request, List<BlePacket> response) {
                synchronized(BtHelper.this) {
                    if (BtHelper.this.connection != connection2) {
                        return;
                    }
                }

                if (!response.isEmpty()) {
                    BlePacket pkt = response.get(0);
                    if (pkt instanceof FunDoCompatPacket) {
                        FunDoCompatPacket compatPkt = (FunDoCompatPacket)pkt;
                        // The command-21 reply is read by position. Fields beyond the payload's
                        // length keep the defaults set in onConnected.
                        if (compatPkt.getCmd() == 21) {
                            byte[] compatData = compatPkt.getPayload();
                            if (compatData.length >= 3) {
                                // Bytes 1 and 2 hold the MTU. Values above 200 lose 3 bytes, so
                                // 247 becomes 244, while 185 is kept as it is.
                                int mtuNew = ByteUtils.ByteReader.getUInt16(compatData, 1);
                                if (mtuNew > 200) {
                                    mtuNew -= 3;
                                }

                                connection2.setMtu(mtuNew);
                            }

                            if (compatData.length >= 4) {
                                // The & 255 reads the byte as unsigned, so 0xC8 gives 200 rather
                                // than -56.
                                BtHelper.this.compatLength = compatData[3] & 255;
                            }

                            if (compatData.length >= 5) {
                                BtHelper.this.compatVersion = compatData[4] & 255;
                            }

                            // Byte 6 equal to 1 turns on long notification pushes; byte 5 is not
                            // read.
                            if (compatData.length >= 7) {
                                int longMessagePush = compatData[6] & 255;
                                BtHelper.this.supportLongMessagePush = longMessagePush == 1;
                            }

                            Log.i(BtHelper.TAG, "COMPAT_INFO: supportLongMessagePush=" + BtHelper.this.supportLongMessagePush);
                        }
                    }
                }
            }

            @Override
            public void onFailure(BleConnection connection2, BleRequest request, Throwable throwable) {
                synchronized(BtHelper.this) {
                    if (BtHelper.this.connection != connection2) {
                        return;
                    }
                }

                // A failed compat request is only logged; state 3 has already been set.
                Log.v(BtHelper.TAG, connection2.getDevice() + ": COMPAT_INFO: onFailure: " + Utils.describe(throwable));
            }
        }));
        this.setState(0, 3);
    }

    /**
     * Picks the route under the lock but sends after releasing it. An isKctLeCategory() device in
     * state 3 with a connection gets the bytes parsed into a BlePacket. An isMtkCategory() device
     * in state 3 gets the raw bytes through the controller. Returns true once the data is handed
     * off, false otherwise.
     */
    boolean sendData(byte[] data, boolean needResponse, Long timeout, boolean shouldEncrypt) {
        boolean canSend = false;
        BleConnection leConnection = null;
        synchronized(this) {
            if (this.connectedDevice == null) {
                Log.w(TAG, "bluetooth is not connected");
                return false;
            }

            if (this.connectedDevice.isKctLeCategory() && this.connectState == 3 && this.connection != null) {
                leConnection = this.connection;
                canSend = true;
            } else if (this.connectedDevice.isMtkCategory() && this.connectState == 3) {
                canSend = true;
            }
        }

        if (canSend) {
            if (leConnection == null) {
                this.sendRaw(data);
                return true;
            } else {
                // A response is awaited only if the caller asks and notifyEnabled is off. No
                // callback is set here, so sendBuilt installs requestCallback.
                this.sendBuilt(leConnection, BleRequest.dataBuilder(BlePacket.BlePacketCodec.parse(data, shouldEncrypt)).needResponse(!this.notifyEnabled && needResponse).timeout(timeout));
                return true;
            }
        } else {
            Log.d(TAG, "bluetooth is not connected");
            return false;
        }
    }

    boolean sendRequest(BleRequest.BleRequestBuilder builder) {
        return this.sendRequest(builder.build());
    }

    /**
     * A request aimed at any device other than pendingDevice is not sent. Its callback, if there
     * is one, gets IOException "not connect" on the main thread or on the task queue, as the
     * request asks, and the method still returns true. Matching requests go through sendRequest().
     */
    synchronized boolean sendTo(BluetoothLeDevice devAddr, final BleRequest request) {
        if (!devAddr.equals(this.pendingDevice)) {
            final BleRequest.BleRequestErrorHandler onFailure = request.getCallback();
            if (onFailure != null) {
                if (request.isCallbackOnMainThread()) {
                    this.post(new Runnable() {
                        @Override
                        public void run() {
                            onFailure.onFailure(null, request, new IOException("not connect"));
                        }
                    });
                } else {
                    this.taskQueue.execute(new Runnable() {
                        @Override
                        public void run() {
                            onFailure.onFailure(null, request, new IOException("not connect"));
                        }
                    });
                }
            }

            return true;
        } else {
            return this.sendRequest(request);
        }
    }

    /**
     * Sends only for an isKctLeCategory() device in state 3 with a connection. In every other case
     * the failure is reported through the request's callback, asynchronously, and the return value
     * is still true, so callers learn of the failure only from the callback.
     */
    synchronized boolean sendRequest(final BleRequest request) {
        if (this.connectedDevice != null && this.connectedDevice.isKctLeCategory() && this.connectState == 3 && this.connection != null) {
            this.sendBuilt(this.connection, request);
            return true;
        } else {
            Log.d(TAG, "bluetooth is not connected");
            final BleRequest.BleRequestErrorHandler onFailure = request.getCallback();
            if (onFailure != null) {
                if (request.isCallbackOnMainThread()) {
                    this.post(new Runnable() {
                        @Override
                        public void run() {
                            onFailure.onFailure(null, request, new IOException("not connect"));
                        }
                    });
                } else {
                    this.taskQueue.execute(new Runnable() {
                        @Override
                        public void run() {
                            onFailure.onFailure(null, request, new IOException("not connect"));
                        }
                    });
                }
            }

            return true;
        }
    }

    void sendBuilt(BleConnection connection, BleRequest.BleRequestBuilder builder) {
        this.sendBuilt(connection, builder.build());
    }

    /**
     * Requests without their own callback get requestCallback, which routes FunDo responses to
     * listeners and reports send results. Requests that carry a callback, such as bond auth,
     * compat info and notifications, do not use it.
     */
    void sendBuilt(BleConnection connection, BleRequest request) {
        if (request.getCallback() == null) {
            request.setCallback(this.requestCallback);
        }

        connection.send(request);
    }

    /**
     * Throws IOException when no device is connected or the state is not yet 3, and
     * UnsupportedOperationException for a device type other than TYPE_BLE. Otherwise it delegates
     * to the connection and returns its controller. The lock is held for the whole call, including
     * connection.pushFlashData().
     */
    synchronized PushFlashDataController pushFlashData(int cmd, int subcmd, InputStream source, boolean endGatt, long length, Integer dstLen, Long unused, PushFlashDataCallback callback) throws Exception {
        if (this.connectedDevice == null) {
            Log.w(TAG, "pushFlashData: not connect any device");
            throw new IOException("not connect any device");
        } else if (this.connectedDevice.getDeviceType() != BluetoothLeDevice.TYPE_BLE) {
            Log.w(TAG, "pushFlashData: this device not supported this operation");
            throw new UnsupportedOperationException("this device not supported this operation");
        } else if (this.connectState == 3 && this.connection != null) {
            return this.connection.pushFlashData(cmd, subcmd, source, endGatt, length, dstLen, unused, callback, true);
        } else {
            Log.w(TAG, "pushFlashData: not yet connected");
            throw new IOException("not yet connected");
        }
    }

    /**
     * Coalesces overlapping lookups. Each consumer joins compatInfoCallbacks, and only a caller
     * that finds no cached array starts a firmware-info request; later callers just wait while
     * that request is in flight. With no selected device, or a type other than TYPE_BLE, default
     * info is stored and handed out at once. When not connected, the array is dropped and default
     * info is handed out after a 50 ms delay.
     */
    void getCustomClockDialCompatInfo(Consumer<CustomClockDialCompatInfo> info) {
         CustomClockDialCompatInfo[] holder = new CustomClockDialCompatInfo[1];
         // Hands one result to the waiting consumers. A null array means default info with
         // callbackStale set; otherwise the slot's value is used. If the slot is still null,
         // nobody is notified and the waiters stay queued, but the array is reset either way, so
         // the next call starts a new request.
         Runnable finishNotify = new Runnable() {
             @Override
             public void run() {
                 List<Consumer<CustomClockDialCompatInfo>> cbs = null;
                 boolean callbackStale = false;
                 synchronized (BtHelper.this) {
                     if (compatInfoCache == null) {
                         callbackStale = true;
                         holder[0] = new CustomClockDialCompatInfo();
                     } else {
                         holder[0] = compatInfoCache[0];
                         callbackStale = false;
                     }

                     if(holder[0] != null){
                         cbs = new ArrayList<>(compatInfoCallbacks);
                         compatInfoCallbacks.clear();
                     }
                     compatInfoCache = null;
                 }

                 // Consumers are called outside the lock, each posted separately to the
                 // main-thread handler after a 0 or 50 ms delay, and all receive the same
                 // holder[0] object.
                 if (cbs != null) {
                    final List<Consumer<CustomClockDialCompatInfo>> finalCbs = cbs;
                     BtHelper.this.postDelayed(new Runnable() {
                         @Override
                         public void run() {
                             for (final Consumer<CustomClockDialCompatInfo> cb : finalCbs) {
                                 BtHelper.this.post(new Runnable() {
                                     @Override
                                     public void run() {
                                         cb.accept(holder[0]);
                                     }
                                 });
                             }

                         }
                     }, callbackStale ? 50 : 0);
                 }

             }
         };
         synchronized(this) {
             if (info != null && !this.compatInfoCallbacks.contains(info)) {
                 this.compatInfoCallbacks.add(info);
             }

             // An array whose slot is already filled holds a result not yet handed out, so control
             // falls through to finishNotify below.
             if (this.compatInfoCache != null) {
                 if (this.compatInfoCache[0] == null) {
                     return;
                 }
             }else {
                 compatInfoCache = new CustomClockDialCompatInfo[1];
                 if (selectedDevice == null) {
                     Log.w(TAG, "customClockDialGetCompatInfo: not connect any device");
                     compatInfoCache[0] = new CustomClockDialCompatInfo();
                 } else if (selectedDevice.getDeviceType() != BluetoothLeDevice.TYPE_BLE) {
                     Log.w(TAG, "customClockDialGetCompatInfo: this device not supported this operation");
                     compatInfoCache[0] = new CustomClockDialCompatInfo();
                 } else {
                     if (connectState != 3 || connection == null) {
                         Log.w(TAG, "customClockDialGetCompatInfo: not yet connected");
                         compatInfoCache = null;

                     } else {
                         // The request is given this helper, the connection and finishNotify. This
                         // method does not run finishNotify on this path, so delivery depends on
                         // that callback.
                         final BleConnection connection2 = connection;
                         FunDoManager.of(this).getFirmwareInfo().on(connection2).execute(
                                 new CustomClockDialCompatCallback(BtHelper.this, connection2, finishNotify));

                         return;
                     }
                 }
             }

             // Runs while holding the helper's lock; the synchronized block inside finishNotify
             // re-enters the same monitor.
             finishNotify.run();
         }
     }

    /**
     * The consumer, if given, gets a parsed status on success. It gets a default
     * CustomClockDialStatus when there is no device, the type is not TYPE_BLE, there is no
     * connection, the reply is invalid or reports no custom support, or the request is unsupported
     * or fails. The early cases run the consumer synchronously while the helper's lock is held.
     */
    void getCustomClockDialStatus(Consumer<CustomClockDialStatus> info) {
        CustomClockDialStatus[] holder = new CustomClockDialStatus[1];
        Runnable finishNotify = new Runnable() {
            @Override
            public void run() {
                if (info != null) {
                    if (holder[0] == null) {
                        holder[0] = new CustomClockDialStatus();
                    }

                    info.accept(holder[0]);
                }

            }
        };
        synchronized (this) {
            if (selectedDevice == null) {
                Log.w(TAG, "customClockDialGetStatus: not connect any device");
            } else if (selectedDevice.getDeviceType() != BluetoothLeDevice.TYPE_BLE) {
                Log.w(TAG, "customClockDialGetStatus: this device not supported this operation");
            } else {
                if (this.connectState != 3 || this.connection == null) {
                    Log.w(TAG, "customClockDialGetStatus: not yet connected");

                } else {
                    final BleConnection connection2 = this.connection;
                    FunDoManager.of(this).getDialStatus().on(connection2).execute(new FunDoCallback<CustomClockDialStatusResponse>() {
                        @Override
                        public void onDone(BluetoothLeDevice dev, BleConnection connection, BleRequest request, List<BlePacket> respPackets, CustomClockDialStatusResponse result) {
                            Log.v(BtHelper.TAG, "customClockDialGetStatus: customClockDialGetStatus: " + result);
                            if (result == null) {
                                Log.w(BtHelper.TAG, "customClockDialGetStatus: customClockDialGetStatus: device invalid response");
                            } else if (!result.supportCustom) {
                                Log.i(BtHelper.TAG, "customClockDialGetStatus: customClockDialGetStatus: device not supportCustom");
                            } else {
                                boolean hasBackground = result.hasBackground;
                                int currentDialId = result.currentDialId;
                                // Dial ids below 65536 never report a background, whatever the
                                // device says; for example, id 3 with hasBackground true yields
                                // false.
                                if (currentDialId < 65536) {
                                    hasBackground = false;
                                }

                                holder[0] = new CustomClockDialStatus(currentDialId, hasBackground);
                            }

                            finishNotify.run();
                        }

                        @Override
                        public void onUnsupported(BluetoothLeDevice dev, BleConnection connection, BleRequest request, List<BlePacket> respPackets) {
                            Log.w(BtHelper.TAG, "customClockDialGetStatus: customClockDialGetStatus: onUnsupported");
                            finishNotify.run();
                        }

                        @Override
                        public void onFailure(BluetoothLeDevice dev, BleConnection connection, BleRequest request, Throwable th) {
                            Log.w(BtHelper.TAG, "customClockDialGetStatus: customClockDialGetStatus: onFailure: " + Utils.describe(th));
                            finishNotify.run();
                        }
                    });
                    return;
                }
            }

            finishNotify.run();
        }
    }

    /**
     * Same checks and exceptions as pushFlashData. The stored appKey and appSecret go to the
     * connection along with the dial data and bitmaps.
     */
    synchronized ClockDialPushController pushClockDial(Integer dialId, InputStream zipped, boolean allowHd, Bitmap audioBitmap, Bitmap faceBitmap, boolean overwrite, boolean background, ClockDialPushCallback callback) throws Exception {
        if (connectedDevice == null) {
            Log.w(TAG, "pushClockDial: not connect any device");
            throw new IOException("not connect any device");
        } else if (this.connectedDevice.getDeviceType() != BluetoothLeDevice.TYPE_BLE) {
            Log.w(TAG, "pushClockDial: this device not supported this operation");
            throw new UnsupportedOperationException("this device not supported this operation");
        } else if (this.connectState == 3 && this.connection != null) {
            return this.connection.pushClockDial(dialId, zipped, allowHd, audioBitmap, faceBitmap, overwrite, background, callback, true, this.appKey, this.appSecret);
        } else {
            Log.w(TAG, "pushClockDial: not yet connected");
            throw new IOException("not yet connected");
        }
    }

    /**
     * Throws before any request is made when no device is connected, the type is not TYPE_BLE, or
     * the state is not yet 3. Otherwise the consumer, if given, gets true only when the device
     * replies 1, and false for any other reply, an unsupported request or a failure.
     */
    synchronized void customClockDialSwitchTo(final int dialId, final Consumer<Boolean> result) throws Exception {
        if (this.connectedDevice == null) {
            Log.w(TAG, "customClockDialSwitchTo(" + dialId + "): not connect any device");
            throw new IOException("not connect any device");
        } else if (this.connectedDevice.getDeviceType() != BluetoothLeDevice.TYPE_BLE) {
            Log.w(TAG, "customClockDialSwitchTo(" + dialId + "): this device not supported this operation");
            throw new UnsupportedOperationException("this device not supported this operation");
        } else if (this.connectState == 3 && this.connection != null) {
            FunDoManager.of(this).switchDial(dialId).on(this.connection).execute(new FunDoCallback<Integer>() {
                @Override
                public void onDone(BluetoothLeDevice dev, BleConnection connection, BleRequest request, List<BlePacket> respPackets, Integer reply) {
                    Log.v(BtHelper.TAG, "customClockDialSwitchTo(" + dialId + "): customClockDialSwitchTo: " + reply);
                    if (reply != null && reply.intValue() == 1) {
                        if (result != null) {
                            result.accept(true);
                        }

                    } else {
                        if (result != null) {
                            result.accept(false);
                        }

                    }
                }

                @Override
                public void onUnsupported(BluetoothLeDevice dev, BleConnection connection, BleRequest request, List<BlePacket> respPackets) {
                    Log.w(BtHelper.TAG, "customClockDialSwitchTo(" + dialId + "): customClockDialSwitchTo: onUnsupported");
                    if (result != null) {
                        result.accept(false);
                    }

                }

                @Override
                public void onFailure(BluetoothLeDevice dev, BleConnection connection, BleRequest request, Throwable throwable) {
                    Log.w(BtHelper.TAG, "customClockDialSwitchTo(" + dialId + "): customClockDialSwitchTo: onFailure: " + Utils.describe(throwable));
                    if (result != null) {
                        result.accept(false);
                    }

                }
            });
        } else {
            Log.w(TAG, "customClockDialSwitchTo(" + dialId + "): not yet connected");
            throw new IOException("not yet connected");
        }
    }

    /**
     * Same pattern as customClockDialSwitchTo, using the delete-dial request; a reply of 1 means
     * true.
     */
    synchronized void customClockDialDeleteDial(final int dialId, final Consumer<Boolean> result) throws Exception {
        if (this.connectedDevice == null) {
            Log.w(TAG, "customClockDialDeleteDial(" + dialId + "): not connect any device");
            throw new IOException("not connect any device");
        } else if (this.connectedDevice.getDeviceType() != BluetoothLeDevice.TYPE_BLE) {
            Log.w(TAG, "customClockDialDeleteDial(" + dialId + "): this device not supported this operation");
            throw new UnsupportedOperationException("this device not supported this operation");
        } else if (this.connectState == 3 && this.connection != null) {
            FunDoManager.of(this).deleteDial(dialId).on(this.connection).execute(new FunDoCallback<Integer>() {
                @Override
                public void onDone(BluetoothLeDevice dev, BleConnection connection, BleRequest request, List<BlePacket> respPackets, Integer reply) {
                    Log.v(BtHelper.TAG, "customClockDialDeleteDial(" + dialId + "): customClockDialDeleteBackground: " + reply);
                    if (reply != null && reply.intValue() == 1) {
                        if (result != null) {
                            result.accept(true);
                        }

                    } else {
                        if (result != null) {
                            result.accept(false);
                        }

                    }
                }

                @Override
                public void onUnsupported(BluetoothLeDevice dev, BleConnection connection, BleRequest request, List<BlePacket> respPackets) {
                    Log.w(BtHelper.TAG, "customClockDialDeleteDial(" + dialId + "): customClockDialDeleteBackground: onUnsupported");
                    if (result != null) {
                        result.accept(false);
                    }

                }

                @Override
                public void onFailure(BluetoothLeDevice dev, BleConnection connection, BleRequest request, Throwable throwable) {
                    Log.w(BtHelper.TAG, "customClockDialDeleteDial(" + dialId + "): customClockDialDeleteBackground: onFailure: " + Utils.describe(throwable));
                    if (result != null) {
                        result.accept(false);
                    }

                }
            });
        } else {
            Log.w(TAG, "customClockDialDeleteDial(" + dialId + "): not yet connected");
            throw new IOException("not yet connected");
        }
    }

    /**
     * Same pattern again, using the delete-background request with no dial id.
     */
    synchronized void deleteDialBackground(final Consumer<Boolean> result) throws Exception {
        if (connectedDevice == null) {
            Log.w(TAG, "deleteDialBackground: not connect any device");
            throw new IOException("not connect any device");
        } else if (this.connectedDevice.getDeviceType() != BluetoothLeDevice.TYPE_BLE) {
            Log.w(TAG, "deleteDialBackground: this device not supported this operation");
            throw new UnsupportedOperationException("this device not supported this operation");
        } else if (this.connectState == 3 && this.connection != null) {
            FunDoManager.of(this).deleteBackground().on(this.connection).execute(new FunDoCallback<Integer>() {
                @Override
                public void onDone(BluetoothLeDevice dev, BleConnection connection, BleRequest request, List<BlePacket> respPackets, Integer reply) {
                    Log.v(BtHelper.TAG, "deleteDialBackground: customClockDialDeleteBackground: onDone: " + reply);
                    if (reply != null && reply.intValue() == 1) {
                        if (result != null) {
                            result.accept(true);
                        }

                    } else {
                        if (result != null) {
                            result.accept(false);
                        }

                    }
                }

                @Override
                public void onUnsupported(BluetoothLeDevice dev, BleConnection connection, BleRequest request, List<BlePacket> respPackets) {
                    Log.w(BtHelper.TAG, "deleteDialBackground: customClockDialDeleteBackground: onUnsupported");
                    if (result != null) {
                        result.accept(false);
                    }

                }

                @Override
                public void onFailure(BluetoothLeDevice dev, BleConnection connection, BleRequest request, Throwable throwable) {
                    Log.w(BtHelper.TAG, "deleteDialBackground: customClockDialDeleteBackground: onFailure: " + Utils.describe(throwable));
                    if (result != null) {
                        result.accept(false);
                    }

                }
            });
        } else {
            Log.w(TAG, "deleteDialBackground: not yet connected");
            throw new IOException("not yet connected");
        }
    }




    /**
     * Both credentials must be non-empty, or IllegalStateException is thrown. An empty response
     * body throws, and a body without a data array yields an empty list. A missing or mistyped
     * field in any item makes the whole call fail with "invalid response from server".
     */
    List<CustomClockDialItem> downloadDialItemList(CustomClockDialCompatInfo dialCompatInfo) throws Exception {
        if (TextUtils.isEmpty(appKey)) {
            Log.e(BtHelper.TAG, "downloadDialItemList: no appKey)");
            throw new IllegalStateException("No appKey. Please init with appKey and appSecret");
        } else if (TextUtils.isEmpty(appSecret)) {
            Log.e(BtHelper.TAG, "downloadDialItemList: no appSecret)");
            throw new IllegalStateException("No appSecret. Please init with appKey and appSecret");
        } else {
            String widgetInfos = dialCompatInfo.getBase64Data();
            String url = FunDoApi.getInstance(this.context).dialListUrl(appKey, appSecret, dialCompatInfo.dialId, widgetInfos, "Cw==");
            String response = HttpUtils.get(url);
            if (TextUtils.isEmpty(response)) {
                throw new Exception("no data response");
            } else {
                try {
                    List<CustomClockDialItem> list = new ArrayList();
                    JSONArray array = JsonUtils.getDataArray(response);
                    if (array == null) {
                        return list;
                    } else {
                        for(int i = 0; i < array.length(); ++i) {
                            JSONObject item = array.getJSONObject(i);
                            int dialPanelId = item.getInt("dialPanelId");
                            String name = item.getString("name");
                            String dialFeaturesRaw = item.getString("dialFeaturesRaw");
                            int width = item.getInt("width");
                            int height = item.getInt("height");
                            long dialSize = item.getLong("dialSize");
                            boolean highDefinition = true;
                            // screenType true marks the item as not high definition; the key must
                            // be present, or the parse fails.
                            if (item.getBoolean("screenType")) {
                                highDefinition = false;
                            }

                            list.add(new CustomClockDialItem(dialPanelId, name, dialFeaturesRaw, width, height, dialSize, highDefinition));
                        }

                        return list;
                    }
                } catch (JSONException e) {
                    throw new Exception("invalid response from server");
                }
            }
        }
    }
    /**
     * Needs both credentials, like downloadDialItemList. Builds the file URL from the item's
     * dialId and the given downloadUrl and downloads it into file.
     */
    void customClockDialDownloadFile(CustomClockDialItem item, File file, String downloadUrl) throws Exception {
        if (TextUtils.isEmpty(this.appKey)) {
            Log.e(BtHelper.TAG, "customClockDialDownloadFile: no appKey)");
            throw new IllegalStateException("No appKey. Please init with appKey and appSecret");
        } else if (TextUtils.isEmpty(this.appSecret)) {
            Log.e(BtHelper.TAG, "customClockDialDownloadFile: no appSecret)");
            throw new IllegalStateException("No appSecret. Please init with appKey and appSecret");
        } else {
            String url = FunDoApi.getInstance(this.context).dialFileUrl(this.appKey, this.appSecret, item.dialId, downloadUrl);
            HttpUtils.download(url, file);
        }
    }
    /**
     * Packs all reminders into one blob and pushes it through pushFlashData as command 8,
     * sub-command 1; that call throws when no BLE device is connected. Items with no medicine, no
     * time, or none of the seven low repeat bits set are skipped, and bit d of getRepeat() selects
     * day d. With no usable item, the blob is the two bytes 0 0.
     */
    PushFlashDataController pushMedicineRemind(PushFlashDataCallback callback, MedicineRemindItem[] items) throws Exception {
        Calendar calendar = Calendar.getInstance();
        List<Integer> reminderTimes = new ArrayList();
        List<String> medicines = new ArrayList();
        // Maps each packed time to seven per-day lists of distinct medicine names.
        Map<Integer, ArrayList<String>[]> dayMedicines = new HashMap();
        for (MedicineRemindItem item : items) {
            if (item.medicine != null && !item.medicine.isEmpty() && item.timePoint != null && (item.getRepeat() & 127) != 0) {
                if (!medicines.contains(item.medicine)) {
                    medicines.add(item.medicine);
                }

                calendar.setTime(item.timePoint);
                // hour in the high byte, minute in the low byte
                int timeData = calendar.get(Calendar.HOUR_OF_DAY) << 8 | calendar.get(Calendar.MINUTE);
                // For example, 08:30 packs to 8 << 8 | 30 = 2078. Items with the same time share
                // one entry.
                if (!reminderTimes.contains(timeData)) {
                    reminderTimes.add(timeData);
                }

                ArrayList<String>[] daysItem = dayMedicines.get(timeData);
                if (daysItem == null) {
                    daysItem = new ArrayList[7];
                    dayMedicines.put(timeData, daysItem);
                }

                for (int day = 0; day < 7; ++day) {
                    if ((item.getRepeat() & 1 << day) != 0) {
                        ArrayList<String> dayMedicineItem = daysItem[day];
                        if (dayMedicineItem == null) {
                            dayMedicineItem = new ArrayList();
                            daysItem[day] = dayMedicineItem;
                        }

                        if (!dayMedicineItem.contains(item.medicine)) {
                            dayMedicineItem.add(item.medicine);
                        }
                    }
                }
            }
        }

        byte[] data;
        if (reminderTimes.isEmpty()) {
            data = new byte[]{0, 0};
        } else {
            // Names are sorted. Each is written as a two-byte length, low byte first, followed by
            // its UTF-8 bytes, and its offset within the names block is kept in positions; for
            // example, "A" then "BC" get offsets 0 and 3.
            Collections.sort(medicines);
            Map<String, Integer> positions = new HashMap();
            ByteArrayOutputStream names = new ByteArrayOutputStream();
            for (String s : medicines) {
                positions.put(s, names.size());
                byte[] bytes = s.getBytes("UTF-8");
                names.write(bytes.length & 255);
                names.write(bytes.length >> 8 & 255);
                names.write(bytes);
            }

            Collections.sort(reminderTimes);
            // The fixed part is a 2-byte header, plus a 6-byte entry and a 28-byte day table of
            // seven 4-byte pointers for each time. One time therefore gives 2 + 6 + 28 = 36 bytes.
            byte[] dataTimes = new byte[reminderTimes.size() * 6 + 2 + reminderTimes.size() * 28];
            dataTimes[0] = 0;
            // The count is stored in one byte, so only its low 8 bits are kept.
            dataTimes[1] = (byte)(reminderTimes.size() & 255);
            ByteArrayOutputStream markers = new ByteArrayOutputStream();
            // indexDays is where the day tables start (6N + 2), and indexMarkers starts right
            // after the fixed part. Both are absolute offsets in the final blob.
            int indexDays = reminderTimes.size() * 6 + 2;
            int indexMarkers = reminderTimes.size() * 28 + indexDays;
            Map<Integer, Integer> markerMap = new HashMap();

            for (int times = 0; times < reminderTimes.size(); ++times) {
                int time = reminderTimes.get(times);
                // Each time entry is the hour, the minute, then a 4-byte pointer to its own day
                // table at indexDays + 28 * times; with N = 1 that pointer is 8.
                int timeIndex = times * 6 + 2;
                dataTimes[timeIndex] = (byte)(time >> 8 & 255);
                dataTimes[timeIndex + 1] = (byte)(time & 255);
                ByteUtils.ByteWriter.putUInt32(dataTimes, timeIndex + 2, times * 28 + indexDays);
                ArrayList<String>[] daysItem = dayMedicines.get(time);

                for (int day = 0; day < 7; ++day) {
                    ArrayList<String> dayMedicineItem = daysItem[day];
                    // A day pointer is the absolute offset of that day's marker record, or 0 when
                    // no medicine is due. The record is a count byte followed by a 4-byte name
                    // pointer for each medicine.
                    ByteUtils.ByteWriter.putUInt32(dataTimes, (times * 7 + day) * 4 + indexDays, dayMedicineItem != null && !dayMedicineItem.isEmpty() ? indexMarkers : 0);
                    if (dayMedicineItem != null && !dayMedicineItem.isEmpty()) {
                        markers.write(dayMedicineItem.size() & 255);
                        ++indexMarkers;

                        for (String s2 : dayMedicineItem) {
                            Integer markerIndex = positions.get(s2);
                            // placeholder, patched below with the absolute medicine name offset
                            markerMap.put(markers.size(), markerIndex);
                            markers.write(0);
                            markers.write(0);
                            markers.write(0);
                            markers.write(0);
                            indexMarkers += 4;
                        }
                    }
                }
            }

            // Names follow the markers, so namesOffset is known only now and the reserved zero
            // bytes can be filled in. With N = 1 and one day holding one medicine, the markers
            // take 5 bytes and the first name starts at 36 + 5 = 41.
            byte[] dataMarkers = markers.toByteArray();
            int namesOffset = dataTimes.length + dataMarkers.length;
            for (Map.Entry<Integer, Integer> e : markerMap.entrySet()) {
                ByteUtils.ByteWriter.putUInt32(dataMarkers, e.getKey(), e.getValue() + namesOffset);
            }

            // The order fixed part, markers, names must match the offsets computed above.
            ByteArrayOutputStream out = new ByteArrayOutputStream(dataTimes.length + markers.size() + names.size());
            out.write(dataTimes);
            out.write(dataMarkers);
            out.write(names.toByteArray());
            data = out.toByteArray();
        }

        // The blob is built before the connection is checked, so an unconnected device fails only
        // at this call.
        return this.pushFlashData(8, 1, new ByteArrayInputStream(data), false, 0L, null, null, callback);
    }

    /**
     * Needs a type or a package name; with both null it only logs, and the callback is not called.
     * Failures before sending report false to the callback on the main thread. A ready BLE link
     * sends a FunDo notification packet, in the long form when the compat reply enabled it. A
     * ready WearableManager link goes through NotificationController, where the callback is not
     * called.
     */
    void sendNotification(Integer type, String packageName, String title, String content, final Consumer<Boolean> callback) {
        if (type == null && packageName == null) {
            Log.w(TAG, "sendNotification: type and packageName both null");
        } else {
            BleConnection leConnection = null;
            int taskType = 0;
            boolean useNotifyPush = false;
            // Only the route is chosen under the lock; the packet is built and sent after the lock
            // is released.
            synchronized(this) {
                if (this.connectedDevice == null) {
                    Log.w(TAG, "sendNotification: not connect any device");
                    if (callback != null) {
                        this.handler.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                callback.accept(false);
                            }
                        });
                    }

                    return;
                }

                if (this.connectedDevice.isKctLeCategory()) {
                    if (this.connectState == 3 && this.connection != null) {
                        leConnection = this.connection;
                        taskType = 1;
                        // The long-message flag is read under the same lock as the connection it
                        // belongs to.
                        useNotifyPush = this.isLongMessagePushSupported();
                    }
                } else {
                    if (!this.connectedDevice.isMtkCategory()) {
                        Log.w(TAG, "sendNotification: this device not supported this operation");
                        if (callback != null) {
                            this.handler.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    callback.accept(false);
                                }
                            });
                        }

                        return;
                    }

                    // An isMtkCategory() device needs only state 3; no connection object is
                    // involved.
                    if (this.connectState == 3) {
                        taskType = 1;
                    }
                }
            }

            if (taskType == 0) {
                Log.w(TAG, "sendNotification: not yet connected");
                if (callback != null) {
                    this.handler.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            callback.accept(false);
                        }
                    });
                }

            } else {
                if (leConnection == null) {
                    NotificationData data = new NotificationData();
                    String[] texts = new String[]{title, content};
                    data.setTextList(texts);
                    data.setPackageName(packageName);
                    data.setTickerText(content);
                    data.setGroupKey("");
                    // The app id is the numeric type when given, otherwise the package name's hash
                    // code, written as decimal text.
                    data.setAppID((type != null ? type.intValue() : packageName.hashCode()) + "");
                    data.setTag("");
                    data.setWhen(System.currentTimeMillis());
                    data.setMsgId(121);
                    data.setActionsList(null);
                    NotificationController.getInstance(this.context).sendNotfications(data);
                } else {
                    // Only TYPE_BLE devices take FunDo notifications; other types report false.
                    if (leConnection.getLeDevice().getDeviceType() != BluetoothLeDevice.TYPE_BLE) {
                        if (callback != null) {
                            this.handler.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    callback.accept(false);
                                }
                            });
                        }

                        return;
                    }

                    Integer typeInt = type;
                    if (type == null) {
                        typeInt = FunDoTypeMapper.typeOf(packageName);
                    }

                    // When no type is given and the mapper finds none (-1), type 10 is used
                    // instead.
                    if (typeInt == -1) {
                        typeInt = 10;
                        Log.i(TAG, "sendNotification: " + packageName + " not match only type, use other type: " + typeInt);
                    }

                    FunDoPkt.PktBuilder builder;
                    if (useNotifyPush) {
                        byte[] packageBytes = new byte[0];
                        byte[] titleBytes = new byte[0];
                        byte[] contentBytes = new byte[0];

                        try {
                            packageBytes = (packageName == null ? "" : packageName).getBytes("UTF-8");
                            String titleFinal;
                            if (title == null) {
                                titleFinal = "";
                            } else {
                                titleFinal = title;
                            }

                            // Titles over 100 characters are cut to 99 characters plus an
                            // ellipsis, 100 characters in all.
                            if (titleFinal.length() > 100) {
                                Log.i(TAG, "sendNotification: title length " + titleFinal.length() + " --> " + 100);
                                titleFinal = titleFinal.substring(0, 99) + "…";
                            }

                            titleBytes = titleFinal.getBytes("UTF-8");
                            String contentFinal;
                            if (content == null) {
                                contentFinal = "";
                            } else {
                                contentFinal = content;
                            }

                            // The budget keeps the whole payload (type byte, package, separator,
                            // title, separator, content) at 1024 bytes or less. For example, a
                            // 20-byte package and a 30-byte title give 1023 - 20 - 1 - 30 - 1 =
                            // 971.
                            int contentMax = 1023 - packageBytes.length - 1 - titleBytes.length - 1;
                            contentBytes = contentFinal.getBytes("UTF-8");

                            String shortenedContent;
                            // Each pass removes (excess + 5) / 6 + 1 characters from the end of
                            // the already shortened text, including its previous ellipsis, then
                            // adds an ellipsis, re-encodes and checks again. With 20 bytes too
                            // many, the first pass removes 5 characters.
                            for(shortenedContent = contentFinal; contentBytes.length > contentMax; contentBytes = shortenedContent.getBytes("UTF-8")) {
                                shortenedContent = shortenedContent.substring(0, shortenedContent.length() - (contentBytes.length - contentMax + 5) / 6 - 1) + "…";
                            }

                            // A reference comparison is enough, since shortenedContent is a new
                            // string only if the loop ran.
                            if (shortenedContent != contentFinal) {
                                Log.i(TAG, "sendNotification: content length " + contentFinal.length() + " --> " + (shortenedContent.length() - 1));
                            }
                        } catch (UnsupportedEncodingException ignored) {
                        }

                        // The separators are the zero bytes left untouched by the copies, at index
                        // packageLength + 1 and directly after the title.
                        byte[] data = new byte[packageBytes.length + 1 + 1 + titleBytes.length + 1 + contentBytes.length];
                        data[0] = typeInt.byteValue();
                        System.arraycopy(packageBytes, 0, data, 1, packageBytes.length);
                        System.arraycopy(titleBytes, 0, data, packageBytes.length + 1 + 1, titleBytes.length);
                        System.arraycopy(contentBytes, 0, data, packageBytes.length + 1 + 1 + titleBytes.length + 1, contentBytes.length);
                        // Command 103 carries the long form and is sent with multiPacket turned on
                        // below.
                        builder = FunDoNotifyPacket.newBuilder().cmd(103).payload(data);
                    } else {
                        // The short form is "title: content" when there is a title. Its character
                        // limit follows the MTU as (mtu - 14) / 2, so an MTU of 190 allows 88
                        // characters, and longer text becomes 87 characters plus an ellipsis.
                        String msg = (!TextUtils.isEmpty(title) ? title + ": " : "") + content;

                        int len = (leConnection.getMtu() - 13 - 1) / 2;
                        if (msg.length() > len) {
                            msg = msg.substring(0, len - 1) + "…";
                        }

                        // The encoded text is prefixed with the type byte and sent as command 96.
                        byte[] msgBytes = FunDoCodec.encode(msg);
                        byte[] data = new byte[msgBytes.length + 1];
                        data[0] = typeInt.byteValue();
                        System.arraycopy(msgBytes, 0, data, 1, msgBytes.length);
                        builder = FunDoNotifyPacket.newBuilder().cmd(96).payload(data);
                    }

                    // Results reach the callback on the main thread: true on onDone, false on
                    // onFailure. Because a callback is set here, requestCallback is not used for
                    // this request.
                    BleRequest.BleRequestBuilder builderRequest = new BleRequest.BleRequestBuilder(builder).needResponse(true).priority(0).multiPacket(useNotifyPush).callback(new BleRequest.BleRequestCallback() {
                        @Override
                        public void onDone(BleConnection connection, BleRequest request, List<BlePacket> respPackets) {
                            Log.v(BtHelper.TAG, "sendNotification: ble: onDone");
                            if (callback != null) {
                                BtHelper.this.handler.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.accept(true);
                                    }
                                });
                            }

                        }

                        @Override
                        public void onFailure(BleConnection connection, BleRequest request, Throwable th) {
                            Log.v(BtHelper.TAG, "sendNotification: ble: onFailure: " + Utils.describe(th));
                            if (callback != null) {
                                BtHelper.this.handler.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.accept(false);
                                    }
                                });
                            }

                        }
                    });
                    this.sendBuilt(leConnection, builderRequest);
                }

            }
        }
    }

    synchronized int getState() {
        return this.connectState;
    }

    synchronized BluetoothLeDevice getConnectedDevice() {
        return this.connectedDevice;
    }

    /**
     * Returns at most one device, and only while the state is 3.
     */
    synchronized List<BluetoothLeDevice> getConnectedDevices() {
        List<BluetoothLeDevice> connected = new ArrayList(0);
        if (this.connectState == 3 && this.connectedDevice != null) {
            connected = new ArrayList(1);
            connected.add(this.connectedDevice);
        }

        return connected;
    }

    /**
     * Debounces the internal scan. Each request cancels the opposite pending task and schedules
     * its own 250 ms later, so quick on/off toggles collapse into the last one. A stop request
     * while the scanner is active stamps scanStoppedMillis, which delays the next BLE connect.
     */
    void scanDevice(boolean scan) {
        Log.d(TAG, "scanDevice(scan=" + scan + ")");
        synchronized(this.scanCallback) {
            if (scan) {
                this.scanning = true;
                this.handler.cancelRunnable(this.stopScanTask);
                this.handler.postRunnableDelayed(this.startScanTask, 250L);
            } else {
                this.scanning = false;
                if (this.scanner != null) {
                    this.scanStoppedMillis = SystemClock.elapsedRealtime();
                }

                this.handler.cancelRunnable(this.startScanTask);
                this.handler.postRunnableDelayed(this.stopScanTask, 250L);
            }

        }
    }

    /**
     * Moves to the main thread before notifying; notifyScanDevice posts again for each listener.
     */
    private void postScanResult(final BluetoothLeDevice btDevice) {
        this.post(new Runnable() {
            @Override
            public void run() {
                BtHelper.this.notifyScanDevice(btDevice);
            }
        });
    }

    /**
     * Independent of scanDevice(). Each caller callback gets its own adapter and system scan, and
     * starting again with a callback that is still scanning throws IllegalArgumentException. The
     * adapter is stored only after the system call returns, so a start that throws leaves no
     * entry.
     */
    boolean startScan(List<ScanFilter> filters, ScanSettings settings, com.valbelia.bluetooth.callback.ScanCallback scanCallback) {
        synchronized(this.wrapperMap) {
            ScanCallbackAdapter adapter = this.wrapperMap.get(scanCallback);
            if (adapter != null) {
                throw new IllegalArgumentException("scanner already started with given scanCallback");
            } else {
                adapter = new ScanCallbackAdapter(scanCallback);
                BluetoothLeScannerCompat.getScanner().startScan(filters, settings, adapter);
                Log.v("BtHelper", "startScan(" + this.scanModeName(settings != null ? settings.getScanMode() : 0) + ", scanCallback=" + scanCallback + ")");
                this.wrapperMap.put(scanCallback, adapter);
                return true;
            }
        }
    }

    /**
     * Uses the scan filters derived from deviceTypeMask.
     */
    boolean startScan(ScanSettings settings, com.valbelia.bluetooth.callback.ScanCallback scanCallback) {
        return this.startScan(BluetoothLeDeviceUtils.scanFilters(this.deviceTypeMask), settings, scanCallback);
    }

    /**
     * A callback that is unknown or already stopped is only logged.
     */
    void stopScan(com.valbelia.bluetooth.callback.ScanCallback scanCallback) {
        synchronized(this.wrapperMap) {
            ScanCallbackAdapter adapter = this.wrapperMap.remove(scanCallback);
            if (adapter != null) {
                Log.v("BtHelper", "stopScan(scanCallback=" + scanCallback + ")");
                BluetoothLeScannerCompat.getScanner().stopScan(adapter);
            } else {
                Log.d("BtHelper", "given scanCallback not started scan yet");
            }

        }
    }

    /**
     * A listener already in the list is not added again. The first listener registers a receiver
     * for adapter state broadcasts, and it stays registered until the last listener is removed.
     */
    void addConnectListener(IConnectListener connectListener) {
        synchronized(this.connectListeners) {
            if (!this.connectListeners.contains(connectListener)) {
                this.connectListeners.add(connectListener);
            }

            if (!this.connectListeners.isEmpty() && this.bluetoothStateReceiver == null) {
                this.bluetoothStateReceiver = new BluetoothStateReceiver(this.context, this);
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                this.context.registerReceiver(this.bluetoothStateReceiver, filter);
            }

        }
    }

    void removeConnectListener(IConnectListener connectListener) {
        synchronized(this.connectListeners) {
            this.connectListeners.remove(connectListener);
            if (this.connectListeners.isEmpty() && this.bluetoothStateReceiver != null) {
                this.context.unregisterReceiver(this.bluetoothStateReceiver);
                this.bluetoothStateReceiver = null;
            }

        }
    }

    /**
     * Listeners are copied under the list lock, and each call is posted to the main thread. A
     * listener can therefore add or remove listeners during dispatch, and no listener runs on the
     * caller's thread.
     */
    void notifyConnectState(final int error, final int state) {
        Log.d(TAG, "onConnectState(" + error + ", " + state + ")");
        List<IConnectListener> listenersClone;
        synchronized(this.connectListeners) {
            listenersClone = new ArrayList(this.connectListeners);
        }

        Iterator iterator = listenersClone.iterator();

        while(iterator.hasNext()) {
            final IConnectListener listener = (IConnectListener)iterator.next();
            this.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectState(error, state);
                }
            });
        }

    }

    /**
     * Same copy-and-post delivery as notifyConnectState.
     */
    void notifyConnectDevice(final BluetoothDevice device) {
        Log.d(TAG, "onConnectDevice(" + device + ")");
        List<IConnectListener> listenersClone;
        synchronized(this.connectListeners) {
            listenersClone = new ArrayList(this.connectListeners);
        }

        Iterator iterator = listenersClone.iterator();

        while(iterator.hasNext()) {
            final IConnectListener listener = (IConnectListener)iterator.next();
            this.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectDevice(device);
                }
            });
        }

    }

    /**
     * Same copy-and-post delivery; called from postScanResult, which is already on the main
     * thread.
     */
    public void notifyScanDevice(final BluetoothLeDevice device) {
        List<IConnectListener> listenersClone;
        synchronized(this.connectListeners) {
            listenersClone = new ArrayList(this.connectListeners);
        }

        Iterator iterator = listenersClone.iterator();

        while(iterator.hasNext()) {
            final IConnectListener listener = (IConnectListener)iterator.next();
            this.post(new Runnable() {
                @Override
                public void run() {
                    listener.onScanDevice(device);
                }
            });
        }

    }

    /**
     * Called from dispatchPacket and from the controller's WHAT_CALLBACK messages. The same byte
     * array is passed to every listener.
     */
    void notifyCommand(final byte[] data) {
        List<IConnectListener> listenersClone;
        synchronized(this.connectListeners) {
            listenersClone = new ArrayList(this.connectListeners);
        }

        Iterator iterator = listenersClone.iterator();

        while(iterator.hasNext()) {
            final IConnectListener listener = (IConnectListener)iterator.next();
            this.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCommand_d2a(data);
                }
            });
        }

    }

    /**
     * WearableManager-link path of sendData; the bytes go to the controller as they are.
     */
    private void sendRaw(byte[] data) {
        ControllerHolder.getInstance(this.controllerHost).send(data);
    }

    /**
     * Emits only when the state actually changes, so a new error with the same state is not
     * reported; setting 4 twice in a row fires once.
     */
    public synchronized void setState(int error, int state) {
        boolean emit = false;
        if (this.connectState != state) {
            this.connectState = state;
            emit = true;
        }

        if (emit) {
            this.notifyConnectState(error, state);
        }

    }

    public void post(Runnable runnable) {
        this.handler.postRunnable(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        this.handler.postRunnableDelayed(runnable, delayMillis);
    }

    /**
     * Replaces both values under the same lock that requestCallback takes before reading them.
     */
    synchronized void setStateCallback(boolean notifyEnabled, ConnectStateCallback listener) {
        this.notifyEnabled = notifyEnabled;
        this.sendResultListener = listener;
    }

    /**
     * Returns 0 when no device is selected.
     */
    synchronized int getDeviceType() {
        return this.selectedDevice == null ? 0 : this.selectedDevice.getDeviceType();
    }

    /**
     * Network errors from HttpUtils.get propagate, but an empty body, or a reply that fails to
     * parse or lacks the key, yields an empty string. The URL is the config base with the type
     * appended; for example, type 3 adds "3".
     */
    String fetchConfigString(int type) throws Exception {
        String json = "";
        String address = FunDoApi.getInstance(this.context).configUrl() + type;
        String resultJson = HttpUtils.get(address);
        try {
            if (!TextUtils.isEmpty(resultJson)) {
                json = (new JSONObject(resultJson)).getString(FunDoApi.getInstance(this.context).configKey());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Reads a file URL from the config reply and returns the result of downloadToCache for it, or
     * "" when the body or the URL is empty. Unlike fetchConfigString, JSON errors propagate.
     */
    public String fetchServerString(int type) throws Exception {
        String address = FunDoApi.getInstance(this.context).configUrl() + type;
        String resultJson = HttpUtils.get(address);
        if (TextUtils.isEmpty(resultJson)) {
            return "";
        } else {
            String url = (new JSONObject(resultJson)).getString(FunDoApi.getInstance(this.context).fileUrlKey());
            return TextUtils.isEmpty(url) ? "" : HttpUtils.downloadToCache(this.context, url);
        }
    }

    /**
     * Byte-array counterpart of fetchServerString: it returns null instead of "" and fetches the
     * file into memory.
     */
    public byte[] fetchServerBytes(int type) throws Exception {
        String address = FunDoApi.getInstance(this.context).configUrl() + type;
        String resultJson = HttpUtils.get(address);
        if (TextUtils.isEmpty(resultJson)) {
            return null;
        } else {
            String url = (new JSONObject(resultJson)).getString(FunDoApi.getInstance(this.context).fileUrlKey());
            return TextUtils.isEmpty(url) ? null : HttpUtils.getBytes(url);
        }
    }

    /**
     * Fetches the contents of the default file URL into memory.
     */
    byte[] fetchDefaultBytes() throws Exception {
        return HttpUtils.getBytes(FunDoApi.getInstance(this.context).defaultFileUrl());
    }

    synchronized int getCompatLength() {
        return this.compatLength;
    }

    /**
     * Uses the compat length from the last compat reply; with no reply yet, or a reported 0, it
     * returns null.
     */
    byte[] fetchAgpsData() throws Exception {
        return this.fetchAgpsBytes(this.compatLength);
    }

    /**
     * With no appKey, the built-in default key pair is used; an appKey without a secret throws.
     * The reply's data string is itself fetched as a URL, and those bytes are returned.
     */
    byte[] fetchAgpsBytes(int compatLength) throws Exception {
        if (compatLength == 0) {
            return null;
        } else {
            String appKey2 = this.appKey;
            String appSecret2 = this.appSecret;
            if (TextUtils.isEmpty(appKey2)) {
                appKey2 = DEFAULT_APP_KEY;
                appSecret2 = DEFAULT_APP_SECRET;
            } else if (TextUtils.isEmpty(appSecret2)) {
                Log.e(BtHelper.TAG, "getAGPS_data: no appSecret)");
                throw new IllegalStateException("No appSecret. Please init with appKey and appSecret");
            }

            String url = FunDoApi.getInstance(this.context).agpsUrl(appKey2, appSecret2, compatLength);
            String response = HttpUtils.get(url);
            if (TextUtils.isEmpty(response)) {
                throw new Exception("no AGPS data found");
            } else {
                String data;
                try {
                    data = JsonUtils.getDataString(response);
                    // This exception is thrown inside the try, but only JSONException is
                    // converted, so its own message reaches the caller unchanged.
                    if (TextUtils.isEmpty(data)) {
                        throw new Exception("there is no AGPS data");
                    }
                } catch (JSONException e) {
                    throw new Exception("server error");
                }

                return HttpUtils.getBytes(data);
            }
        }
    }

    synchronized int getCompatVersion() {
        return this.compatVersion;
    }

    synchronized boolean isLongMessagePushSupported() {
        return this.supportLongMessagePush == null ? false : this.supportLongMessagePush;
    }

    int[] getDialIds(int nTypeLang) {
        return FunDoApi.getInstance(this.context).dialIds(nTypeLang);
    }

    int[] getDialSettings(int nTypeLang, int dialType) {
        return FunDoApi.getInstance(this.context).dialSettings(nTypeLang, dialType);
    }

    /**
     * Resolves the address through the adapter. BluetoothAdapter.getRemoteDevice throws
     * IllegalArgumentException for a malformed address, which this method declares.
     */
    KCTDFUServiceController startDfu(Uri zippedFirmwareFile, File extraData, String deviceAddress, boolean isForegroundService) throws IllegalArgumentException {
        return this.startDfu(zippedFirmwareFile, extraData, this.bluetoothAdapter.getRemoteDevice(deviceAddress), isForegroundService);
    }

    KCTDFUServiceController startDfu(Uri zippedFirmwareFile, File extraData, BluetoothDevice device, boolean isForegroundService) {
        return this.startDfuService(zippedFirmwareFile, extraData, device.getAddress(), device.getName(), isForegroundService);
    }

    /**
     * Starts the DFU library's service class KCTDFUService for the zipped firmware, without
     * keeping the bond, and as a foreground service if asked. extraData, when given, is passed by
     * its absolute path. The returned controller wraps the library's start result.
     */
    private KCTDFUServiceController startDfuService(Uri firmwareUri, File extraData, String deviceAddress, String name, boolean enableForegroundService) {
        DfuServiceInitiator starter = new DfuServiceInitiator(deviceAddress).setDeviceName(name).setKeepBond(false).setForeground(enableForegroundService)
                .setZip(firmwareUri, extraData == null ? null : extraData.getAbsolutePath());
        return new KCTDFUServiceController(starter.start(this.context, KCTDFUService.class));
    }

    /**
     * The adapter wraps only the first callback. Later calls re-register the existing adapter
     * until unregisterDfuProgress() clears it.
     */
    synchronized void registerDfuProgress(IDFUProgressCallback callback) {
        if (this.dfuProgressListener == null) {
            this.dfuProgressListener = new DfuProgressAdapter(this, callback);
        }

        DfuServiceListenerHelper.registerProgressListener(this.context, this.dfuProgressListener);
    }

    synchronized void unregisterDfuProgress() {
        if (this.dfuProgressListener != null) {
            DfuServiceListenerHelper.unregisterProgressListener(this.context, this.dfuProgressListener);
            this.dfuProgressListener = null;
        }

    }

    /**
     * Without a connection, BleConnection's default packet size is returned.
     */
    synchronized int getMaxPacketSize() {
        return this.connection == null ? BleConnection.DEFAULT_MAX_PACKET_SIZE : this.connection.getMaxPacketSize();
    }

    /**
     * Without a connection, a fixed 190 is returned.
     */
    synchronized int getMtu() {
        return this.connection == null ? 190 : this.connection.getMtu();
    }

    byte[] compressPayload(byte[] data) throws Exception {
        return FunDoApi.getInstance(this.context).compress(data);
    }

    byte[] decompressPayload(byte[] compressedData, int length) throws Exception {
        return FunDoApi.getInstance(this.context).decompress(compressedData, length);
    }

    // Each sub-block: 1 flag byte (1 = packed) + 3 length bytes, then the block data
    void encodeStream(InputStream is, OutputStream os, int threshold) throws Exception {
        // Each read call becomes its own block, so a short read yields a short block, and a block
        // is stored compressed only if that makes it smaller. The lengths take 3 bytes, so a
        // threshold above 16777215 cannot be recorded.
        byte[] header = new byte[4];
        byte[] buffer = new byte[threshold];

        byte[] data;
        while(true) {
            int length = is.read(buffer);
            if (length <= 0) {
                os.flush();
                return;
            }

            // A full read uses the buffer directly; compression finishes before the next read
            // overwrites it.
            if (length == buffer.length) {
                data = buffer;
            } else {
                data = new byte[length];
                System.arraycopy(buffer, 0, data, 0, length);
            }

            byte[] compressed = this.compressPayload(data);
            if (compressed.length < data.length) {
                header[0] = 1;
                ByteUtils.ByteReader.putUInt24(header, 1, compressed.length);
                os.write(header);
                os.write(compressed);
            } else {
                header[0] = 0;
                ByteUtils.ByteReader.putUInt24(header, 1, data.length);
                os.write(header);
                os.write(data);
            }
        }
    }

    /**
     * Reverses encodeStream block by block until the input ends exactly at a block boundary. A
     * partial header or short block data throws DataFormatException. length is passed unchanged to
     * each decompression call.
     */
    void decodeStream(InputStream is, OutputStream os, int length) throws Exception {
        byte[] header = new byte[4];

        while(true) {
            int read = readFully(is, header);
            if (read <= 0) {
                os.flush();
                return;
            }

            if (read != header.length) {
                throw new DataFormatException("invalid subblock header");
            }

            int dataLength = ByteUtils.ByteReader.getUInt24(header, 1);
            byte[] buffer = new byte[dataLength];
            if (readFully(is, buffer) != buffer.length) {
                throw new DataFormatException("invalid subblock data");
            }

            // Only bit 0 of the flag byte is tested, so flag 1 means packed and 0 means raw.
            if ((header[0] & 1) != 0) {
                byte[] data = this.decompressPayload(buffer, length);
                os.write(data);
            } else {
                os.write(buffer);
            }
        }
    }

    /**
     * Loops until the buffer is full or read() returns 0 or -1, then returns the count so far; 0
     * means the stream was already at its end.
     */
    private static int readFully(InputStream is, byte[] buffer) throws IOException {
        int read = 0;
        int n;
        while (read < buffer.length && (n = is.read(buffer, read, buffer.length - read)) > 0) {
            read += n;
        }
        return read;
    }

    /**
     * Raw connection data is ignored here; parsed packets arrive separately through onPacket and
     * dispatchPacket.
     */
    private void onRawData(BleConnection connection, byte[] data) {
    }

    /**
     * Names scan mode codes, for logging only.
     */
    private String scanModeName(int scanMode) {
        switch(scanMode) {
            case -1:
                return "SCAN_MODE_OPPORTUNISTIC";
            case 0:
                return "SCAN_MODE_LOW_POWER";
            case 1:
                return "SCAN_MODE_BALANCED";
            case 2:
                return "SCAN_MODE_LOW_LATENCY";
            default:
                return "SCAN_MODE_unknown";
        }
    }

    /**
     * Handler on the main looper that holds the helper only weakly; once the helper has been
     * collected, messages are dropped without running. What 0 carries a Runnable, and
     * WHAT_CALLBACK carries data bytes for notifyCommand().
     */
    static class CallbackHandler extends Handler {
        static final int WHAT_CALLBACK = 1;
        private WeakReference<BtHelper> helperRef;

        private CallbackHandler(BtHelper helper) {
            super(Looper.getMainLooper());
            this.helperRef = new WeakReference(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            BtHelper helper = this.helperRef.get();
            if (helper == null) {
            } else {
                switch(msg.what) {
                    case 0:
                        ((Runnable)msg.obj).run();
                        break;
                    case WHAT_CALLBACK:
                        helper.notifyCommand((byte[])msg.obj);
                }

            }
        }

        void postRunnable(Runnable runnable) {
            this.obtainMessage(0, runnable).sendToTarget();
        }

        void postRunnableDelayed(Runnable runnable, long delayMillis) {
            this.sendMessageDelayed(this.obtainMessage(0, runnable), delayMillis);
        }

        /**
         * Removes pending what-0 messages that carry this exact Runnable object; scanDevice uses
         * it to cancel the opposite task.
         */
        void cancelRunnable(Runnable runnable) {
            this.removeMessages(0, runnable);
        }
    }

    /**
     * Converts system scan results to BluetoothLeDevice objects for a caller's callback, dropping
     * results that do not match deviceTypeMask. A batch is forwarded only if at least one device
     * is left.
     */
    private class ScanCallbackAdapter extends ScanCallback {
        private final com.valbelia.bluetooth.callback.ScanCallback callback;

        ScanCallbackAdapter(com.valbelia.bluetooth.callback.ScanCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothLeDevice device = BluetoothLeDeviceUtils.convBluetoothLeDeviceFrom(result, BtHelper.this.deviceTypeMask);
            if (device != null) {
                this.callback.onScanResult(callbackType, device);
            }

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            List<BluetoothLeDevice> devices = new ArrayList();
            Iterator iterator = results.iterator();

            while(iterator.hasNext()) {
                ScanResult result = (ScanResult)iterator.next();
                BluetoothLeDevice device = BluetoothLeDeviceUtils.convBluetoothLeDeviceFrom(result, BtHelper.this.deviceTypeMask);
                if (device != null) {
                    devices.add(device);
                }
            }

            if (!devices.isEmpty()) {
                this.callback.onBatchScanResults(devices);
            }

        }

        @Override
        public void onScanFailed(int errorCode) {
            this.callback.onScanFailed(errorCode);
        }
    }

    /**
     * Forwards BleConnection events to the synchronized handlers above, which check them against
     * the current connection.
     */
    private BleConnection.BleConnectionListener connectionListener = new BleConnection.BleConnectionListener() {
        @Override
        public void onConnectError(BleConnection connection, int gattError) {
            BtHelper.this.handleConnectError(connection, gattError);
        }

        @Override
        public void onBondStateChanged(BleConnection connection, int bondDstState) {
            BtHelper.this.onBondStateChanged(connection, bondDstState);
        }

        @Override
        public void onConnected(BleConnection connection, int dstMtu) {
            BtHelper.this.onConnected(connection, dstMtu);
        }

        @Override
        public void onDisconnected(BleConnection connection, int status) {
            BtHelper.this.onDisconnected(connection, status);
        }

        @Override
        public void onClosed(BleConnection connection, int closeStatus, int uiState) {
            BtHelper.this.onConnectionClosed(connection, closeStatus, uiState);
        }

        @Override
        public void onData(BleConnection connection, byte[] data) {
            BtHelper.this.onRawData(connection, data);
        }

        @Override
        public void onPacket(BleConnection connection, BlePacket pkt) {
            BtHelper.this.dispatchPacket(connection, pkt);
        }
    };

    /**
     * Default callback for requests sent without their own. Non-FunDo requests report send success
     * or failure to sendResultListener while notifyEnabled is on. FunDo responses go to
     * dispatchPacket, and FunDo timeouts deliver partial responses only when bit 32 of
     * deviceTypeMask is set.
     */
    private BleRequest.BleRequestCallback requestCallback = new BleRequest.BleRequestCallback() {
        @Override
        public void onSent(BleConnection connection, BleRequest request, boolean timeout) {
            synchronized(BtHelper.this) {
                // Reports true whatever the third argument says.
                if (!(request.getPacket() instanceof FunDoPkt)) {
                    if (BtHelper.this.notifyEnabled) {
                        BtHelper.this.sendResultListener.onSendResult(true);
                    }
                }

            }
        }

        @Override
        public void onDone(BleConnection connection, BleRequest request, List<BlePacket> pkts) {
            synchronized(BtHelper.this) {
                for (BlePacket pkt : pkts) {
                    if (pkt instanceof FunDoPkt) {
                        BtHelper.this.dispatchPacket(connection, pkt);
                    }
                }
            }
        }

        @Override
        public void onFailure(BleConnection connection, BleRequest request, Throwable th) {
            if (request.getPacket() instanceof FunDoPkt) {
                long mask = BtHelper.this.deviceTypeMask & 4294967296L;
                if (mask != 0L) {
                    if (th instanceof TimeoutException) {
                        // deliver the packets received so far; the last one with bit 0x40 of byte 1 cleared
                        List<BlePacket> pkts = request.getReceivedPackets();
                        synchronized(BtHelper.this) {
                            FunDoPkt parentPkt = null;
                            for (BlePacket pkt : pkts) {
                                if (pkt instanceof FunDoPkt) {
                                    if (parentPkt != null) {
                                        BtHelper.this.dispatchPacket(connection, parentPkt);
                                    }

                                    parentPkt = (FunDoPkt)pkt;
                                }
                            }

                            if (parentPkt != null) {
                                byte[] rawData = parentPkt.toBytes();
                                // The bit is changed in the bytes from toBytes(), and the packet
                                // is parsed again from them, so listeners see the changed copy.
                                rawData[1] &= ~0x40;
                                BtHelper.this.dispatchPacket(connection, FunDoPkt.PktFactory.parse(rawData));
                            }
                        }
                    }
                }
            } else {
                // Non-FunDo failures report false while notifyEnabled is on. FunDo failures
                // without the mask bit, or not caused by a timeout, are not reported.
                synchronized(BtHelper.this) {
                    if (BtHelper.this.notifyEnabled) {
                        BtHelper.this.sendResultListener.onSendResult(false);
                    }
                }
            }

        }
    };


    /**
     * Runs 250 ms after a start request. It checks scanning again, since a stop may have come in
     * between, and starts only when no scanner is active. If the start throws, the error is logged
     * and the scanner field stays set until a stop task clears it.
     */
    private Runnable startScanTask = new Runnable() {
        @Override
        public void run() {
            synchronized(BtHelper.this.scanCallback) {
                if (!BtHelper.this.scanning) {
                } else {
                    if (BtHelper.this.scanner == null) {
                        BtHelper.this.scanner = BluetoothLeScannerCompat.getScanner();
                        Log.d("BtHelper", "startScan");

                        try {
                            BtHelper.this.scanner.startScan(BluetoothLeDeviceUtils.scanFilters(BtHelper.this.deviceTypeMask), SCAN_SETTINGS, BtHelper.this.scanCallback);
                        } catch (Throwable e) {
                            Log.w("BtHelper", "BluetoothLeScannerCompat.startScan error: " + e.getMessage(), e);
                        }
                    }

                }
            }
        }
    };
    /**
     * Skips the stop if scanning was turned back on during the delay. Otherwise it stops the
     * active scanner and clears the field, so the next start can run.
     */
    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            synchronized(BtHelper.this.scanCallback) {
                if (BtHelper.this.scanning) {
                } else {
                    if (BtHelper.this.scanner != null) {
                        Log.d("BtHelper", "stopScan");

                        try {
                            BtHelper.this.scanner.stopScan(BtHelper.this.scanCallback);
                        } catch (Throwable e) {
                            Log.w("BtHelper", "BluetoothLeScannerCompat.startScan error: " + e.getMessage(), e);
                        }

                        BtHelper.this.scanner = null;
                    }

                }
            }
        }
    };

}

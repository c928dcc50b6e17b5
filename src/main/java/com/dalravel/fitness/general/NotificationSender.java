/*
 * Forwards a phone notification to a paired wearable through one of three vendor SDKs, chosen by
 * the sdk name string, and then winds the background work down. One shared instance holds the
 * context, sdk name and device id that init stores, and sendToDevice dispatches on that name. When
 * the link is down, reconnectAndSendToDevice registers a connection callback whose success path
 * calls sendToDevice again with the same values, while its failure paths call cleanUp. cleanUp
 * unregisters the current listener, finishes any pending broadcast result, and starts a one-second
 * countdown that stops BackgroundHelperService; a later sendToDevice cancels that countdown and
 * replaces it.
 */
package com.dalravel.fitness.general;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.bestmafen.smablelib.component.SimpleSmaCallback;
import com.bestmafen.smablelib.component.SmaManager;
import com.vallelia.ble.BLEManager;
import com.vallelia.ble.bluetooth.device.BLEDevice;
import com.vallelia.ble.callback.ConnectCallBack;
import com.vallelia.ble.protocol.model.IncomingCallInfo;
import com.vallelia.ble.protocol.model.NewMessageInfo;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.command.BLEBluetoothManager;
import com.mediatek.ctrl.notification.NotificationController;
import com.mediatek.ctrl.notification.NotificationData;
import com.dalravel.fitness.helpers.StatusHelper;
import com.dalravel.fitness.synergy.nordic.SynergyNordicAdapter;
import com.dalravel.fitness.synergy.nordic.callbacks.SynergyNordicCallback;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import trikita.log.Log;

public class NotificationSender {
    private static NotificationSender instance = null;

    private boolean _isInitialized = false;
    private Context _context = null;
    private String _sdkName = null;
    private String _deviceId = null;
    /**
     * Set by a broadcast receiver through setPendingResult and finished in cleanUp, so the
     * broadcast is kept open while the send and any reconnect run.
     */
    private BroadcastReceiver.PendingResult _pendingResult = null;
    private SynergyNordicCallback _synergyNordicCallback = null;
    private ConnectCallBack.ICallBack _idooConnectCallback = null;
    /**
     * Used here only to ask isMTKDevice, which picks between the NotificationController path and
     * the a2d command path for SynergyNordic.
     */
    private final SynergyNordicAdapter synergyNordicAdapter = new SynergyNordicAdapter();
    private SimpleSmaCallback _smawatchNordicConnectCallback = null;
    private boolean _isSmawatchNordicConnected = false;
    /**
     * Counts Idoo connection breaks during one reconnect attempt; reconnectAndSendToDevice resets
     * it to 0 and checkForRetryTimeout reads and raises it.
     */
    private int _retryCount = 0;
    /**
     * Number of one-second ticks before the service is stopped. It defaults to 10; Idoo sends set
     * it to 30 for calls and back to 10 for messages before cleanUp reads it.
     */
    private int _cleanUpTimeout = 10;
    /**
     * True from cleanUp until the next sendToDevice. It tells sendToDevice that a countdown may be
     * running and must be replaced.
     */
    private boolean _isCleanupStarted = false;
    /**
     * Tick counter for the countdown. sendToDevice swaps in a new object at 0 rather than
     * resetting this one.
     */
    private AtomicInteger _currentSecond = new AtomicInteger(0);
    /**
     * Source of message ids for generic MTK notifications; incrementAndGet makes the first id 1.
     */
    private final AtomicInteger msgId = new AtomicInteger(0);
    /**
     * Each Timer and HandlerThread pair serves one countdown. sendToDevice builds new ones because
     * a cancelled Timer accepts no new tasks and a Thread can be started only once.
     */
    private Timer _cleanupTimer = new Timer();
    private HandlerThread _cleanupHandlerThread = new HandlerThread("CleanupHandlerThread");

    private NotificationSender() {}

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized NotificationSender getInstance() {
        if (instance == null)
            instance = new NotificationSender();

        return instance;
    }

    private BroadcastReceiver.PendingResult getPendingResult() {
        return _pendingResult;
    }

    public void setPendingResult(BroadcastReceiver.PendingResult pendingResult) {
        _pendingResult = pendingResult;
    }

    /**
     * The context, sdk name and device id are overwritten on every call, including repeat calls;
     * _isInitialized only changes which log line appears.
     */
    public synchronized void init(Context context, String sdkName, String deviceId) {
        _context = context;
        _sdkName = sdkName;
        _deviceId = deviceId;

        Log.d("Initialized for "+sdkName+" and device with ID "+deviceId);

        if (_isInitialized) {
            Log.d("NotificationSender instance already initialized");
            return;
        }

        _isInitialized = true;
    }

    public synchronized void setIsSmawatchNordicConnected(boolean isSmawatchNordicConnected) {
        _isSmawatchNordicConnected = isSmawatchNordicConnected;
    }

    /**
     * Not synchronized itself, but its callers in sendToDevice already hold the instance lock.
     */
    public void setCleanUpTimeout(int timeout) { _cleanUpTimeout = timeout; }

    /**
     * init must have run first, because a switch on a null _sdkName throws NullPointerException.
     * An sdk name that matches no case unregisters nothing but still starts the countdown.
     */
    public synchronized void cleanUp(Context context) {
        Log.d("cleanUp " + _sdkName);

        // Set before the timer starts so that a send arriving at any point afterwards replaces
        // this countdown.
        _isCleanupStarted = true;

        // Unregister listener
        switch(_sdkName) {
            case "SynergyNordic":
                if(_synergyNordicCallback == null) {
                    Log.d("No listener to unregister");
                }
                else {
                    Log.d("Unregistering SynergyNordic listener");
                    KCTBluetoothManager.getInstance().unregisterListener(_synergyNordicCallback);
                }
                break;
            case "Idoo":
                if(_idooConnectCallback == null) {
                    Log.d("No listener to unregister");
                }
                else {
                    Log.d("Unregistering IDOO listener");
                    BLEManager.unregisterConnectCallBack(_idooConnectCallback);
                }
                break;
            case "SmawatchNordic":
                if(_smawatchNordicConnectCallback == null) {
                    Log.d("No listener to unregister");
                }
                else {
                    Log.d("Unregistering SmawatchNordic listener");
                    SmaManager.getInstance().removeSmaCallback(_smawatchNordicConnectCallback);
                }
                break;
        }

        // Finish pending result
        if(_pendingResult != null ) {
            _pendingResult.finish();
        }

        // Stop the BackgroundHelperService after the timeout
        Log.d("Stopping BackgroundHelperService in " + _cleanUpTimeout + " seconds");

        // The thread starts only on its first use; getLooper then waits until the thread's looper
        // exists, so the Handler is never built on a null looper.
        if(!_cleanupHandlerThread.isAlive()) {
            _cleanupHandlerThread.start();
        }

        // Each timer tick is posted to this handler, so the counting and the service stop run one
        // at a time on the cleanup thread rather than on the timer thread.
        final Handler handler = new Handler(_cleanupHandlerThread.getLooper());
        // A tick still queued after sendToDevice has replaced them stops only its own timer and
        // thread.
        final Timer cleanupTimer = _cleanupTimer;
        final HandlerThread cleanupHandlerThread = _cleanupHandlerThread;
        // With delay 0 and period 1000 the first tick fires at once. For a timeout of 10, the
        // ticks at 0 s to 9 s raise the count to 1 through 10, so the stop happens about 9 seconds
        // after cleanUp.
        _cleanupTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    // The count is raised before the comparison, so the first tick already counts
                    // as 1.
                    _currentSecond.getAndIncrement();
                    Log.w(_currentSecond + " >= " + _cleanUpTimeout + "? " + (_currentSecond.get() >= _cleanUpTimeout ? "true" : "false"));
                    if(_currentSecond.get() >= _cleanUpTimeout) {
                        // Stop BackgroundHelperService
                        if (Utils.isServiceRunning(context, BackgroundHelperService.class)) {
                            Intent intentStopBackgroundHelperService = new Intent(context, BackgroundHelperService.class);
                            intentStopBackgroundHelperService.putExtra("sdkName", _sdkName);
                            intentStopBackgroundHelperService.setAction("com.dalravel.fitness.ON_STOP_BACKGROUND_HELPER_SERVICE");
                            Log.d("Stopping BackgroundHelperService now");
                            context.startService(intentStopBackgroundHelperService);
                        }

                        cleanupTimer.cancel();
                        cleanupTimer.purge();
                        cleanupHandlerThread.quitSafely();
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Reads the four notification values, cancels any pending countdown, and then sends through
     * the SDK named by _sdkName. Reconnect branches return early and leave cleanUp to their
     * callbacks; every other path, including an unmatched sdk name, ends in cleanUp.
     */
    public synchronized void sendToDevice(Notification notification) {
        int type = notification.getType();
        String text = notification.getText();
        String title = notification.getTitle();
        String phoneNumber = notification.getPhoneNumber();

        // The old thread is quit and a new one is created here, but the new thread is started only
        // when cleanUp next runs.
        if (_isCleanupStarted) {
            // Reset the timer if its already running
            _currentSecond = new AtomicInteger(0);
            _cleanupTimer.cancel();
            _cleanupTimer.purge();
            _cleanupHandlerThread.quitSafely();

            // Init a new timer
            _cleanupTimer = new Timer();
            _cleanupHandlerThread = new HandlerThread("CleanupHandlerThread");

            _isCleanupStarted = false;
        }

        Log.d("sendToDevice: type: " + type + "  text: " + text + " title: " + title + " phoneNumber: " + phoneNumber);

        switch (_sdkName) {
            case "SmawatchNordic":
                Log.d("_isSmawatchNordicConnected: " + _isSmawatchNordicConnected);
                // While the flag is false the send is deferred to the reconnect path, whose login
                // callback sets the flag through setIsSmawatchNordicConnected.
                if (!_isSmawatchNordicConnected) {
                    reconnectAndSendToDevice(type, text, title, phoneNumber);
                    return;
                }

                // Type 1 with a phone number is sent with the number alone
                if(type == 1 && phoneNumber != null) {
                    Log.d("Sending call notification to SmawatchNordic device for phoneNumber: " + phoneNumber);
                    // The byte values are passed as given; the title slot is an empty string, and
                    // the phone number takes the text slot.
                    SmaManager.getInstance().write((byte)0x04, (byte)0x52, "", phoneNumber);
                }
                else {
                    // We don't differentiate between the other types, so we just send the title and text
                    SmaManager.getInstance().write((byte)0x04, (byte)0x52, title, text);
                }

                break;
            case "Idoo":
                if (!BLEManager.isConnected()) {
                    reconnectAndSendToDevice(type, text, title, phoneNumber);
                    return;
                }

                // Show a notification when it's a call
                if(type == NotificationCall.NOTIFICATION_CALL.ordinal()) {
                    IncomingCallInfo incomingCallInfo = new IncomingCallInfo();
                    incomingCallInfo.name = title;
                    incomingCallInfo.phoneNumber = phoneNumber;
                    BLEManager.setIncomingCallInfo(incomingCallInfo);

                    // Set before the final cleanUp reads it, so a call keeps the service alive for
                    // 30 ticks instead of 10.
                    setCleanUpTimeout(30);
                }
                else {
                    setCleanUpTimeout(10);
                    NewMessageInfo newMessageInfo = new NewMessageInfo();
                    newMessageInfo.name = title;
                    newMessageInfo.content = text;
                    newMessageInfo.number = phoneNumber;
                    // The raw type is passed to the device unchanged.
                    newMessageInfo.type = type;
                    BLEManager.setNewMessageDetailInfo(newMessageInfo);
                }
                break;
            case "SynergyNordic":
                // Any connect state other than 2 or 3 is treated as disconnected and goes through
                // a reconnect first.
                if(KCTBluetoothManager.getInstance().getConnectState() != 3 &&
                    KCTBluetoothManager.getInstance().getConnectState() != 2) {
                    reconnectAndSendToDevice(type, text, title, phoneNumber);
                    return;
                }

                // isMTKDevice selects NotificationController for SMS, call and generic types;
                // other devices receive a single a2d command built from the type and text only.
                if(synergyNordicAdapter.isMTKDevice()) {
                    // Special handling of certain types
                    switch (type) {
                        // Here type 1 goes out as an SMS with the text and number, and type 0 goes
                        // out as a call with the number, title and text.
                        case 1:
                            NotificationController.getInstance(_context).sendSmsMessage(text, phoneNumber);
                            break;
                        case 0:
                            NotificationController.getInstance(_context).sendCallMessage(phoneNumber, title, text, 0);
                            break;
                        default:
                            // Special types are not supported, use notification list to differentiate between notifications
                            NotificationData data = new NotificationData();
                            data.setTextList(new String[]{title, text});
                            data.setPackageName("com.dalravel.fitness");
                            data.setAppID("com.dalravel.fitness");
                            data.setTickerText(text);
                            data.setGroupKey("synergy-nordic-notifications");
                            data.setWhen(System.currentTimeMillis());
                            // Each generic notification gets a fresh id, for example 1, 2, 3
                            // across successive sends.
                            data.setMsgId(msgId.incrementAndGet());
                            data.setActionsList(null);
                            NotificationController.getInstance(_context).sendNotfications(data);
                            break;
                    }
                } else {
                    // Other devices only get the type and the text
                    KCTBluetoothManager.getInstance().sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_sendNotificationData_pack(type, text));
                }

                break;
        }

        // Starts the countdown after every direct send; for SynergyNordic this also unregisters
        // the reconnect listener that led back here.
        cleanUp(_context);
    }

    /**
     * Requires _deviceId; without it the method goes straight to cleanUp. Idoo reconnects through
     * BLEManager, SmawatchNordic binds through SmaManager after discovery, and any other name
     * falls through to the SynergyNordic listener path.
     */
    private void reconnectAndSendToDevice(int type, String text, String title, String phoneNumber) {
        if(_deviceId == null) {
            Log.d("Couldn't reconnect, no id found");
            cleanUp(_context);
            return;
        }

        Log.d("Reconnecting to " + _sdkName + " device with ID " + _deviceId);

        if(Objects.equals(_sdkName, "Idoo")) {
            _retryCount = 0;
            // A break counts toward the retry limit, a failure cleans up at once, and a success
            // unregisters this callback and sends again.
            _idooConnectCallback = new ConnectCallBack.ICallBack() {
                @Override
                public void onRetry(int i) {}
                @Override
                public void onConnectStart() {}
                @Override
                public void onConnectBreak() {
                    Log.d("Connection to " + _sdkName + " device with ID " + _deviceId + " broke");
                    checkForRetryTimeout();
                }
                @Override
                public void onConnectSuccess() {
                    Log.d("Reconnected to " + _sdkName + " device with ID " + _deviceId);
                    BLEManager.unregisterConnectCallBack(this);
                    // Re-entering sendToDevice checks BLEManager.isConnected again, so a link that
                    // has dropped once more starts another reconnect.
                    sendToDevice(new Notification(type, text, title, phoneNumber));
                }
                @Override
                public void onConnectFailed() {
                    Log.d("Connection to " + _sdkName + " device with ID " + _deviceId + " failed");
                    cleanUp(_context);
                }
                @Override
                public void onInDfuMode(BLEDevice bleDevice) {}
                @Override
                public void onDeviceInNotBindStatus() {}
                @Override
                public void onConnecting() {}
                @Override
                public void onInitCompleted() {}
            };

            BLEManager.unregisterConnectCallBack(_idooConnectCallback);
            BLEManager.registerConnectCallBack(_idooConnectCallback);

            // _deviceId is not passed here; in this branch it only gates entry and appears in the
            // log.
            BLEManager.autoConnect();
            return;
        }

        // Try to connect and afterwards send the message
        BluetoothAdapter bluetoothAdapter = Utils.getBluetoothAdapter(_context);
        // getRemoteDevice expects _deviceId to be a valid Bluetooth hardware address and throws
        // IllegalArgumentException otherwise.
        BluetoothDevice device = bluetoothAdapter == null ? null : bluetoothAdapter.getRemoteDevice(_deviceId);

        if(device == null) {
            Log.d("Couldn't reconnect, BLE device not found");
            cleanUp(_context);
            return;
        }

        if(Objects.equals(_sdkName, "SmawatchNordic")) {
            // A connected device is handed to SmaManager to connect. A successful login removes
            // this callback and resends, while a failed login marks the link disconnected and
            // cleans up.
            _smawatchNordicConnectCallback = new SimpleSmaCallback() {
              @Override
              public void onDeviceConnected(BluetoothDevice bluetoothDevice) {
                Log.d("onBLEConnected", "ON BLE CONNECTED.");
                setIsSmawatchNordicConnected(true);
                StatusHelper.getInstance().setBleStatus(StatusHelper.BLE_CONNECTED);
                SmaManager.getInstance().mEaseConnector.setDevice(bluetoothDevice);
                SmaManager.getInstance().connect(false);
              }
              @Override
              public void onLogin(boolean loginOk) {
                Log.d("onLogin ok: " + Boolean.toString(loginOk));
                if(loginOk) {
                  StatusHelper.getInstance().setBleStatus(StatusHelper.BLE_CONNECTED);
                  SmaManager.getInstance().connect(false);
                  // The callback removes itself before resending, so a later login does not send
                  // the same notification again.
                  SmaManager.getInstance().removeSmaCallback(this);

                  // Send the notification
                  sendToDevice(new Notification(type, text, title, phoneNumber));
                } else {
                  StatusHelper.getInstance().setBleStatus(StatusHelper.BLE_DISCONNECTED);
                  Log.d("Couldn't reconnect, BLE device not found");
                  cleanUp(_context);
                }
              }
            };

            SmaManager.getInstance().addSmaCallback(_smawatchNordicConnectCallback);

            // Discovery runs until the delayed task cancels it, just before the device is bound.
            BluetoothAdapter.getDefaultAdapter().startDiscovery();

            Utils.setTimeout(() -> {
                Log.d("Connecting to device: " + device.toString());
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                SmaManager.getInstance().bindWithDevice(device);
                SmaManager.getInstance().mEaseConnector.mAddress = device.getAddress();
            }, 2000);

            return;
        }

        // The previous listener is removed before a new one is built, so only one callback can
        // resend this notification.
        KCTBluetoothManager.getInstance().unregisterListener(_synergyNordicCallback);

        // Connect & send
        _synergyNordicCallback = new SynergyNordicCallback(new SynergyNordicAdapter()) {
            @Override
            public void onConnectState(int error, int state) {
                // Avoid cleanUp in case connection broke, reconnect is happening
                Log.d("Reconnecting, status: " + state);
            }

            @Override
            public void onConnectDevice(BluetoothDevice connectedBluetoothDevice) {
                // The parent handling runs first, and then handleSuccess performs the resend.
                super.onConnectDevice(connectedBluetoothDevice);

                handleSuccess();
            }

            @Override
            public void handleSuccess() {
                Log.d("Reconnected to " + _sdkName + " device with ID " + _deviceId);

                super.handleSuccess();

                // This listener stays registered through the resend; the cleanUp at the end of
                // sendToDevice unregisters it.
                sendToDevice(new Notification(type, text, title, phoneNumber));
            }

            @Override
            public void handleError() {
                // cleanUp runs before the parent handler, so the countdown starts even if
                // super.handleError throws.
                cleanUp(_context);

                super.handleError();
            }
        };
        KCTBluetoothManager.getInstance().registerListener(_synergyNordicCallback);
        KCTBluetoothManager.getInstance().connect(device, device.getType());
    }

    /**
     * Allows two connection breaks. On the third break (count 2) the attempt is given up and
     * cleanUp runs. Each Idoo reconnect attempt starts the count at 0.
     */
    private void checkForRetryTimeout() {
        Log.d("Retry: " + _retryCount);

        if(_retryCount >= 2) {
            Log.d("Retry count reached");
            cleanUp(_context);
        } else {
            _retryCount += 1;
        }
    }

    /**
     * Only the ordinal of its single constant is used, as the type code 0 for Idoo calls.
     */
    enum NotificationCall {
        NOTIFICATION_CALL;
    }
}

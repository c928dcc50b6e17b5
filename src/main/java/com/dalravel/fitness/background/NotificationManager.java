/*
 * Process-wide singleton that turns phone events into notifications for a connected device. Each
 * send method checks a per-category switch in NotificationConfiguration and the current SDK name,
 * picks an integer type code for that SDK, and hands a Notification to sendToDevice. sendToDevice
 * packs the notification, the SDK name and the device id into an intent for
 * BackgroundHelperService. The SDK name and device id are first read from the
 * "NotificationManager" shared preferences in init, then replaced whenever one of two app-private
 * broadcasts brings a new value. init has to run before any send call, since sendToDevice builds
 * its intent and starts the service from the stored context.
 */
package com.dalravel.fitness.background;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.dalravel.fitness.Manifest;
import com.dalravel.fitness.general.BackgroundHelperService;
import com.dalravel.fitness.general.Notification;
import com.dalravel.fitness.general.NotificationSender;
import com.dalravel.fitness.general.SerializableNotification;

import trikita.log.Log;

public class NotificationManager {

    private static final String SHARED_PREFERENCES_FILE = "NotificationManager";
    private static final String SHARED_PREFERENCES_KEY_SDK_NAME = "sdkName";
    private static final String SHARED_PREFERENCES_KEY_DEVICE_ID = "deviceId";

    /**
     * Lazily created single instance shared by the listener service and the phone receiver. It
     * holds a Context, hence the lint suppression; both callers in this package pass the
     * application context.
     */
    @SuppressLint("StaticFieldLeak") private static NotificationManager instance;

    private String deviceId;
    /**
     * Starts as "Idoo", but init overwrites it with the stored value, or null when nothing was
     * stored. A null name makes every send method return without sending.
     */
    private String _sdkName = "Idoo";
    /**
     * Context used to build and start the service intent. It is replaced by every init call and by
     * every broadcast either receiver gets.
     */
    private Context context;
    /**
     * Set at the end of the first init, so the two receivers are registered only once per process.
     */
    private boolean isInitialized = false;

    private NotificationManager() {
    }

    /**
     * Class-level lock, so two threads racing on the first call cannot create two instances.
     */
    public static synchronized NotificationManager getInstance() {
        if (instance == null) {
            instance = new NotificationManager();
        }

        return instance;
    }

    public synchronized void init(Context newContext) {
        // Stored before the initialized check, so the latest caller's context is kept even on
        // repeat calls that return early.
        context = newContext;

        if (isInitialized) {
            Log.d("NotificationManager instance already initialized");
            return;
        }

        SharedPreferences prefs =
                newContext.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        // With no stored values both fields become null, which silences every send method until a
        // broadcast supplies a name.
        _sdkName = prefs.getString(SHARED_PREFERENCES_KEY_SDK_NAME, null);
        deviceId = prefs.getString(SHARED_PREFERENCES_KEY_DEVICE_ID, null);

        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalravel.fitness.ON_SDK_NAME_CHANGED");

            // Takes a new SDK name from another component. If the "sdkName" extra is missing the
            // name becomes null, and sending stops.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    _sdkName = intent.getStringExtra("sdkName");
                    NotificationManager.this.context = context;
                    Log.d("New sdkName: " + _sdkName);
                }
            };

            registerAppReceiver(context, receiver, filter);
        }

        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalravel.fitness.ON_DEVICE_CONNECTED");

            // Records the id of a device connected in another process, for later payloads. It also
            // sets the Smawatch Nordic connected flag in NotificationSender on every such
            // broadcast, whatever the current SDK name.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    deviceId = intent.getStringExtra("id");
                    NotificationManager.this.context = context;
                    NotificationSender.getInstance().setIsSmawatchNordicConnected(true);
                    Log.d("Device connected in other process with id: " + deviceId);
                }
            };

            registerAppReceiver(context, receiver, filter);
        }

        // Set only after both receivers are registered.
        isInitialized = true;
    }

    /**
     * From Android 13 the receiver is registered as not exported, so only broadcasts from this app
     * reach it. Older versions have no such flag, so only senders holding the app's signature
     * permission C2D_MESSAGE can deliver there.
     */
    private static void registerAppReceiver(Context context,
                                            BroadcastReceiver receiver,
                                            IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, Manifest.permission.C2D_MESSAGE, null);
        }
    }

    /**
     * Sends the SDK name and device id twice: as plain intent extras and inside the
     * SerializableNotification, which goes in a Bundle stored under the "Bundle" extra. The type,
     * text, title and phone number are copied from the given Notification.
     */
    public synchronized void sendToDevice(Notification notification) {
        Log.d("sendToDevice sdkName: " + _sdkName);
        Log.d("sendToDevice deviceId: " + deviceId);

        Intent intent = new Intent(context, BackgroundHelperService.class);
        intent.putExtra("sdkName", _sdkName);
        intent.putExtra("deviceId", deviceId);

        SerializableNotification serializableNotification = new SerializableNotification();
        Bundle bundle = new Bundle();

        serializableNotification.setDeviceId(deviceId);
        serializableNotification.setType(notification.getType());
        serializableNotification.setText(notification.getText());
        serializableNotification.setTitle(notification.getTitle());
        serializableNotification.setPhoneNumber(notification.getPhoneNumber());
        serializableNotification.setSdkName(_sdkName);

        bundle.putSerializable("SerializableNotification", serializableNotification);

        intent.putExtra("Bundle", bundle);

        // From Android 8 the service has to be started with startForegroundService, and the
        // started service must then call startForeground within the system's time limit. Earlier
        // versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Idoo and SynergyNordic send code 0, and SmawatchNordic sends code 1. Any other non-null name
     * sends nothing, since the switch has no default branch.
     */
    public synchronized void sendCallNotification(String text,
                                                  String title,
                                                  String phoneNumber) {
        // Checks that the category is enabled and that a name is set. The null check must come
        // before the switch, because switching on a null String throws a NullPointerException.
        if (!NotificationConfiguration.getInstance().isCall() || _sdkName == null) {
            return;
        }

        switch (_sdkName) {
            case "Idoo":
                sendToDevice(new Notification(0,
                                              text,
                                              title,
                                              phoneNumber));
                break;

            case "SynergyNordic":
                sendToDevice(new Notification(0,
                                              text,
                                              title,
                                              phoneNumber));
                break;

            case "SmawatchNordic":
                sendToDevice(new Notification(1,
                                              text,
                                              title,
                                              phoneNumber));
                break;
        }
    }

    /**
     * The codes mirror the call mapping: Idoo and SynergyNordic send 1, and SmawatchNordic sends
     * 0.
     */
    public synchronized void sendSmsNotification(String text,
                                                 String title,
                                                 String phoneNumber) {
        if (!NotificationConfiguration.getInstance().isSms() || _sdkName == null) {
            return;
        }

        switch (_sdkName) {
            case "Idoo":
                sendToDevice(new Notification(1,
                                              text,
                                              title,
                                              phoneNumber));
                break;

            case "SynergyNordic":
                sendToDevice(new Notification(1,
                                              text,
                                              title,
                                              phoneNumber));
                break;

            case "SmawatchNordic":
                sendToDevice(new Notification(0,
                                              text,
                                              title,
                                              phoneNumber));
                break;
        }
    }

    /**
     * Idoo sends 4, SynergyNordic 2 and SmawatchNordic 0; unknown names send nothing.
     */
    public synchronized void sendQqNotification(String text,
                                                String title,
                                                String phoneNumber) {
        if (!NotificationConfiguration.getInstance().isQq() || _sdkName == null) {
            return;
        }

        switch (_sdkName) {
            case "Idoo":
                sendToDevice(new Notification(4,
                                              text,
                                              title,
                                              phoneNumber));
                break;

            case "SynergyNordic":
                sendToDevice(new Notification(2,
                                              text,
                                              title,
                                              phoneNumber));
                break;

            case "SmawatchNordic":
                sendToDevice(new Notification(0,
                                              text,
                                              title,
                                              phoneNumber));
                break;
        }
    }

    /**
     * Has no switch, so code 3 goes out for any non-null SDK name, including names that the
     * switch-based methods ignore.
     */
    public synchronized void sendWechatNotification(String text,
                                                    String title,
                                                    String phoneNumber) {
        if (!NotificationConfiguration.getInstance().isWechat() || _sdkName == null) {
            return;
        }

        sendToDevice(new Notification(3,
                                      text,
                                      title,
                                      phoneNumber));
    }

    /**
     * Idoo sends 6, SynergyNordic 4 and SmawatchNordic 0. For example, with the name
     * "SynergyNordic" a Facebook event becomes Notification(4, text, title, phoneNumber).
     */
    public synchronized void sendFacebookNotification(String text,
                                                      String title,
                                                      String phoneNumber) {
        if (!NotificationConfiguration.getInstance().isFacebook() || _sdkName == null) {
            return;
        }

        switch (_sdkName) {
            case "Idoo":
                sendToDevice(new Notification(6,
                                              text,
                                              title,
                                              phoneNumber));
                break;

            case "SynergyNordic":
                sendToDevice(new Notification(4,
                                              text,
                                              title,
                                              phoneNumber));
                break;

            case "SmawatchNordic":
                sendToDevice(new Notification(0,
                                              text,
                                              title,
                                              phoneNumber));
                break;
        }
    }

    /**
     * Code 9 is sent for any non-null SDK name, with no per-SDK mapping.
     */
    public synchronized void sendMessengerNotification(String text,
                                                       String title,
                                                       String phoneNumber) {
        if (!NotificationConfiguration.getInstance().isMessenger() || _sdkName == null) {
            return;
        }

        sendToDevice(new Notification(9,
                                      text,
                                      title,
                                      phoneNumber));
    }

    /**
     * Idoo sends 7, SynergyNordic 6 and SmawatchNordic 0; unknown names send nothing.
     */
    public synchronized void sendTwitterNotification(String text,
                                                     String title,
                                                     String phoneNumber) {
        if (!NotificationConfiguration.getInstance().isTwitter() || _sdkName == null) {
            return;
        }

        switch (_sdkName) {
            case "Idoo":
                sendToDevice(new Notification(7,
                                              text,
                                              title,
                                              phoneNumber));
                break;

            case "SynergyNordic":
                sendToDevice(new Notification(6,
                                              text,
                                              title,
                                              phoneNumber));
                break;

            case "SmawatchNordic":
                sendToDevice(new Notification(0,
                                              text,
                                              title,
                                              phoneNumber));
                break;
        }
    }

    /**
     * Idoo sends 8, SynergyNordic 7 and SmawatchNordic 0. This is the only send method that logs
     * why it skipped.
     */
    public synchronized void sendWhatsappNotification(String text,
                                                      String title,
                                                      String phoneNumber) {
        if (!NotificationConfiguration.getInstance().isWhatsapp() || _sdkName == null) {
            // Logs which of the two conditions blocked the send: the disabled category switch or
            // the missing name.
            Log.d(NotificationConfiguration.getInstance().isWhatsapp()
                  ? "isWhatsapp: true"
                  : "isWhatsapp: false");
            Log.d("_sdkName: " + _sdkName);
            return;
        }

        switch (_sdkName) {
            case "Idoo":
                sendToDevice(new Notification(8,
                                              text,
                                              title,
                                              phoneNumber));
                break;

            case "SynergyNordic":
                sendToDevice(new Notification(7,
                                              text,
                                              title,
                                              phoneNumber));
                break;

            case "SmawatchNordic":
                sendToDevice(new Notification(0,
                                              text,
                                              title,
                                              phoneNumber));
                break;
        }
    }

    /**
     * Idoo sends 10, SynergyNordic 8 and SmawatchNordic 0; unknown names send nothing.
     */
    public synchronized void sendInstagramNotification(String text,
                                                       String title,
                                                       String phoneNumber) {
        if (!NotificationConfiguration.getInstance().isInstagram() || _sdkName == null) {
            return;
        }

        switch (_sdkName) {
            case "Idoo":
                sendToDevice(new Notification(10,
                                              text,
                                              title,
                                              phoneNumber));
                break;

            case "SynergyNordic":
                sendToDevice(new Notification(8,
                                              text,
                                              title,
                                              phoneNumber));
                break;

            case "SmawatchNordic":
                sendToDevice(new Notification(0,
                                              text,
                                              title,
                                              phoneNumber));
                break;
        }
    }

    /**
     * Idoo sends 11, SynergyNordic 9 and SmawatchNordic 0; unknown names send nothing.
     */
    public synchronized void sendLinkedinNotification(String text,
                                                      String title,
                                                      String phoneNumber) {
        if (!NotificationConfiguration.getInstance().isLinkedin() || _sdkName == null) {
            return;
        }

        switch (_sdkName) {
            case "Idoo":
                sendToDevice(new Notification(11,
                                              text,
                                              title,
                                              phoneNumber));
                break;

            case "SynergyNordic":
                sendToDevice(new Notification(9,
                                              text,
                                              title,
                                              phoneNumber));
                break;

            case "SmawatchNordic":
                sendToDevice(new Notification(0,
                                              text,
                                              title,
                                              phoneNumber));
                break;
        }
    }

    /**
     * Idoo sends 13, SynergyNordic 10 and SmawatchNordic 0; unknown names send nothing.
     */
    public synchronized void sendSkypeNotification(String text,
                                                   String title,
                                                   String phoneNumber) {
        if (!NotificationConfiguration.getInstance().isSkype() || _sdkName == null) {
            return;
        }

        switch (_sdkName) {
            case "Idoo":
                sendToDevice(new Notification(13,
                                              text,
                                              title,
                                              phoneNumber));
                break;

            case "SynergyNordic":
                sendToDevice(new Notification(10,
                                              text,
                                              title,
                                              phoneNumber));
                break;

            case "SmawatchNordic":
                sendToDevice(new Notification(0,
                                              text,
                                              title,
                                              phoneNumber));
                break;
        }
    }

    /**
     * Idoo sends 12, SynergyNordic 10 and SmawatchNordic 0; unknown names send nothing.
     */
    public synchronized void sendCalendarNotification(String text,
                                                      String title,
                                                      String phoneNumber) {
        if (!NotificationConfiguration.getInstance().isCalendar() || _sdkName == null) {
            return;
        }

        switch (_sdkName) {
            case "Idoo":
                sendToDevice(new Notification(12,
                                              text,
                                              title,
                                              phoneNumber));
                break;

            case "SynergyNordic":
                sendToDevice(new Notification(10,
                                              text,
                                              title,
                                              phoneNumber));
                break;

            case "SmawatchNordic":
                sendToDevice(new Notification(0,
                                              text,
                                              title,
                                              phoneNumber));
                break;
        }
    }

    /**
     * Code 10 is sent for any non-null SDK name, with no per-SDK mapping.
     */
    public synchronized void sendOtherNotification(String text,
                                                   String title,
                                                   String phoneNumber) {
        if (!NotificationConfiguration.getInstance().isOther() || _sdkName == null) {
            return;
        }

        sendToDevice(new Notification(10,
                                      text,
                                      title,
                                      phoneNumber));
    }
}

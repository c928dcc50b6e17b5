/*
 * Foreground service that forwards one phone notification to a watch through NotificationSender.
 * onCreate posts the ongoing foreground notification. Each onStartCommand reads sdkName and
 * deviceId from the intent and either stops the service, on the stop action, or reads the
 * serialized notification and calls handleServiceStart. handleServiceStart polls once a second
 * until both ids are set, initializes the matching watch SDK at most once per SdkConfiguration
 * flag, then sends the notification. These fields are shared by every start and are overwritten by
 * each new intent.
 */
package com.dalravel.fitness.general;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.bestmafen.smablelib.component.SmaManager;
import com.vallelia.ble.BLEManager;
import com.vallelia.ble.callback.PhoneMsgNoticeCallBack;
import com.valbelia.bluetooth.KCTBluetoothManager;
import com.dalravel.fitness.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import trikita.log.Log;

public class BackgroundHelperService extends Service {

    private final String CHANNEL_ID = "BackgroundHelperService";
    /**
     * Set only after startForeground; handleServiceStop checks it so stopSelf is never called
     * before onCreate has finished.
     */
    private boolean _isServiceCreated = false;
    private String _sdkName;
    private String _deviceId;
    private SerializableNotification _serializableNotification;
    private PhoneMsgNoticeCallBack.ICallBack _phoneMsgNoticeCallback;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("onCreate");

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Below O there are no channels, and NotificationCompat ignores the channel id there, so
        // the empty string is harmless.
        String channelId = "";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(notificationManager);
        }

        android.app.Notification notification = new NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setSmallIcon(R.drawable.notification)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentTitle(getResources().getString(R.string.notification_channel))
                .setContentText(getResources().getString(R.string.processing))
                .build();

        // Must be called soon after start on O and later or the system kills the service.
        startForeground(GeneralConstants.BACKGROUND_HELPER_SERVICE_ID, notification);

        _isServiceCreated = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("onStartCommand", intent.toString());

        // These are read before the action check, so a stop intent's sdkName decides which SDK
        // callback handleServiceStop unregisters.
        _sdkName = intent.getStringExtra("sdkName");
        _deviceId = intent.getStringExtra("deviceId");

        if(intent.getAction() != null && intent.getAction().equals("com.dalravel.fitness.ON_STOP_BACKGROUND_HELPER_SERVICE")) {
            return handleServiceStop();
        }

        Bundle bundle = intent.getBundleExtra("Bundle");
        // The caller must put a Bundle under "Bundle" holding the notification under
        // "SerializableNotification".
        _serializableNotification = (SerializableNotification) bundle.getSerializable("SerializableNotification");

        handleServiceStart();

        // If the process is killed, the system restarts the service with this same intent, so the
        // notification is sent again.
        return START_REDELIVER_INTENT;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager) {
        String channelName = getString(R.string.notification_channel);
        // The channel is created at high importance and then lowered, so it is registered at
        // default importance. Android ignores a second creation for an existing id, so repeat
        // calls change nothing.
        NotificationChannel chan = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        chan.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(chan);
        return CHANNEL_ID;
    }

    @Override
    public void onDestroy() {
        Log.d("BackgroundHelperService onDestroy");

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("BackgroundHelperService onTaskRemoved");

        super.onTaskRemoved(rootIntent);
    }

    private void handleServiceStart() {
        // Each start gets its own timer and counter, so overlapping starts poll independently.
        Timer timer = new Timer();
        Handler handler = new Handler();
        // number of attempts while sdkName or deviceId are missing
        AtomicInteger counter = new AtomicInteger();

        // The TimerTask only schedules; each tick is posted to the handler, so the checks and SDK
        // calls run on the thread that ran onStartCommand. Ticks fire at 0, 1000, 2000 ms and so
        // on.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    if(_sdkName != null && _deviceId != null) {
                        // Cancelling before the work stops later ticks, so a successful start
                        // sends the notification only once.
                        timer.cancel();
                        timer.purge();

                        // init runs on every successful start, even when the SDK below is already
                        // initialized.
                        NotificationSender.getInstance().init(getContext(), _sdkName, _deviceId);

                        // The shared flag limits SDK initialization to one start. An unknown
                        // sdkName initializes no SDK but still sets the flag.
                        if (!SdkConfiguration.getInstance().isInitialized()) {
                            switch (_sdkName) {
                                case "Idoo": {
                                    BLEManager.init();
                                    break;
                                }
                                case "SynergyNordic": {
                                    KCTBluetoothManager.getInstance().init(getContext());
                                    break;
                                }
                                case "SmawatchNordic": {
                                    SmaManager.getInstance().init(getContext());
                                    break;
                                }
                            }
                            SdkConfiguration.getInstance().setInitialized(true);
                        }

                        if(_serializableNotification != null) {
                            NotificationSender.getInstance().sendToDevice(new Notification(
                                    _serializableNotification.getType(),
                                    _serializableNotification.getText(),
                                    _serializableNotification.getTitle(),
                                    _serializableNotification.getPhoneNumber()));

                        } else {
                            Log.e("serializableNotification is null");
                        }


                    } else {
                        // The first tick runs at 0 ms, so the tenth failure, and the stop, happen
                        // about 9 s after start.
                        counter.getAndIncrement();
                        Log.w(counter + ".: Can't handle service start, sdkName: " + _sdkName + ", deviceId: " + _deviceId);

                        // Stop service after 10 seconds
                        if (counter.get() == 10) {
                            Log.e("Stopping BackgroundHelperService without success");

                            timer.cancel();
                            timer.purge();

                            handleServiceStop();
                        }
                    }
                });
            }
        }, 0L, 1000L);
    }

    private int handleServiceStop() {
        // Checked before any stop work, so the log reflects the state the service was in when the
        // stop began.
        boolean isServiceRunningInForeground = Utils.isServiceRunningInForeground(this, BackgroundHelperService.class);
        Log.d("Stopping service, running in foreground? " + (isServiceRunningInForeground ? "true" : "false"));

        if (_sdkName != null) {
            switch(_sdkName) {
                case "Idoo": {
                    // Don't forget to unregister when you don't need anymore
                    BLEManager.unregisterPhoneMsgNoticeCallBack(_phoneMsgNoticeCallback);
                    break;
                }
            }
        }

        // Only stop if the service is running in foreground
        if((isServiceRunningInForeground || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) && _isServiceCreated) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
            stopSelf();
        }

        // If we get killed, after returning from here, restart
        return START_REDELIVER_INTENT;
    }

    /**
     * Inside the TimerTask and its lambda, `this` is the TimerTask, so this helper supplies the
     * service as a Context.
     */
    private Context getContext() {
        return this;
    }
}

package com.dalravel.fitness.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.dalravel.fitness.background.NotificationService;
import com.dalravel.fitness.general.BackgroundHelperService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's system side for the notification commands: it grants the permissions, binds the
 * notification listener once access is granted, and runs the services the app starts (Robolectric
 * only records a started service).
 */
final class PhoneSystem {

    private static Application app;
    private static ServiceController<NotificationService> listener;
    private static ServiceController<BackgroundHelperService> helper;
    private static int startId;

    private PhoneSystem() {
    }

    /** The permissions the receiver and the listener rest on, as the user would grant them. */
    static Application granted() {
        Application current = RuntimeEnvironment.getApplication();
        if (current != app) {
            app = current;
            listener = null;
            helper = null;
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS);
        return app;
    }

    /** The notification listener, bound as the system binds it once notification access is on. */
    static NotificationService listener() {
        granted();
        if (listener == null) {
            ComponentName component = new ComponentName(app, NotificationService.class);
            Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                    component.flattenToString());
            listener = Robolectric.buildService(NotificationService.class).create();
            publishRunningServices();
        }
        return listener.get();
    }

    /** Creates BackgroundHelperService for the start intents the app sent and delivers each. */
    static void runStartedServices() {
        granted();
        reapStopped();
        // Other services' requests stay recorded for the "services" line.
        List<Intent> started = new ArrayList<>(shadowOf(app).getAllStartedServices());
        shadowOf(app).clearStartedServices();
        for (Intent intent : started) {
            ComponentName component = intent.getComponent();
            if (component == null || !component.getClassName().equals(BackgroundHelperService.class.getName())) {
                app.startService(intent);
                continue;
            }
            if (helper == null) {
                helper = Robolectric.buildService(BackgroundHelperService.class, intent).create();
                publishRunningServices();
            }
            helper.withIntent(intent).startCommand(0, ++startId);
            reapStopped();
        }
    }

    private static void reapStopped() {
        if (helper != null && shadowOf(helper.get()).isStoppedBySelf()) {
            helper.destroy();
            helper = null;
            publishRunningServices();
        }
    }

    /** What ActivityManager.getRunningServices reports: the bound listener and the helper service. */
    private static void publishRunningServices() {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (listener != null) {
            services.add(running(NotificationService.class, false));
        }
        if (helper != null) {
            services.add(running(BackgroundHelperService.class, true));
        }
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(services);
    }

    private static ActivityManager.RunningServiceInfo running(Class<?> service, boolean foreground) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, service);
        info.foreground = foreground;
        info.started = true;
        return info;
    }
}

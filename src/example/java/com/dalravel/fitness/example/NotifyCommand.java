package com.dalravel.fitness.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;

/**
 * "notify &lt;package&gt; [json]": the system posts an app's notification to the app's notification
 * listener. "notify" alone: the user grants notification access and the system binds the listener
 * (any notify or broadcast line does so first). Keys: title, text, tag (WhatsApp puts the sender's number in it), id, groupSummary
 * (true for a group's summary), after (real milliseconds to let pass first; the listener counts
 * its windows in real time).
 */
public class NotifyCommand implements Command {

    private static int nextId = 1;

    @Override
    public void run(String rest, Bridge bridge) throws Exception {
        String[] parts = rest.trim().split("\\s+", 2);
        PhoneSystem.listener();
        if (parts[0].isEmpty()) {
            return;
        }
        JSONObject json = parts.length > 1 ? new JSONObject(parts[1]) : new JSONObject();
        if (json.has("after")) {
            Thread.sleep(json.getLong("after"));
        }

        Notification.Builder builder = new Notification.Builder(PhoneSystem.granted(), "default")
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(json.optString("title", null))
                .setContentText(json.optString("text", null));
        if (json.optBoolean("groupSummary")) {
            builder.setGroup(parts[0]).setGroupSummary(true);
        }
        StatusBarNotification sbn = new StatusBarNotification(parts[0], parts[0],
                json.optInt("id", nextId++), json.optString("tag", null), 10_000, 0, builder.build(),
                Process.myUserHandle(), null, System.currentTimeMillis());

        PhoneSystem.listener().onNotificationPosted(sbn);
        shadowOf(Looper.getMainLooper()).idle();
        PhoneSystem.runStartedServices();
    }
}

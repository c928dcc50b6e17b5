/*
 * Notification listener that watches notifications posted by other apps and forwards some of them
 * to NotificationManager. A posted notification is dropped if it is a group summary, comes from
 * this app's own package, or is an untagged WhatsApp item. Otherwise its text, title and a phone
 * number are extracted and two filters run: a 3-second gap from the previous notification that
 * reached this point, and a list of the last five recorded items. Notifications that pass are
 * mapped by package name to one of the manager's send methods; other packages are recorded but not
 * sent. onCreate initialises the manager and NotificationConfiguration singletons with the
 * application context.
 */
package com.dalravel.fitness.background;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;

import com.dalravel.fitness.general.ComparableStatusBarNotification;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import trikita.log.Log;

public class NotificationService extends NotificationListenerService {

    /**
     * Minimum gap, in milliseconds, between two notifications that reach the timing check; a
     * closer one is dropped.
     */
    private static final long MIN_DELAY_MS = 3_000;
    /**
     * Maximum text length in UTF-16 chars before the text is cut and "..." is appended.
     */
    private static final int MAX_CHAR_LENGTH = 58;

    private static final String PACKAGE_NAME_SELF = "com.dalravel.fitness";
    private static final String PACKAGE_NAME_PUSH_NOTIFICATION_TESTER =
            "com.firstrowria.pushnotificationtester";
    private static final String PACKAGE_NAME_FACEBOOK_MESSENGER = "com.facebook.orca";
    private static final String PACKAGE_NAME_TWITTER = "com.twitter.android";
    private static final String PACKAGE_NAME_WHATSAPP = "com.whatsapp";
    private static final String PACKAGE_NAME_GOOGLE_CALENDAR = "com.google.android.calendar";
    private static final String PACKAGE_NAME_SAMSUNG_CALENDAR = "com.samsung.android.calendar";
    private static final String PACKAGE_NAME_CALENDAR = "com.android.calendar";
    private static final String PACKAGE_NAME_SKYPE = "com.skype.raider";

    private NotificationManager manager;
    /**
     * Time of the last notification that reached the timing check, whether it was accepted or not.
     * It starts at 0, so the first notification always passes.
     */
    private long previousNotificationTime;
    /**
     * A copy-on-write list, so the loop in isInNotificationList needs no lock.
     * addNotificationToList keeps it at five entries or fewer.
     */
    private CopyOnWriteArrayList<ComparableStatusBarNotification> lastNotifications =
            new CopyOnWriteArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        manager = NotificationManager.getInstance();
        manager.init(getApplicationContext());

        NotificationConfiguration.getInstance().init(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();

        if ((sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY)
            != 0) { // Skip group summary notifications
            return;
        }

        if (Objects.equals(packageName, PACKAGE_NAME_SELF)) { // Skip our own notifications
            return;
        }

        if (Objects.equals(packageName, PACKAGE_NAME_WHATSAPP) && sbn.getTag() == null) {
            // Skip WhatsApp notifications without a tag
            return;
        }

        Log.d("**********  onNotificationPosted:  ||\t" + sbn.getPackageName());

        String text = getNotificationText(sbn);
        String title = getNotificationTitle(sbn);
        String phoneNumber = getNotificationPhoneNumber(sbn);
        @SuppressWarnings("UnusedAssignment") boolean isNotificationAccepted = false;
        long previousTime = previousNotificationTime;
        // Updated before the comparison and even when the notification is then dropped. For
        // example, posts 2 s apart at T, T+2 s and T+4 s: the first passes, and each later one is
        // 2000 ms after its predecessor, so both are dropped.
        previousNotificationTime = System.currentTimeMillis();

        if (previousNotificationTime - previousTime < MIN_DELAY_MS) {
            isNotificationAccepted = false;
        } else {
            isNotificationAccepted = true;
        }

        // Skip notifications arriving within the minimum delay or already sent recently
        if (!isNotificationAccepted || isInNotificationList(sbn)) {
            Log.d("Not sending notification: " + "text: " + text + " "
                  + "title: " + title + " "
                  + "phoneNumber: " + phoneNumber);
            return;
        }

        // Recorded before the systemui check and before the package mapping. System and unmapped
        // notifications therefore still take one of the five slots.
        addNotificationToList(sbn);
        Log.d("Attempting to send notification: "
              + "packageName: " + packageName + " "
              + "text: " + text + " "
              + "title: " + title + " "
              + "phoneNumber: " + phoneNumber);

        if (Objects.equals(packageName, "com.android.systemui")) {
            Log.d("Not sending system notification");
            return;
        }

        // Send notifications
        int notificationType = -1;

        // Mapping happens in two steps: the package name gives a local code, then the code picks a
        // send method. The three calendar packages share sendCalendarNotification, and the
        // Messenger package goes to sendFacebookNotification.
        switch (packageName) {
            case PACKAGE_NAME_WHATSAPP:
                notificationType = 0;
                break;

            case PACKAGE_NAME_SKYPE:
                notificationType = 1;
                break;

            case PACKAGE_NAME_TWITTER:
                notificationType = 2;
                break;

            case PACKAGE_NAME_CALENDAR:
                notificationType = 3;
                break;

            case PACKAGE_NAME_GOOGLE_CALENDAR:
                notificationType = 4;
                break;

            case PACKAGE_NAME_SAMSUNG_CALENDAR:
                notificationType = 5;
                break;

            case PACKAGE_NAME_FACEBOOK_MESSENGER:
                notificationType = 6;
                break;

            default:
                break;
        }

        switch (notificationType) {
            case 0:
                manager.sendWhatsappNotification(text, title, phoneNumber);
                break;

            case 1:
                manager.sendSkypeNotification(text, title, phoneNumber);
                break;

            case 2:
                manager.sendTwitterNotification(text, title, phoneNumber);
                break;

            case 3:
            case 4:
            case 5:
                manager.sendCalendarNotification(text, title, phoneNumber);
                break;

            case 6:
                manager.sendFacebookNotification(text, title, phoneNumber);
                break;

            default:
                break;
        }
    }

    private String getNotificationText(StatusBarNotification sbn) {
        Bundle extras = sbn.getNotification().extras;
        String text = "";

        // A missing text extra leaves an empty string rather than null.
        if (extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
            text = String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        if (text.length() > MAX_CHAR_LENGTH) {
            int targetLength = MAX_CHAR_LENGTH;

            // If the cut at 58 would split a surrogate pair, one char less is kept so no half pair
            // remains. For example, a 70-char text becomes its first 58 chars plus "...", or 57
            // chars plus "..." when the char at index 58 is a low surrogate.
            if (Character.isLowSurrogate(text.charAt(targetLength))) {
                targetLength--;
            }

            text = text.substring(0, Math.min(text.length(), targetLength)) + "...";
        }

        return text;
    }

    private String getNotificationTitle(StatusBarNotification sbn) {
        Bundle extras = sbn.getNotification().extras;
        String title;

        // A SpannableString title is converted with String.valueOf, since getString returns null
        // for values that are not Strings. Otherwise getString returns the title or null.
        if (extras.get(Notification.EXTRA_TITLE) instanceof SpannableString) {
            title = String.valueOf(extras.get(Notification.EXTRA_TITLE));
        } else {
            title = extras.getString(Notification.EXTRA_TITLE);
        }

        return title;
    }

    private String getNotificationPhoneNumber(StatusBarNotification sbn) {
        String tag = sbn.getTag() == null ? "" : sbn.getTag();

        if (Objects.equals(sbn.getPackageName(), PACKAGE_NAME_WHATSAPP)) {
            // Keeps the leading run of digits and prefixes "+". For example, the tag "49123abc"
            // becomes "+49123".
            tag = "+" + tag.split("\\D+", 2)[0];
        }

        // Clears the bare "+" left when a WhatsApp tag is empty or starts with a non-digit. Other
        // packages return their tag unchanged, or "" when it is null.
        if (Objects.equals(tag, "+")) {
            tag = "";
        }

        return tag;
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        String packageName = sbn.getPackageName();

        if (Objects.equals(packageName, PACKAGE_NAME_SELF)) {
            return;
        }

        Log.d("********** onNotificationRemoved ||\t" + packageName);

    }

    /**
     * Builds the key for the duplicate check from the package name, the truncated text and the
     * tag.
     */
    private ComparableStatusBarNotification convertToComparableStatusBarNotification(
            StatusBarNotification source) {
        return new ComparableStatusBarNotification(source.getPackageName(),
                                                   getNotificationText(source),
                                                   source.getTag());
    }

    private void addNotificationToList(StatusBarNotification sbn) {
        // Keeps at most five entries by dropping the oldest, at index 0, before appending when the
        // list is full.
        if (lastNotifications.size() < 5) {
            lastNotifications.add(convertToComparableStatusBarNotification(sbn));
        } else {
            lastNotifications.remove(0);
            lastNotifications.add(convertToComparableStatusBarNotification(sbn));
        }
    }

    private boolean isInNotificationList(StatusBarNotification sbn) {
        for (ComparableStatusBarNotification n : lastNotifications) {
            // Builds a fresh key for each entry compared and returns true on the first match.
            if (n.equals(convertToComparableStatusBarNotification(sbn))) {
                return true;
            }
        }

        return false;
    }
}

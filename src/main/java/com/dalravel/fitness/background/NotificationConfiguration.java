/*
 * Keeps process-wide on/off flags for the kinds of phone notifications to forward, plus the name
 * of the SDK in use. init restores seven of the flags from private SharedPreferences. It then
 * registers two broadcast receivers: one replaces those seven flags from a serialized
 * configuration and saves them, the other replaces sdkName. The remaining flags (qq, wechat,
 * messenger, instagram, linkedin, other) change only through their setters and are kept in memory.
 * Callers must call init once with a Context before they rely on restored values; getInstance
 * alone gives every flag false.
 */
package com.dalravel.fitness.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.dalravel.fitness.Manifest;
import com.dalravel.fitness.general.SerializableNotificationConfiguration;

import trikita.log.Log;

// everything is false by default
// even upon the first initialization
public class NotificationConfiguration {

    /**
     * Private preferences file used both by init, which reads it, and by the configuration
     * receiver, which writes it. Renaming it makes earlier saved settings unreachable.
     */
    private static final String SHARED_PREFERENCES_FILE = "NotificationConfiguration";

    /**
     * Changing any key string orphans the values saved under the old key, which then read back as
     * false.
     */
    private static final String SHARED_PREFERENCES_KEY_IS_CALL = "isCall";
    private static final String SHARED_PREFERENCES_KEY_IS_SMS = "isSms";
    private static final String SHARED_PREFERENCES_KEY_IS_WHATSAPP = "isWhatsapp";
    private static final String SHARED_PREFERENCES_KEY_IS_TWITTER = "isTwitter";
    private static final String SHARED_PREFERENCES_KEY_IS_FACEBOOK = "isFacebook";
    private static final String SHARED_PREFERENCES_KEY_IS_CALENDAR = "isCalendar";
    private static final String SHARED_PREFERENCES_KEY_IS_SKYPE = "isSkype";

    // Singleton pattern
    private static NotificationConfiguration instance = null;

    /**
     * Creates the single instance lazily. The method is synchronized so that concurrent first
     * calls still produce one object.
     */
    public static synchronized NotificationConfiguration getInstance() {
        if (instance == null) {
            instance = new NotificationConfiguration();
        }
        return instance;
    }

    // Singleton related
    private NotificationConfiguration() {
    }

    /**
     * Only call, sms, whatsapp, twitter, facebook, calendar and skype are persisted. The other six
     * flags reset to false whenever the process restarts.
     */
    private boolean call = false;
    private boolean sms = false;
    private boolean qq = false;
    private boolean wechat = false;
    private boolean facebook = false;
    private boolean messenger = false;
    private boolean twitter = false;
    private boolean whatsapp = false;
    private boolean instagram = false;
    private boolean linkedin = false;
    private boolean skype = false;
    private boolean calendar = false;
    private boolean other = false;

    /**
     * Guards init so both receivers are registered at most once for the singleton. Nothing sets it
     * back to false.
     */
    private boolean isInitialized = false;

    /**
     * Stays "Idoo" until an ON_SDK_NAME_CHANGED broadcast arrives. The new value is kept only in
     * memory, so each restart resets it.
     */
    private String sdkName = "Idoo";

    /**
     * Synchronized together with the isInitialized check, so concurrent calls register the
     * receivers only once. A later call with a different context is ignored, and the first context
     * keeps both receivers.
     */
    public synchronized void init(final Context context) {
        if (this.isInitialized) {
            Log.d("NotificationConfiguration instance already initialized");
            return;
        }

        // Restore the notification configuration if previously persisted
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        // Each read defaults to false, so on a first run or with a missing key the flag matches
        // the field's initial value.
        this.setCall(sharedPreferences.getBoolean(SHARED_PREFERENCES_KEY_IS_CALL, false));
        this.setSms(sharedPreferences.getBoolean(SHARED_PREFERENCES_KEY_IS_SMS, false));
        this.setWhatsapp(sharedPreferences.getBoolean(SHARED_PREFERENCES_KEY_IS_WHATSAPP, false));
        this.setTwitter(sharedPreferences.getBoolean(SHARED_PREFERENCES_KEY_IS_TWITTER, false));
        this.setFacebook(sharedPreferences.getBoolean(SHARED_PREFERENCES_KEY_IS_FACEBOOK, false));
        this.setCalendar(sharedPreferences.getBoolean(SHARED_PREFERENCES_KEY_IS_CALENDAR, false));
        this.setSkype(sharedPreferences.getBoolean(SHARED_PREFERENCES_KEY_IS_SKYPE, false));

        // The logged text covers all thirteen flags. The six unpersisted ones show whatever the
        // setters have given them, which is false unless a setter ran before init.
        Log.d("Restored values: " + toString());

        // Receive and persist new notification configuration
        IntentFilter configurationFilter = new IntentFilter();
        configurationFilter.addAction("com.dalravel.fitness.ON_NOTIFICATION_CONFIGURATION_CHANGED");

        // Replaces the seven persisted flags and saves them each time a configuration broadcast
        // arrives.
        BroadcastReceiver onNotificationConfiguration = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Expects a Bundle extra named "Bundle" that holds the configuration object under
                // the key "SerializableNotificationConfiguration".
                SerializableNotificationConfiguration serializableNotificationConfiguration = (SerializableNotificationConfiguration) intent.getBundleExtra("Bundle").getSerializable("SerializableNotificationConfiguration");
                // Ignore broadcasts that carry no configuration
                if (serializableNotificationConfiguration == null) {
                    Log.d("Serializable notification configuration is null");
                    return;
                }

                // Each value is read once into a local, so the same snapshot updates both memory
                // and storage.
                boolean isCall = serializableNotificationConfiguration.isCall();
                boolean isSms = serializableNotificationConfiguration.isSms();
                boolean isWhatsapp = serializableNotificationConfiguration.isWhatsapp();
                boolean isTwitter = serializableNotificationConfiguration.isTwitter();
                boolean isFacebook = serializableNotificationConfiguration.isFacebook();
                boolean isCalendar = serializableNotificationConfiguration.isCalendar();
                boolean isSkype = serializableNotificationConfiguration.isSkype();

                NotificationConfiguration.this.setCall(isCall);
                NotificationConfiguration.this.setSms(isSms);
                NotificationConfiguration.this.setWhatsapp(isWhatsapp);
                NotificationConfiguration.this.setTwitter(isTwitter);
                NotificationConfiguration.this.setFacebook(isFacebook);
                NotificationConfiguration.this.setCalendar(isCalendar);
                NotificationConfiguration.this.setSkype(isSkype);

                // Writes to the same preferences file that init reads, using the receiver's own
                // context argument.
                SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(SHARED_PREFERENCES_KEY_IS_CALL, isCall);
                editor.putBoolean(SHARED_PREFERENCES_KEY_IS_SMS, isSms);
                editor.putBoolean(SHARED_PREFERENCES_KEY_IS_WHATSAPP, isWhatsapp);
                editor.putBoolean(SHARED_PREFERENCES_KEY_IS_TWITTER, isTwitter);
                editor.putBoolean(SHARED_PREFERENCES_KEY_IS_FACEBOOK, isFacebook);
                editor.putBoolean(SHARED_PREFERENCES_KEY_IS_CALENDAR, isCalendar);
                editor.putBoolean(SHARED_PREFERENCES_KEY_IS_SKYPE, isSkype);
                // apply writes to disk asynchronously. The in-memory flags are already updated, so
                // readers see the new values at once even while the write is still pending.
                editor.apply();

                // getInstance returns this same object, so the log shows the values just set.
                Log.d("New notification configuration: " + NotificationConfiguration.getInstance().toString());
            }
        };
        // Because a permission is given, only senders holding C2D_MESSAGE reach this receiver. The
        // null handler means onReceive runs on the main thread.
        context.registerReceiver(onNotificationConfiguration, configurationFilter, Manifest.permission.C2D_MESSAGE, null);

        // Track the name of the currently used SDK
        IntentFilter sdkNameFilter = new IntentFilter();
        sdkNameFilter.addAction("com.dalravel.fitness.ON_SDK_NAME_CHANGED");

        BroadcastReceiver onSdkNameChanged = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                // If the extra is missing, getStringExtra returns null and sdkName becomes null.
                NotificationConfiguration.this.sdkName = intent.getStringExtra("sdkName");
                Log.d("New sdkName: " + NotificationConfiguration.this.sdkName);
            }
        };
        // Uses the same permission and main-thread delivery as the configuration receiver.
        context.registerReceiver(onSdkNameChanged, sdkNameFilter, Manifest.permission.C2D_MESSAGE, null);

        // Set only after both receivers are registered.
        this.isInitialized = true;
    }

    public boolean isCall() {
        return call;
    }

    public void setCall(boolean call) {
        this.call = call;
    }

    public boolean isSms() {
        return sms;
    }

    public void setSms(boolean sms) {
        this.sms = sms;
    }

    public boolean isQq() {
        return qq;
    }

    public void setQq(boolean qq) {
        this.qq = qq;
    }

    public boolean isWechat() {
        return wechat;
    }

    public void setWechat(boolean wechat) {
        this.wechat = wechat;
    }

    public boolean isFacebook() {
        return facebook;
    }

    public void setFacebook(boolean facebook) {
        this.facebook = facebook;
    }

    public boolean isMessenger() {
        return messenger;
    }

    public void setMessenger(boolean messenger) {
        this.messenger = messenger;
    }

    public boolean isTwitter() {
        return twitter;
    }

    public void setTwitter(boolean twitter) {
        this.twitter = twitter;
    }

    public boolean isWhatsapp() {
        return whatsapp;
    }

    public void setWhatsapp(boolean whatsapp) {
        this.whatsapp = whatsapp;
    }

    public boolean isInstagram() {
        return instagram;
    }

    public void setInstagram(boolean instagram) {
        this.instagram = instagram;
    }

    public boolean isLinkedin() {
        return linkedin;
    }

    public void setLinkedin(boolean linkedin) {
        this.linkedin = linkedin;
    }

    public boolean isSkype() {
        return skype;
    }

    public void setSkype(boolean skype) {
        this.skype = skype;
    }

    public boolean isCalendar() {
        return calendar;
    }

    public void setCalendar(boolean calendar) {
        this.calendar = calendar;
    }

    public boolean isOther() {
        return other;
    }

    public void setOther(boolean other) {
        this.other = other;
    }

    @Override
    public String toString() {
        // Builds "Name: value" pairs for all thirteen flags in a fixed order, separated by ", "
        // with no separator after the last one, for example "Call: false, Sms: true, … Other:
        // false". sdkName is not included.
        String s = "";
        s += "Call: " + isCall() + ", ";
        s += "Sms: " + isSms() + ", ";
        s += "Qq: " + isQq() + ", ";
        s += "Wechat: " + isWechat() + ", ";
        s += "Facebook: " + isFacebook() + ", ";
        s += "Messenger: " + isMessenger() + ", ";
        s += "Twitter: " + isTwitter() + ", ";
        s += "Whatsapp: " + isWhatsapp() + ", ";
        s += "Instagram: " + isInstagram() + ", ";
        s += "Linkedin: " + isLinkedin() + ", ";
        s += "Skype: " + isSkype() + ", ";
        s += "Calendar: " + isCalendar() + ", ";
        s += "Other: " + isOther();
        return s;
    }
}

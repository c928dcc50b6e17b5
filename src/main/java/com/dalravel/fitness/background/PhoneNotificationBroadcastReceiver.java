/*
 * Broadcast receiver for phone state changes and incoming SMS that forwards ringing calls and
 * received texts to NotificationManager. Each onReceive first initialises the manager and
 * NotificationConfiguration singletons with the application context, then branches on the intent
 * action. goAsync keeps the broadcast pending while the work runs, and finish ends it. The
 * sender's contact name is looked up by number and used as the notification title.
 */
package com.dalravel.fitness.background;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.vallelia.ble.BLEManager;
import com.dalravel.fitness.MainApplication;

import java.util.Objects;

import trikita.log.Log;

public class PhoneNotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * Assigned by setup at the start of every onReceive, before either branch uses it.
     */
    private NotificationManager manager;

    @Override public void onReceive(Context context, Intent intent) {
        final PendingResult result = goAsync();
        setup(context.getApplicationContext());
        Log.d("onReceive, intent: " + intent.getAction());

        if (Objects.equals(intent.getAction(), "android.intent.action.PHONE_STATE")) {
            TelephonyManager tm =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (tm == null) {
                return;
            }

            // The call state is read from TelephonyManager, not from the intent; only the ringing
            // state sends a notification.
            switch (tm.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    @SuppressWarnings("deprecation")
                    String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

                    // When the number extra is missing, the call is logged and skipped.
                    if (phoneNumber == null) {
                        Log.w("phoneNumber == null");
                        break;
                    }

                    // A call notification has empty text, and its title is the contact name, which
                    // is "" when the number is not among the contacts.
                    manager.sendCallNotification("",
                                                 getContactDisplayNameByNumber(phoneNumber),
                                                 phoneNumber);
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_IDLE:
                    // Both answering and ending a call call BLEManager.setStopInComingCall.
                    BLEManager.setStopInComingCall();
                    break;

                default:
                    break;
            }
        } else if (Objects.equals(intent.getAction(), "android.provider.Telephony.SMS_RECEIVED")) {
            Bundle bundle = intent.getExtras();
            Object[] pdusObj = (Object[]) (bundle != null ? bundle.get("pdus") : null);
            String smsMessage = null;
            String smsSender = null;

            if (pdusObj != null) {
                // A long SMS arrives as several PDUs from one sender, and their bodies are joined
                // in order.
                for (Object aPdusObj : pdusObj) {
                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) aPdusObj);
                    // Each PDU overwrites the sender, so the sender of the last PDU is kept.
                    smsSender = currentMessage.getOriginatingAddress();
                    smsMessage = (smsMessage == null ? "" : smsMessage) + currentMessage.getMessageBody();
                }
            }

            // Nothing is sent when the extras or the PDUs are missing, since both values then stay
            // null.
            if (smsSender != null && smsMessage != null) {
                manager.sendSmsNotification(smsMessage,
                                            getContactDisplayNameByNumber(smsSender),
                                            smsSender);
            }
        }

        result.finish();
    }

    private void setup(Context appContext) {
        manager = NotificationManager.getInstance();
        manager.init(appContext);

        NotificationConfiguration.getInstance().init(appContext);
    }

    /**
     * Queries PhoneLookup for the encoded number and returns the DISPLAY_NAME of the first row. It
     * returns "" when there is no match or no cursor, or when the query throws a
     * SecurityException, which is caught and printed.
     */
    public String getContactDisplayNameByNumber(String number) {
        String name = "";

        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                           Uri.encode(number));
            ContentResolver contentResolver = MainApplication.getAppContext().getContentResolver();
            String[] uriProjection = new String[] { ContactsContract.Data._ID,
                                                    ContactsContract.PhoneLookup.DISPLAY_NAME };
            Cursor cursor = contentResolver.query(uri, uriProjection, null, null, null);

            try {
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToNext();
                    name = cursor.getString(
                            cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
            } finally {
                // Closed in finally, so the cursor is released even if reading the name throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return name;
    }
}

/*
 * Plays the phone's side of a system broadcast for a "broadcast" line and lets the app's receivers
 * and the services they start run. The line's JSON extras are turned into an intent in one of
 * three ways, depending on the action. A phone-state action also sets Robolectric's call state. An
 * SMS action carries PDUs encoded here from sender and body. Any other action copies its extras,
 * keeping booleans and ints typed. The intent is sent with the permission its receivers must hold;
 * the main looper is then idled and the services started from there are run.
 */
package com.dalravel.fitness.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * "broadcast &lt;action&gt; [json extras]": the phone sends a system broadcast, with the permissions
 * granted. android.intent.action.PHONE_STATE {"state":"RINGING"|"OFFHOOK"|"IDLE",
 * "incoming_number":"+49..."} also sets the phone's call state;
 * android.provider.Telephony.SMS_RECEIVED {"sender":"+49...","body":"..."} carries the SMS as
 * PDUs built from sender and body. Other actions carry their extras as they are.
 */
public class BroadcastCommand implements Command {

    private static final String PHONE_STATE = "android.intent.action.PHONE_STATE";
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    @Override
    public void run(String rest, Bridge bridge) throws Exception {
        // The action is the first word and the JSON extras are the rest; with no extras the intent
        // carries only what the action adds.
        String[] parts = rest.trim().split("\\s+", 2);
        JSONObject extras = parts.length > 1 ? new JSONObject(parts[1]) : new JSONObject();
        // Binds the notification listener first, as a notify line does.
        PhoneSystem.listener();
        Application app = PhoneSystem.granted();
        Intent intent = new Intent(parts[0]);
        String permission = null;

        if (parts[0].equals(PHONE_STATE)) {
            // A missing state means RINGING; a missing number stays null, and then no number extra
            // is added.
            String state = extras.optString(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
            String number = extras.optString(TelephonyManager.EXTRA_INCOMING_NUMBER, null);
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            // The shadow's call state is set before sending, so receivers that ask
            // TelephonyManager see the same state as the intent.
            shadowOf(tm).setCallState(callState(state), number);
            intent.putExtra(TelephonyManager.EXTRA_STATE, state);
            if (number != null) {
                intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
            }
            permission = Manifest.permission.READ_PHONE_STATE;
        } else if (parts[0].equals(SMS_RECEIVED)) {
            // getString throws when "sender" or "body" is missing; Bridge prints that as an error
            // line.
            List<byte[]> pdus = smsDeliverPdus(extras.getString("sender"), extras.getString("body"));
            intent.putExtra("pdus", pdus.toArray(new Object[0]));
            intent.putExtra("format", "3gpp");
            permission = Manifest.permission.RECEIVE_SMS;
        } else {
            // Booleans and ints keep their types; any other value, such as 1.5, a long or nested
            // JSON, is put as its string form: {"level":5,"x":1.5} gives int 5 and "1.5".
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = extras.get(key);
                if (value instanceof Boolean) {
                    intent.putExtra(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    intent.putExtra(key, (Integer) value);
                } else {
                    intent.putExtra(key, String.valueOf(value));
                }
            }
        }

        // For other actions the permission stays null, so no permission is required of receivers.
        app.sendBroadcast(intent, permission);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets receivers run and start services, which are then run too.
        PhoneSystem.runStartedServices();
    }

    /**
     * Anything but "OFFHOOK" or "IDLE", lowercase "idle" included, gives RINGING, while the
     * intent's extra keeps the text as given.
     */
    private static int callState(String state) {
        switch (state) {
            case "OFFHOOK":
                return TelephonyManager.CALL_STATE_OFFHOOK;
            case "IDLE":
                return TelephonyManager.CALL_STATE_IDLE;
            default:
                return TelephonyManager.CALL_STATE_RINGING;
        }
    }

    /**
     * GSM SMS-DELIVER PDUs (3GPP TS 23.040) in UCS-2; a body over 70 chars is split into
     * concatenated parts of 67 chars, as a network delivers a long SMS.
     */
    static List<byte[]> smsDeliverPdus(String sender, String body) {
        List<byte[]> pdus = new ArrayList<>();
        // 140 octets of user data hold 70 UCS-2 chars, or 67 once the 6-byte header is added: 70
        // chars give 1 part, 71 give (71+66)/67 = 2, and 135 give 3.
        int parts = body.length() <= 70 ? 1 : (body.length() + 66) / 67;
        for (int part = 0; part < parts; part++) {
            String chunk = parts == 1 ? body : body.substring(part * 67, Math.min(body.length(), part * 67 + 67));
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            pdu.write(0x00); // no SMSC address
            pdu.write(parts == 1 ? 0x04 : 0x44); // SMS-DELIVER, no more messages, UDH present if split
            // The address length byte counts digits (semi-octets), not bytes; "+" selects the
            // international type.
            String digits = sender.replaceAll("[^0-9]", "");
            pdu.write(digits.length());
            pdu.write(sender.startsWith("+") ? 0x91 : 0x81);
            writeSemiOctets(pdu, digits);
            pdu.write(0x00); // protocol identifier
            pdu.write(0x08); // UCS-2
            Calendar now = Calendar.getInstance();
            // Timestamp as YYMMDDhhmmss plus a zero time zone, each pair nibble-swapped: 07
            // seconds become byte 0x70.
            writeSemiOctets(pdu, String.format("%02d%02d%02d%02d%02d%02d00", now.get(Calendar.YEAR) % 100,
                    now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                    now.get(Calendar.MINUTE), now.get(Calendar.SECOND)));
            byte[] text = chunk.getBytes(StandardCharsets.UTF_16BE);
            if (parts == 1) {
                pdu.write(text.length);
            } else {
                // User data length counts octets in UCS-2: the 6 header bytes plus 2 bytes per
                // char.
                pdu.write(6 + text.length);
                // Concatenation header: a fixed reference shared by every split message, then the
                // part count and this part's 1-based number.
                pdu.write(new byte[] { 0x05, 0x00, 0x03, 0x2a, (byte) parts, (byte) (part + 1) }, 0, 6);
            }
            pdu.write(text, 0, text.length);
            pdus.add(pdu.toByteArray());
        }
        return pdus;
    }

    private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
        // Each digit pair is written low digit first, with an odd count padded by F: "4915" gives
        // 0x94 0x51 and "491" gives 0x94 0xF1.
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0f;
            out.write(high << 4 | low);
        }
    }
}

// Stand-in for MediaTek's wearable notification SDK (com.mediatek.ctrl.notification.NotificationController): hands each message to the simulated watch instead of the MTK link.
package com.mediatek.ctrl.notification;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

import simulated.SimulatedWatch;

public class NotificationController {
    private static NotificationController instance;

    private NotificationController() {
    }

    public static synchronized NotificationController getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationController();
        }
        return instance;
    }

    public void sendSmsMessage(String text, String number) {
        send("sendSmsMessage", "number", number, "text", text);
    }

    public void sendCallMessage(String number, String name, String text, int missedCallCount) {
        send("sendCallMessage", "number", number, "name", name, "text", text,
                "missedCallCount", missedCallCount);
    }

    public void sendNotfications(NotificationData data) {
        send("sendNotifications", "appId", data.appID, "packageName", data.packageName,
                "msgId", data.msgId, "ticker", data.tickerText, "groupKey", data.groupKey,
                "textList", data.textList == null ? null : new JSONArray(Arrays.asList(data.textList)));
    }

    private static void send(String request, Object... keysAndValues) {
        JSONObject details = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                details.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        SimulatedWatch.log(request, details);
    }
}

package com.dalravel.fitness.example;

import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.common.api.GoogleApiClient;

import org.robolectric.shadows.ShadowActivity;

/**
 * "consent allow|deny": the user answers the Google Fit consent screen that the app started; the
 * screen's result goes back to the activity that started it.
 */
public class ConsentCommand implements Command {
    @Override
    public void run(String rest, Bridge bridge) throws Exception {
        ShadowActivity activity = shadowOf(bridge.activity());
        ShadowActivity.IntentForResult screen = activity.getNextStartedActivityForResult();
        if (screen == null || !GoogleApiClient.ACTION_CONSENT.equals(screen.intent.getAction())) {
            throw new IllegalStateException("no consent screen is open");
        }
        int resultCode = GoogleApiClient.answerConsent(bridge.context(), screen.intent, "allow".equals(rest.trim()));
        activity.receiveResult(screen.intent, resultCode, null);
    }
}

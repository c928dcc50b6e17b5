// Stand-in for Google Play services' ConnectionResult: why a client failed to connect, and the consent screen that resolves it.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class ConnectionResult {
    public static final int SIGN_IN_REQUIRED = 4;

    private final int mStatusCode;
    private final Intent mResolution;

    public ConnectionResult(int statusCode, Intent resolution) {
        mStatusCode = statusCode;
        mResolution = resolution;
    }

    public boolean hasResolution() {
        return mResolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (!hasResolution()) {
            return;
        }
        // Starts the Intent directly; Play services' version starts a PendingIntent's
        // IntentSender, which may throw SendIntentException.
        activity.startActivityForResult(mResolution, requestCode);
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + (mStatusCode == SIGN_IN_REQUIRED ? "SIGN_IN_REQUIRED" : "UNKNOWN_ERROR_CODE(" + mStatusCode + ")")
                + ", resolution=" + mResolution + "}";
    }
}

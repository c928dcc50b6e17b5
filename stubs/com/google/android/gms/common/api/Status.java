// Stand-in for Google Play services' Status (codes as in CommonStatusCodes).
package com.google.android.gms.common.api;

public final class Status {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int TIMEOUT = 15;

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode <= 0;
    }

    @Override
    public String toString() {
        String name = mStatusCode == SUCCESS ? "SUCCESS" : mStatusCode == SIGN_IN_REQUIRED ? "SIGN_IN_REQUIRED"
                : mStatusCode == TIMEOUT ? "TIMEOUT" : "unknown status code: " + mStatusCode;
        // Always shows resolution null; Play services' Status can carry a resolution
        // PendingIntent.
        return "Status{statusCode=" + name + ", resolution=null}";
    }
}

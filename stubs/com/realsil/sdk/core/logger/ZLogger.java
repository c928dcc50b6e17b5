// Stand-in for the Realtek (Realsil) SDK's logger: writes to android.util.Log under one tag.
package com.realsil.sdk.core.logger;

import android.util.Log;

public class ZLogger {
    public static final String TAG = "ZLogger";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void v(boolean enabled, String msg) {
        if (enabled) {
            Log.v(TAG, msg);
        }
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}

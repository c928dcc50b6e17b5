// Stand-in for the Idoo watch SDK's logger; writes to android.util.Log.
package com.vallelia.ble.logs;

import android.util.Log;

public class LogTool {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    /** Error level. */
    public static void b(String tag, String message) {
        Log.e(tag, message);
    }
}

// Stand-in for the Idoo watch SDK's application context holder and byte copy helper.
package com.vallelia.ble.common;

import android.content.Context;

public class AppContext {
    private static Context context;

    public static void setContext(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /** Copies src into the start of dst, as much as fits. */
    public static void copyBytes(byte[] src, byte[] dst) {
        System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
    }
}

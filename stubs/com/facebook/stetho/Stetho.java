// Stand-in for Stetho 1.6.0: the served AAR starts a debug server on a local Unix socket (LocalServerSocket), which
// Robolectric's phone cannot open, so its server thread fails at every start. Initialising starts nothing here.
package com.facebook.stetho;

import android.content.Context;

public class Stetho {
    public static void initializeWithDefaults(Context context) {
    }
}

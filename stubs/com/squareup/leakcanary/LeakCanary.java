// Stand-in for LeakCanary 1.6.3: the served AAR needs the old support library and the components its own manifest
// declares, which only Android's build merges, so it cannot run under Robolectric. Here no process is the analyzer
// and installing watches nothing.
package com.squareup.leakcanary;

import android.app.Application;
import android.content.Context;

public final class LeakCanary {
    public static boolean isInAnalyzerProcess(Context context) {
        return false;
    }

    public static void install(Application application) {
    }
}

// Stand-in for SoLoader: the served AAR reads the app's native library folder, which Robolectric's phone does not
// have (init fails there), and React Native's native libraries are not here to load anyway. init loads nothing.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}

// Stands in for the KCT SDK's HTTP client to its vendor cloud: this build reaches no vendor cloud, so every call
// fails as it would with no network.
package com.valbelia.bluetooth.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

public class HttpUtils {
    private static IOException offline(String url) {
        Log.w("HttpUtils", "no network: " + url);
        return new UnknownHostException("Unable to resolve host of " + url + ": No address associated with hostname");
    }

    public static String get(String url) throws IOException {
        throw offline(url);
    }

    public static byte[] getBytes(String url) throws IOException {
        throw offline(url);
    }

    public static void download(String url, File file) throws IOException {
        throw offline(url);
    }

    public static String downloadToCache(Context context, String url) throws IOException {
        throw offline(url);
    }
}

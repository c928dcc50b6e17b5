// Stand-in for the background-geolocation SDK's logger: formats messages and writes them to android.util.Log.
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;

public class TSLog {
    public static final String TAG = "TSLog";
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_DEBUG = 4;

    public static final Logger logger = new Logger();
    private static int logLevel = 5;
    private static int maxHistory = 3;

    public static class Logger {
        public void error(String msg) {
            error(msg, null);
        }

        public void error(String msg, Throwable t) {
            if (logLevel >= LOG_LEVEL_ERROR) {
                Log.e(TAG, msg, t);
            }
        }

        public void warn(String msg) {
            if (logLevel >= LOG_LEVEL_WARNING) {
                Log.w(TAG, msg);
            }
        }

        public void info(String msg) {
            if (logLevel >= LOG_LEVEL_INFO) {
                Log.i(TAG, msg);
            }
        }

        public void debug(String msg, Throwable t) {
            if (logLevel >= LOG_LEVEL_DEBUG) {
                Log.d(TAG, msg, t);
            }
        }
    }

    public static String error(String msg) {
        return "!! " + msg;
    }

    public static String warn(String msg) {
        return "! " + msg;
    }

    public static String header(String title) {
        return "\n+----------------------------------------\n| " + title + "\n+----------------------------------------\n";
    }

    public static String boxRow(String row) {
        return "| " + row + "\n";
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * The number of days is only stored here, and nothing in this stub reads it. Messages go to
     * android.util.Log alone, so no log history is kept or pruned.
     */
    public static void setMaxHistory(int days) {
        maxHistory = days;
    }

    /** The log server is a host the phone cannot reach here: the upload fails as a network failure. */
    public static void uploadLog(Context context, String url, SQLQuery query, TSCallback callback) {
        logger.error(error("uploadLog " + url + ": network unreachable"));
        callback.onFailure("network unreachable");
    }
}

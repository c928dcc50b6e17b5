// Stands in for the KCT SDK's command-package helpers: byte and text readers, stored profile values, device facts.
package com.valbelia.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils {
    public static final String DATE_FORMAT = "yyyyMMdd";
    public static final String DATE_TIME_FORMAT = "yyyyMMddHHmm";
    static final String PREFS = "kct_command";

    private static int defaultMtu = -1;
    private static int gpsType = -1;
    private static int weatherProtocol = -1;
    private static int flashTransmitMode = -1;
    private static int firmwareVersion = -1;
    private static int firmwareBuild = -1;
    private static int hardwareVersion = -1;
    private static long resourceVersion = -1L;

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Bit i of the repeat byte is weekday i (Monday first); the result has one '0'/'1' per weekday. */
    public static String parseRepeat(byte repeat) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            sb.append((repeat >> i & 1) == 1 ? '1' : '0');
        }
        return sb.toString();
    }

    public static int readInt(byte[] b, int off) {
        return DataCodec.ByteReader.readInt(b, off);
    }

    public static float readFloat(byte[] b, int off) {
        return Float.intBitsToFloat(readInt(b, off));
    }

    /** As readFloat, with a value that is not a number read as 0. */
    public static float readFloatValue(byte[] b, int off) {
        float f = readFloat(b, off);
        return Float.isNaN(f) || Float.isInfinite(f) ? 0f : f;
    }

    public static int bytesToInt(byte[] b) {
        int v = 0;
        for (byte x : b) {
            v = v << 8 | (x & 0xFF);
        }
        return v;
    }

    /** Six bytes: year since 2000, month, day, hour, minute, second. */
    public static Calendar readCalendar(byte[] b, int off) {
        return toCalendar(2000 + (b[off] & 0xFF), b[off + 1] & 0xFF, b[off + 2] & 0xFF, b[off + 3] & 0xFF, b[off + 4] & 0xFF, b[off + 5] & 0xFF);
    }

    public static Calendar toCalendar(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        return c;
    }

    /** Profile values that setInformation_pack stored (height in cm, weight in kg); null when never set. */
    public static Object getStoredValue(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.contains(key) ? (Object) prefs.getInt(key, 0) : null;
    }

    static void storeValue(Context context, String key, int value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    /** kcal, rounded to 0.01: steps x weight(kg) x 0.0005. */
    public static float calcCalorie(int steps, int weight) {
        return Math.round(steps * weight * 0.05f) / 100f;
    }

    /** metres: steps x stride, the stride being 41.5 % of the height(cm). */
    public static float calcDistance(int steps, int height) {
        return Math.round(steps * height * 0.415f) / 100f;
    }

    public static void setDefaultMtu(int mtu) {
        defaultMtu = mtu;
    }

    public static void setGpsType(int type) {
        gpsType = type;
    }

    public static void setWeatherProtocol(int protocol) {
        weatherProtocol = protocol;
    }

    public static void setFlashTransmitMode(int mode) {
        flashTransmitMode = mode;
    }

    public static void setFirmwareVersion(int version, int build, int hardware) {
        firmwareVersion = version;
        firmwareBuild = build;
        hardwareVersion = hardware;
    }

    public static void setResourceVersion(long version) {
        resourceVersion = version;
    }

    public static Integer toInteger(String s) {
        return parseInteger(s, null);
    }

    public static int parseInt(String s, int def) {
        Integer v = parseInteger(s, null);
        return v == null ? def : v;
    }

    public static Integer parseInteger(String s, Integer def) {
        try {
            return Integer.valueOf(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static Long parseLong(String s, Long def) {
        try {
            return Long.valueOf(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static Long parseLongValue(String s, Long def) {
        Double d = parseDouble(s, null);
        return d == null ? def : Long.valueOf(d.longValue());
    }

    public static Double parseDouble(String s, Double def) {
        try {
            return Double.valueOf(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static Date parseDate(String s, String format) {
        if (s == null) {
            return null;
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
            f.setLenient(false);
            return f.parse(s.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static Location createLocation(double latitude, double longitude) {
        Location l = new Location("kct");
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        return l;
    }

    public static Location createTimedLocation(Long timestamp, double latitude, double longitude, Double altitude) {
        Location l = createLocation(latitude, longitude);
        if (timestamp != null) {
            l.setTime(timestamp * 1000L);
        }
        if (altitude != null) {
            l.setAltitude(altitude);
        }
        return l;
    }
}

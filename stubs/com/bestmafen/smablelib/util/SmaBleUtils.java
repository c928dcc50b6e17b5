// Stand-in for the SMA watch BLE library's helpers: the watch's time zone and the phone language's watch code.
package com.bestmafen.smablelib.util;

import java.util.Locale;
import java.util.TimeZone;

public class SmaBleUtils {
    public static TimeZone getDefaultTimeZone() {
        return TimeZone.getDefault();
    }

    /** 0x00 for Chinese, 0x01 (English) for every other language. */
    public static byte getLanguageCode() {
        return "zh".equals(Locale.getDefault().getLanguage()) ? (byte) 0x00 : (byte) 0x01;
    }
}

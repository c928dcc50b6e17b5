// Stands in for the FunDo SDK's codec helpers: packed times, epoch seconds, map points and message text.
package com.obvelio.fundo;

import android.location.Location;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

public class FunDoCodec {
    /** Six bytes: year since 2000, month, day, hour, minute, second. */
    public static Calendar decodeTime(byte[] data, int offset) {
        return decodeTime(data, offset, 6);
    }

    /** The first count of the six packed time fields; the ones left out are 0. */
    public static Calendar decodeTime(byte[] data, int offset, int count) {
        int[] f = new int[6];
        for (int i = 0; i < count; i++) {
            f[i] = data[offset + i] & 0xFF;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000 + f[0], f[1] - 1, f[2], f[3], f[4], f[5]);
        return c;
    }

    public static Calendar decodeEpoch(long seconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(seconds * 1000L);
        return c;
    }

    public static Location createPoint(Calendar time, double latitude, double longitude) {
        Location l = new Location("fundo");
        if (time != null) {
            l.setTime(time.getTimeInMillis());
        }
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        return l;
    }

    public static Location createPoint(Calendar time, double latitude, double longitude, double speed) {
        Location l = createPoint(time, latitude, longitude);
        l.setSpeed((float) speed);
        return l;
    }

    public static byte[] encode(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }
}

// Stand-in for the SMA watch BLE library's sleep record: one segment of a night in one sleep mode.
package com.bestmafen.smablelib.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SmaSleep {
    public static final int MODE_DEEP = 1;
    public static final int MODE_AWAKE = 3;

    public String start;
    public String end;
    public int mode;

    /** Sorts the segments, drops empty ones and joins each segment to the one before it when they meet in the same mode. */
    public static List<SmaSleep> analyseSleeps(List<SmaSleep> sleeps) {
        List<SmaSleep> sorted = new ArrayList<>(sleeps);
        Collections.sort(sorted, Comparator.comparing(s -> s.start));
        List<SmaSleep> result = new ArrayList<>();
        for (SmaSleep sleep : sorted) {
            if (minutes(sleep.start, sleep.end) <= 0) {
                continue;
            }
            SmaSleep last = result.isEmpty() ? null : result.get(result.size() - 1);
            if (last != null && last.mode == sleep.mode && last.end.equals(sleep.start)) {
                last.end = sleep.end;
            } else {
                SmaSleep copy = new SmaSleep();
                copy.start = sleep.start;
                copy.end = sleep.end;
                copy.mode = sleep.mode;
                result.add(copy);
            }
        }
        return result;
    }

    /** Minutes of deep sleep, light sleep and awake time, in that order. */
    public static int[] getSleepStatus(List<SmaSleep> sleeps) {
        int[] minutes = new int[3];
        for (SmaSleep sleep : sleeps) {
            if (sleep.mode >= MODE_DEEP && sleep.mode <= MODE_AWAKE) {
                minutes[sleep.mode - 1] += minutes(sleep.start, sleep.end);
            }
        }
        return minutes;
    }

    private static int minutes(String start, String end) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return (int) ((format.parse(end).getTime() - format.parse(start).getTime()) / 60000);
        } catch (ParseException e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return "SmaSleep{start=" + start + ", end=" + end + ", mode=" + mode + "}";
    }
}

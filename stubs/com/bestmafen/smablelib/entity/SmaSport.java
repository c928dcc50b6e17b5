// Stand-in for the SMA watch BLE library's sport record: the watch keeps running day totals at each record time.
package com.bestmafen.smablelib.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SmaSport {
    /** Steps a minute of walking counts as one active minute. */
    private static final int STEPS_PER_ACTIVE_MINUTE = 100;

    public String time;
    public int step;
    public int calorie;
    public int distance;

    /**
     * Turns the watch's running day totals into the amounts of each period, sorted by time; periods without
     * new steps are dropped.
     */
    public static List<SmaSport> anolyseSports(List<SmaSport> sports) {
        List<SmaSport> sorted = new ArrayList<>(sports);
        Collections.sort(sorted, Comparator.comparing(s -> s.time));
        List<SmaSport> result = new ArrayList<>();
        SmaSport previous = null;
        for (SmaSport sport : sorted) {
            boolean sameDay = previous != null && previous.time.substring(0, 10).equals(sport.time.substring(0, 10));
            SmaSport period = new SmaSport();
            period.time = sport.time;
            period.step = sameDay ? sport.step - previous.step : sport.step;
            period.calorie = sameDay ? sport.calorie - previous.calorie : sport.calorie;
            period.distance = sameDay ? sport.distance - previous.distance : sport.distance;
            if (period.step > 0) {
                result.add(period);
            }
            previous = sport;
        }
        return result;
    }

    /** Active minutes of each analysed period, counted from its steps. */
    public static int[] getSportStatus(List<SmaSport> sports) {
        int[] minutes = new int[sports.size()];
        for (int i = 0; i < sports.size(); i++) {
            minutes[i] = (sports.get(i).step + STEPS_PER_ACTIVE_MINUTE - 1) / STEPS_PER_ACTIVE_MINUTE;
        }
        return minutes;
    }

    @Override
    public String toString() {
        return "SmaSport{time=" + time + ", step=" + step + ", calorie=" + calorie + ", distance=" + distance + "}";
    }
}

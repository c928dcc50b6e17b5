/*
 * Holds one day's aggregated TimeSpanStats together with its raw Readings and a start time;
 * WeekStats keeps one per date and turns it into a JSON record.
 */
package com.dalravel.fitness.stats;

public class DayStats {
    /**
     * The constructor leaves this at 0 until the setter is called; WeekStats emits it as the day's
     * timestamp.
     */
    private long startInMilliseconds;
    private TimeSpanStats timeSpanStats;
    private Readings readings;

    public DayStats(TimeSpanStats timeSpanStats, Readings readings) {
        this.timeSpanStats = timeSpanStats;
        this.readings = readings;
    }

    public TimeSpanStats getTimeSpanStats() {
        return timeSpanStats;
    }

    public void setTimeSpanStats(TimeSpanStats timeSpanStats) {
        this.timeSpanStats = timeSpanStats;
    }

    public Readings getReadings() {
        return readings;
    }

    public void setReadings(Readings readings) {
        this.readings = readings;
    }

    /**
     * Delegates to Readings, so readings must be non-null here.
     */
    public boolean hasReadings() {
        return readings.hasReadings();
    }

    public long getStartInMilliseconds() {
        return startInMilliseconds;
    }

    public void setStartInMilliseconds(long startInMilliseconds) {
        this.startInMilliseconds = startInMilliseconds;
    }
}

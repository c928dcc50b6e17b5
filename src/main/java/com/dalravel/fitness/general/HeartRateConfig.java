package com.dalravel.fitness.general;

/**
 * The heart-rate measuring settings shared by the watch modules: whether the watch measures on its
 * own, the hours of the measuring window (minute 0 of startHour to minute 59 of endHour) and the
 * interval in minutes. Until JS sets them the watch measures all day at the default detection
 * interval.
 */
public class HeartRateConfig {

    private static HeartRateConfig instance;

    private boolean enabled = true;
    private int startHour = 0;
    private int endHour = 23;
    private int interval = GeneralConstants.HEART_RATE_DETECTION_INTERVAL;

    private HeartRateConfig() {
    }

    public static synchronized HeartRateConfig getInstance() {
        if (instance == null) {
            instance = new HeartRateConfig();
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getEndHour() {
        return endHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }
}

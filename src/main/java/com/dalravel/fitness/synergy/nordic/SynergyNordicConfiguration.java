/*
 * Process-wide singleton caching the device configuration as loosely typed maps, a list of alarm
 * maps and two int settings. updateState replaces all ten values at once from a positional varargs
 * array. The getters hand out the stored references, so a caller that edits a returned map edits
 * the cached state. Only getInstance and updateState are synchronized; the plain getters and
 * setters are not.
 */
package com.dalravel.fitness.synergy.nordic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import trikita.log.Log;

public class SynergyNordicConfiguration {
    /**
     * The single instance, created lazily by getInstance.
     */
    private static SynergyNordicConfiguration instance;

    /**
     * Every map field starts empty rather than null, so toString and readers work before any
     * update. updateState later stores whatever the caller passed.
     */
    private ArrayList<HashMap<String, Object>> alarmClock = new ArrayList<>();
    private HashMap<String, Object> sedentaryReminder = new HashMap<>();
    private HashMap<String, Object> user = new HashMap<>();
    /**
     * The int settings start at REMINDER_MODE_NONE (0) and DEFAULT_GOAL_SETTING (10000).
     */
    private int reminderMode = SynergyNordicBLEConstants.REMINDER_MODE_NONE;
    private HashMap<String, Object> doNotDisturb = new HashMap<>();
    private HashMap<String, Object> heartRateDetection = new HashMap<>();
    private HashMap<String, Object> system = new HashMap<>();
    private HashMap<String, Object> drinkingReminder = new HashMap<>();
    private int goalSetting = SynergyNordicBLEConstants.DEFAULT_GOAL_SETTING;
    private HashMap<String, Object> gesture = new HashMap<>();

    /**
     * Private constructor, so getInstance is the only way to get an object.
     */
    private SynergyNordicConfiguration() {}

    /**
     * Synchronized so that two threads making the first call together cannot each build their own
     * instance.
     */
    public static synchronized SynergyNordicConfiguration getInstance() {
        if (instance == null)
            instance = new SynergyNordicConfiguration();
        return instance;
    }

    public ArrayList<HashMap<String, Object>> getAlarmClock() {
        return alarmClock;
    }

    public void setAlarmClock(ArrayList<HashMap<String, Object>> alarmClock) {
        this.alarmClock = alarmClock;
    }

    public HashMap<String, Object> getSedentaryReminder() {
        return sedentaryReminder;
    }

    public void setSedentaryReminder(HashMap<String, Object> sedentaryReminder) {
        this.sedentaryReminder = sedentaryReminder;
    }

    public HashMap<String, Object> getUser() {
        return user;
    }

    public void setUser(HashMap<String, Object> user) {
        this.user = user;
    }

    public int getReminderMode() {
        return reminderMode;
    }

    public void setReminderMode(int reminderMode) {
        this.reminderMode = reminderMode;
    }

    public HashMap<String, Object> getDoNotDisturb() {
        return doNotDisturb;
    }

    public void setDoNotDisturb(HashMap<String, Object> doNotDisturb) {
        this.doNotDisturb = doNotDisturb;
    }

    public HashMap<String, Object> getHeartRateDetection() {
        return heartRateDetection;
    }

    public void setHeartRateDetection(HashMap<String, Object> heartRateDetection) {
        this.heartRateDetection = heartRateDetection;
    }

    public HashMap<String, Object> getSystem() {
        return system;
    }

    public void setSystem(HashMap<String, Object> system) {
        this.system = system;
    }

    public HashMap<String, Object> getDrinkingReminder() {
        return drinkingReminder;
    }

    public void setDrinkingReminder(HashMap<String, Object> drinkingReminder) {
        this.drinkingReminder = drinkingReminder;
    }

    public int getGoalSetting() {
        return goalSetting;
    }

    public void setGoalSetting(int goalSetting) {
        this.goalSetting = goalSetting;
    }

    public HashMap<String, Object> getGesture() {
        return gesture;
    }

    public void setGesture(HashMap<String, Object> gesture) {
        this.gesture = gesture;
    }

    /**
     * One labelled line per setting. Maps print through HashMap's own toString, so the order of
     * their keys is not fixed.
     */
    @Override
    public String toString() {
        return "AlarmClock: " + getAlarmClock() + "\n" +
                "SedentaryReminder: " + getSedentaryReminder() + "\n" +
                "User: " + getUser() + "\n" +
                "ReminderMode: " + getReminderMode() + "\n" +
                "DoNotDisturb: " + getDoNotDisturb() + "\n" +
                "HeartRateDetection: " + getHeartRateDetection() + "\n" +
                "System: " + getSystem() + "\n" +
                "DrinkingReminder: " + getDrinkingReminder() + "\n" +
                "GoalSetting: " + getGoalSetting() + "\n" +
                "Gesture: " + getGesture() + "\n";
    }

    /**
     * Expects exactly this order: alarms, sedentary, user, reminder mode, do-not-disturb,
     * heart-rate detection, system, drinking, goal, gesture. An empty call or fewer than ten
     * arguments throws ArrayIndexOutOfBoundsException. A wrong type throws ClassCastException.
     * Either way the setters that already ran keep their new values. The generic casts check only
     * ArrayList or HashMap, not the types of the entries.
     */
    public synchronized void updateState(final Object... configuration) {
        // An empty string in the first slot means there is no configuration: it is logged and
        // nothing is replaced.
        if (configuration[0] instanceof String && configuration[0].equals("")) {
            Log.d("Cannot updateState with objects: " + Arrays.toString(configuration));
            return;
        }
        setAlarmClock((ArrayList<HashMap<String, Object>>) configuration[0]);
        setSedentaryReminder((HashMap<String, Object>) configuration[1]);
        setUser((HashMap<String, Object>) configuration[2]);
        // Casting an Object to int unboxes an Integer. A null here throws NullPointerException,
        // and any other type throws ClassCastException.
        setReminderMode((int) configuration[3]);
        setDoNotDisturb((HashMap<String, Object>) configuration[4]);
        setHeartRateDetection((HashMap<String, Object>) configuration[5]);
        setSystem((HashMap<String, Object>) configuration[6]);
        setDrinkingReminder((HashMap<String, Object>) configuration[7]);
        setGoalSetting((int) configuration[8]);
        setGesture((HashMap<String, Object>) configuration[9]);

        // Logs the whole state after each full update.
        Log.d(toString());
    }

}

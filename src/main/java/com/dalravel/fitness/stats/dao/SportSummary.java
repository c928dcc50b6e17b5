/*
 * Plain mutable holder of four int totals, with a getter and setter apiece. No validation happens,
 * so any value, including a negative one, is stored exactly as given. A fresh instance reads zero
 * for every total until its setter is called.
 */
package com.dalravel.fitness.stats.dao;

/**
 * One day's pedometer totals as the tracker reports them.
 */
public class SportSummary {
    private int activityDuration;
    private int steps;
    private int calories;
    private int distance;

    public int getActivityDuration() {
        return activityDuration;
    }

    public void setActivityDuration(int activityDuration) {
        this.activityDuration = activityDuration;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getCalories() {
        return calories;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }
}

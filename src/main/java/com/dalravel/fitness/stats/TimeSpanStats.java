/*
 * Holds one time span's summary numbers (heart rate, activity zones, pedometer values, sleep
 * breakdown, SpO2) as int fields and converts them to and from a flat Gson JsonObject. The nested
 * Property enum supplies the JSON key for each field, and both setFromJsonObject and toJsonObject
 * go through it, so the two directions use the same keys. toJsonObject always writes all sixteen
 * fields, so feeding its output to setFromJsonObject on a fresh instance gives an object equal
 * under equals and hashCode, which compare the same sixteen fields.
 */
package com.dalravel.fitness.stats;

import com.google.gson.JsonObject;

import java.util.Objects;

public class TimeSpanStats {
    /**
     * Every field starts at 0, so a value that was never received cannot be told apart from a real
     * 0 in the JSON output or in equals.
     */
    private int heartRate = 0;
    private int heartRateResting = 0;
    private int cardioMinutes = 0;
    private int peakMinutes = 0;
    private int fatburnMinutes = 0;
    private int steps = 0;  // Pedometer steps
    private int distance = 0; // Pedometer distance
    private int calories = 0; // Pedometer calories

    private int activityDuration = 0;
    /**
     * Paired with sleepEndMinute; each has its own JSON key and neither is range-checked, so a
     * value such as 25 passes through unchanged.
     */
    private int sleepEndHour = 0;
    private int sleepEndMinute = 0;
    private int awakeMinutes = 0;
    private int lightSleepMinutes = 0;
    private int deepSleepMinutes = 0;
    /**
     * Stored as given rather than computed from the awake, light and deep counts, so nothing keeps
     * it equal to their sum.
     */
    private int totalSleepMinutes = 0;
    /**
     * Read and written under the JSON key spO2Level, not spo2.
     */
    private int spo2 = 0;

    public int getHeartRateResting() {
        return heartRateResting;
    }

    public void setHeartRateResting(int heartRateResting) {
        this.heartRateResting = heartRateResting;
    }

    public int getSpo2() {
        return spo2;
    }

    public void setSpo2(int spo2) {
        this.spo2 = spo2;
    }

    public int getCardioMinutes() {
        return cardioMinutes;
    }

    public void setCardioMinutes(int cardioMinutes) {
        this.cardioMinutes = cardioMinutes;
    }

    public int getPeakMinutes() {
        return peakMinutes;
    }

    public void setPeakMinutes(int peakMinutes) {
        this.peakMinutes = peakMinutes;
    }

    public int getFatburnMinutes() {
        return fatburnMinutes;
    }

    public void setFatburnMinutes(int fatburnMinutes) {
        this.fatburnMinutes = fatburnMinutes;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getDistance() { return distance; }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getCalories() {
        return calories;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public int getActivityDuration() {
        return activityDuration;
    }

    public void setActivityDuration(int activityDuration) {
        this.activityDuration = activityDuration;
    }

    public int getSleepEndHour() { return sleepEndHour; }

    public void setSleepEndHour(int sleepEndHour) { this.sleepEndHour = sleepEndHour; }

    public int getSleepEndMinute() {
        return sleepEndMinute;
    }

    public void setSleepEndMinute(int sleepEndMinute) {
        this.sleepEndMinute = sleepEndMinute;
    }

    public int getAwakeMinutes() {
        return awakeMinutes;
    }

    public void setAwakeMinutes(int awakeMinutes) {
        this.awakeMinutes = awakeMinutes;
    }

    public int getLightSleepMinutes() {
        return lightSleepMinutes;
    }

    public void setLightSleepMinutes(int lightSleepMinutes) {
        this.lightSleepMinutes = lightSleepMinutes;
    }

    public int getDeepSleepMinutes() {
        return deepSleepMinutes;
    }

    public void setDeepSleepMinutes(int deepSleepMinutes) {
        this.deepSleepMinutes = deepSleepMinutes;
    }

    public int getTotalSleepMinutes() {
        return totalSleepMinutes;
    }

    public void setTotalSleepMinutes(int totalSleepMinutes) {
        this.totalSleepMinutes = totalSleepMinutes;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    /************** Methods ***************/

    public void setFromJsonObject(JsonObject jsonObject) {

        // Walks every Property constant and overwrites only the fields whose key is present, so
        // absent keys keep their current values; calling it with {"steps":500} and then
        // {"calories":20} leaves steps at 500 and calories at 20.
        for (Property property : Property.values()) {
            // A key holding JSON null passes this check, because Gson returns JsonNull rather than
            // null, and getAsInt then throws UnsupportedOperationException.
            if (jsonObject.get(property.value) != null) {
                switch (property) {
                    case HEART_RATE:
                        // getAsInt also parses numeric strings, so "72" sets 72, while text such
                        // as "n/a" throws NumberFormatException and stops the loop after earlier
                        // fields in enum order have already changed.
                        setHeartRate(jsonObject.get(property.value).getAsInt());
                        break;
                    case HEART_RATE_RESTING:
                        setHeartRateResting(jsonObject.get(property.value).getAsInt());
                        break;
                    case CARDIO_MINUTES:
                        setCardioMinutes(jsonObject.get(property.value).getAsInt());
                        break;
                    case PEAK_MINUTES:
                        setPeakMinutes(jsonObject.get(property.value).getAsInt());
                        break;
                    case FATBURN_MINUTES:
                        setFatburnMinutes(jsonObject.get(property.value).getAsInt());
                        break;
                    case STEPS:
                        setSteps(jsonObject.get(property.value).getAsInt());
                        break;
                    case SPO2:
                        setSpo2(jsonObject.get(property.value).getAsInt());
                        break;
                    case DISTANCE:
                        setDistance(jsonObject.get(property.value).getAsInt());
                        break;
                    case CALORIES:
                        setCalories(jsonObject.get(property.value).getAsInt());
                        break;
                    case ACTIVITY_DURATION:
                        setActivityDuration(jsonObject.get(property.value).getAsInt());
                        break;
                    case SLEEP_END_HOUR:
                        setSleepEndHour(jsonObject.get(property.value).getAsInt());
                        break;
                    case SLEEP_END_MINUTE:
                        setSleepEndMinute(jsonObject.get(property.value).getAsInt());
                        break;
                    case AWAKE_MINUTES:
                        setAwakeMinutes(jsonObject.get(property.value).getAsInt());
                        break;
                    case LIGHT_SLEEP_MINUTES:
                        setLightSleepMinutes(jsonObject.get(property.value).getAsInt());
                        break;
                    case DEEP_SLEEP_MINUTES:
                        setDeepSleepMinutes(jsonObject.get(property.value).getAsInt());
                        break;
                    case TOTAL_SLEEP_MINUTES:
                        setTotalSleepMinutes(jsonObject.get(property.value).getAsInt());
                        break;
                    // Each of the sixteen constants has its own case, so this is reached only by a
                    // constant added without one, and that constant's key is then silently
                    // ignored.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Writes all sixteen keys every time, zeros included, so a consumer always sees the full set;
     * for example, steps 8000 with nothing else set gives "steps":8000 plus fifteen keys holding
     * 0.
     */
    public JsonObject toJsonObject() {
        JsonObject result = new JsonObject();

        // JSON key order follows these calls, grouped as pedometer, activity, sleep and then heart
        // rate, which differs from the enum order used when reading.
        result.addProperty(Property.STEPS.getValue(), getSteps());
        result.addProperty(Property.SPO2.getValue(), getSpo2());
        result.addProperty(Property.CALORIES.getValue(), getCalories());
        result.addProperty(Property.DISTANCE.getValue(), getDistance());

        result.addProperty(Property.ACTIVITY_DURATION.getValue(), getActivityDuration());

        result.addProperty(Property.SLEEP_END_HOUR.getValue(), getSleepEndHour());
        result.addProperty(Property.SLEEP_END_MINUTE.getValue(), getSleepEndMinute());
        result.addProperty(Property.AWAKE_MINUTES.getValue(), getAwakeMinutes());
        result.addProperty(Property.LIGHT_SLEEP_MINUTES.getValue(), getLightSleepMinutes());
        result.addProperty(Property.DEEP_SLEEP_MINUTES.getValue(), getDeepSleepMinutes());
        result.addProperty(Property.TOTAL_SLEEP_MINUTES.getValue(), getTotalSleepMinutes());

        result.addProperty(Property.HEART_RATE.getValue(), getHeartRate());
        result.addProperty(Property.HEART_RATE_RESTING.getValue(), getHeartRateResting());
        result.addProperty(Property.CARDIO_MINUTES.getValue(), getCardioMinutes());
        result.addProperty(Property.PEAK_MINUTES.getValue(), getPeakMinutes());
        result.addProperty(Property.FATBURN_MINUTES.getValue(), getFatburnMinutes());

        return result;
    }

    @Override
    public boolean equals (Object o) {
        if (this == o) return true;
        // The getClass test means an instance of a subclass is never equal to a TimeSpanStats,
        // even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        TimeSpanStats that = (TimeSpanStats) o;
        // All sixteen fields take part, so a field added to the class must be added here and in
        // hashCode to keep the two consistent.
        return heartRate == that.heartRate &&
                heartRateResting == that.heartRateResting &&
                cardioMinutes == that.cardioMinutes &&
                peakMinutes == that.peakMinutes &&
                fatburnMinutes == that.fatburnMinutes &&
                steps == that.steps &&
                distance == that.distance &&
                calories == that.calories &&
                activityDuration == that.activityDuration &&
                sleepEndHour == that.sleepEndHour &&
                sleepEndMinute == that.sleepEndMinute &&
                awakeMinutes == that.awakeMinutes &&
                lightSleepMinutes == that.lightSleepMinutes &&
                deepSleepMinutes == that.deepSleepMinutes &&
                totalSleepMinutes == that.totalSleepMinutes &&
                spo2 == that.spo2;
    }

    @Override
    public int hashCode () {
        // Hashes the same sixteen fields as equals, boxing each int, so equal objects give equal
        // hashes.
        return Objects.hash(
                heartRate,
                heartRateResting,
                cardioMinutes,
                peakMinutes,
                fatburnMinutes,
                steps,
                distance,
                calories,
                activityDuration,
                sleepEndHour,
                sleepEndMinute,
                awakeMinutes,
                lightSleepMinutes,
                deepSleepMinutes,
                totalSleepMinutes,
                spo2
        );
    }

    /**
     * Maps each field to its JSON key; changing a string here changes both the keys read by
     * setFromJsonObject and the keys written by toJsonObject.
     */
    public enum Property {
        HEART_RATE("heartRate"),
        HEART_RATE_RESTING("heartRateResting"),
        CARDIO_MINUTES("cardioMinutes"),
        PEAK_MINUTES("peakMinutes"),
        FATBURN_MINUTES("fatburnMinutes"),
        STEPS("steps"),
        SPO2("spO2Level"),
        DISTANCE("distance"),
        CALORIES("calories"),
        ACTIVITY_DURATION("activityDuration"),
        SLEEP_END_HOUR("sleepEndHour"),
        SLEEP_END_MINUTE("sleepEndMinute"),
        AWAKE_MINUTES("awakeMinutes"),
        LIGHT_SLEEP_MINUTES("lightSleepMinutes"),
        DEEP_SLEEP_MINUTES("deepSleepMinutes"),
        TOTAL_SLEEP_MINUTES("totalSleepMinutes");

        /**
         * Each constant exists once per JVM, so setValue changes the key for every TimeSpanStats,
         * in both reading and writing, from then on.
         */
        protected String value;

        public String getValue() {
            return value;
        }
        public void setValue(String value) {
            this.value = value;
        }


        Property(String value) {
            this.value = value;
        }
    }
}

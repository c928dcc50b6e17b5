/*
 * Collects raw sleep, heart-rate and SpO2 records as Gson JsonObjects for one day and flattens
 * them into a single JSON array for export.
 */
package com.dalravel.fitness.stats;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class Readings {
    /**
     * Each list starts empty and mutable; the setters store the passed list itself in place of the
     * old one.
     */
    List<JsonObject> sleepItems = new ArrayList<>();
    List<JsonObject> heartRateItems = new ArrayList<>();
    List<JsonObject> spo2Items = new ArrayList<>();

    public List<JsonObject> getSleepItems() {
        return sleepItems;
    }

    public void setSleepItems(List<JsonObject> sleepItems) {
        this.sleepItems = sleepItems;
    }

    public List<JsonObject> getHeartRateItems() {
        return heartRateItems;
    }

    public List<JsonObject> getSpo2Items() {
        return spo2Items;
    }

    public void setSpo2Items(List<JsonObject> spo2Items) {
        this.spo2Items = spo2Items;
    }

    public void setHeartRateItems(List<JsonObject> heartRateItems) {
        this.heartRateItems = heartRateItems;
    }

    /**
     * Only the heart-rate and sleep lists count, so a day holding just SpO2 items reports false
     * and WeekStats leaves its readings out.
     */
    public boolean hasReadings() {
        return !(getHeartRateItems().isEmpty() && getSleepItems().isEmpty());
    }

    public JsonArray toJsonArray() {
        Gson gson = new Gson();
        // Concatenates in a fixed order: with 2 sleep, 1 heart-rate and 0 SpO2 items the result
        // has 3 elements, sleep first.
        JsonArray result = gson.toJsonTree(getSleepItems()).getAsJsonArray();
        result.addAll(gson.toJsonTree(getHeartRateItems()).getAsJsonArray());
        result.addAll(gson.toJsonTree(getSpo2Items()).getAsJsonArray());
        return result;
    }

}

/*
 * Maps calendar dates to DayStats, creating empty entries on demand, and exports the whole set as
 * a React Native WritableArray with one JSON-derived map per date.
 */
package com.dalravel.fitness.stats;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.google.gson.JsonObject;
import com.dalravel.fitness.general.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

import org.joda.time.LocalDate;

public class WeekStats {

    /**
     * Because this is a HashMap, toWritableArray emits days in no guaranteed order rather than by
     * date.
     */
    private final HashMap<LocalDate, DayStats> hashMap = new HashMap<>();

    public int size() {
        return hashMap.size();
    }

    public boolean isEmpty() {
        return hashMap.isEmpty();
    }

    /**
     * Never returns null: a missing date is first filled with an empty DayStats, so even a read
     * grows size() by one for a new key.
     */
    public DayStats get(LocalDate key) {
        ensureKeyExists(key);
        return hashMap.get(key);
    }

    public DayStats put(LocalDate key, DayStats value) {
        return hashMap.put(key, value);
    }

    public Set<LocalDate> keySet() {
        return hashMap.keySet();
    }

    public Collection<DayStats> values() {
        return hashMap.values();
    }

    public WritableArray toWritableArray() {
        WritableArray result = Arguments.createArray();
        for (LocalDate key : keySet()) {
            JsonObject syncDataOfDay = createSyncDataOfDay(key);
            result.pushMap(Utils.convertJsonToMap(syncDataOfDay));
        }
        return result;
    }

    /************** Methods ***************/

    private JsonObject createSyncDataOfDay(LocalDate key) {
        JsonObject jsonObject = new JsonObject();
        DayStats dayStats = this.get(key);
        TimeSpanStats timeSpanStats = dayStats.getTimeSpanStats();
        JsonObject stats = timeSpanStats.toJsonObject();
        jsonObject.add("stats", stats);

        // The readings key is left out unless heart-rate or sleep items exist; stats and timestamp
        // are always present.
        if (dayStats.hasReadings()) {
            jsonObject.add("readings", dayStats.getReadings().toJsonArray());
        }
        jsonObject.addProperty("timestamp", dayStats.getStartInMilliseconds());

        return jsonObject;
    }

    private void ensureKeyExists(LocalDate key) {
        // Also replaces a key that was explicitly mapped to null through put.
        if (hashMap.get(key) == null) {
            hashMap.put(key, new DayStats(new TimeSpanStats(), new Readings()));
        }
    }

}

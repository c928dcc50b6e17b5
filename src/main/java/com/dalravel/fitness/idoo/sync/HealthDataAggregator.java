/*
 * Serves as the success, failure and progress listener of a sync. On success it builds per-day
 * stats from device data stored locally and emits them to JS. For each of the last SYNC_DAY_AMOUNT
 * days it reads heart rate, sleep, sport and SpO2 records through the local data adapter and turns
 * them into JSON readings and summary properties. These are written into that day's WeekStats
 * entry. Raw heart rate samples are stored as successive offsets and are folded into averaged
 * 15-minute readings. Both outcomes end with a syncComplete event that carries the current time.
 */
package com.dalravel.fitness.idoo.sync;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.google.gson.JsonObject;
import com.vallelia.ble.data.manage.database.HealthHeartRate;
import com.vallelia.ble.data.manage.database.HealthHeartRateItem;
import com.vallelia.ble.data.manage.database.HealthHeartRateSecond;
import com.vallelia.ble.data.manage.database.HealthHeartRateSecondItem;
import com.vallelia.ble.data.manage.database.HealthSleep;
import com.vallelia.ble.data.manage.database.HealthSleepItem;
import com.vallelia.ble.data.manage.database.HealthSpO2Item;
import com.vallelia.ble.data.manage.database.HealthSport;
import com.dalravel.fitness.general.GeneralConstants;
import com.dalravel.fitness.general.ReactNativeAdapter;
import com.dalravel.fitness.general.Utils;
import com.dalravel.fitness.idoo.LocalDataManagerAdapter;
import com.dalravel.fitness.stats.TimeSpanStats;
import com.dalravel.fitness.stats.WeekStats;
import com.dalravel.fitness.stats.dao.HeartRateItem;
import com.dalravel.fitness.stats.dao.HeartRateSummary;
import com.dalravel.fitness.stats.dao.SleepSummary;
import com.dalravel.fitness.stats.dao.SpO2Summary;
import com.dalravel.fitness.stats.dao.SportSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.joda.time.LocalDate;

public class HealthDataAggregator implements OnSuccess, OnFailure, OnProgress {
    /**
     * 15 minutes in milliseconds: 15 * 60 * 1000 = 900000.
     */
    public static final int FIFTEEN_MINUTES = timeOffsetInMillis(15, 60);
    private final ReactNativeAdapter reactNativeAdapter;
    private final LocalDataManagerAdapter localDataManagerAdapter;

    public HealthDataAggregator(ReactNativeAdapter reactNativeAdapter,
                                LocalDataManagerAdapter localDataManagerAdapter) {

        this.reactNativeAdapter = reactNativeAdapter;
        this.localDataManagerAdapter = localDataManagerAdapter;
    }

    @Override
    public void handleSuccess() {
        // The result is emitted before syncComplete, so listeners get the data ahead of the
        // completion event.
        emitResult(createWeekStats().toWritableArray());
        emitSyncComplete();
    }

    @Override
    public void handleFailure() {
        // On failure, progress is set to 100 and an empty array is sent, so the same result and
        // completion events still fire.
        emitProgress(100);
        emitResult(Arguments.createArray());
        emitSyncComplete();
    }

    @Override
    public void handleProgress(int progress) {
        emitProgress(progress);
    }

    WeekStats createWeekStats() {
        WeekStats weekStats = new WeekStats();
        // Starts SYNC_DAY_AMOUNT days back and adds a day before each pass. The covered days
        // therefore run up to and including today. With 7, for example, they run from six days ago
        // through today.
        LocalDate day = LocalDate.now().minusDays(GeneralConstants.SYNC_DAY_AMOUNT);
        for (int i = 1; i <= GeneralConstants.SYNC_DAY_AMOUNT; i++) {
            day = day.plusDays(1);
            processHeartRateDayStats(weekStats, day);
            processSleepDayStats(weekStats, day);
            processSportDayStats(weekStats, day);
            processSpO2DayStats(weekStats, day);
            // Set on every covered day, even one with no stored data. It uses the start of the day
            // in the default time zone.
            weekStats.get(day).setStartInMilliseconds(day.toDateTimeAtStartOfDay().getMillis());
        }
        return weekStats;
    }

    private void processSpO2DayStats(WeekStats weekStats, LocalDate day) {
        SpO2Summary summary = createSpo2Summary(day);
        if (summary != null) {
            List<JsonObject> spo2Items = createSpo2Readings(summary);
            JsonObject spo2Stats = createSpo2Stats(spo2Items);
            weekStats.get(day).getTimeSpanStats().setFromJsonObject(spo2Stats);
        }
    }

    /**
     * A zero value adds nothing to the sum, but it is taken out of the count, so zeros do not pull
     * the average down. For example, 96, 0 and 98 give 194 / 2 = 97.
     */
    private JsonObject createSpo2Stats(List<JsonObject> spo2Items) {
        int counter = spo2Items.size();
        int spo2Sum = 0;
        for (JsonObject properties : spo2Items) {
            int spo2 = properties.get("value").getAsInt();
            spo2Sum += spo2;
            if (spo2 == 0) {
                counter--;
            }
        }
        int spo2Average = calculateSpo2Average(spo2Sum, counter);

        JsonObject spo2Stats = new JsonObject();
        spo2Stats.addProperty(TimeSpanStats.Property.SPO2.getValue(), spo2Average);

        return spo2Stats;
    }

    private List<JsonObject> createSpo2Readings(SpO2Summary spO2Summary) {
        List<JsonObject> list = new ArrayList<>();
        for (HealthSpO2Item spo2Item : spO2Summary.getItems()) {
            // Each SpO2 value becomes a type 5 reading with timestamp 0. Only the value field is
            // read afterwards, by createSpo2Stats.
            list.add(createReadingsJsonObject(0, spo2Item.value, 5, "value"));
        }
        return list;
    }

    private SpO2Summary createSpo2Summary(LocalDate day) {
        // Only the presence of the day's SpO2 record decides whether a summary exists. The items
        // come from a separate per-day query.
        if (localDataManagerAdapter.getHealthSpO2ByDay(day) != null) {
            List<HealthSpO2Item> spO2Item = localDataManagerAdapter.getHealthSpO2ItemByDay(day);
            SpO2Summary spO2Summary = new SpO2Summary();
            spO2Summary.setItems(spO2Item);
            return spO2Summary;
        }
        return null;
    }

    private int calculateSpo2Average(int spo2Sum, int itemsCount) {
        // A day with no items, or only zero values, gives 0 instead of dividing by zero.
        return itemsCount == 0 ? 0 : spo2Sum / itemsCount;
    }

    private void processHeartRateDayStats(WeekStats weekStats, LocalDate day) {
        HeartRateSummary heartRateSummary = createHeartRateSummary(day);
        if (heartRateSummary != null) {
            List<JsonObject> heartRateReadings = createHeartRateReadings(heartRateSummary);
            JsonObject heartRateStats = createHeartRateStats(heartRateReadings, heartRateSummary);
            // The 15-minute readings are stored as the day's heart rate items. The same readings
            // are averaged into the day's stats.
            weekStats.get(day).getReadings().setHeartRateItems(heartRateReadings);
            weekStats.get(day).getTimeSpanStats().setFromJsonObject(heartRateStats);
        }
    }

    private void processSportDayStats(WeekStats weekStats, LocalDate day) {
        SportSummary sportSummary = createSportSummary(day);
        if (sportSummary != null) {
            JsonObject sportStats = createSportStats(sportSummary);
            weekStats.get(day).getTimeSpanStats().setFromJsonObject(sportStats);
        }
    }

    List<JsonObject> createHeartRateReadings(HeartRateSummary heartRateSummary) {
        List<HeartRateItem> heartRates = heartRateSummary.getHeartRates();
        // With a positive multiplier the list is reversed in place, which also reorders the
        // summary's own list. The backward loop in createHeartRateReadingsOfDay then visits the
        // items in stored order. With a negative multiplier that loop visits the last stored item
        // first.
        boolean reverse = heartRateSummary.getMultiplier() > 0;
        if (reverse) {
            Collections.reverse(heartRates);
        }
        return createHeartRateReadingsOfDay(heartRateSummary, heartRates, reverse);
    }

    private List<JsonObject> createHeartRateReadingsOfDay(HeartRateSummary heartRateSummary,
                                                          List<HeartRateItem> heartRates, boolean reverse) {
        List<JsonObject> readingsOfDay = new ArrayList<>();
        List<HeartRateItem> fifteenMinutesChunk = new ArrayList<>();
        int offsetSum = 0;
        long startOfChunk = 0;
        long endOfChunk = 0;
        for (int i = heartRates.size() - 1; i >= 0; i--) {
            HeartRateItem heartRateItem = heartRates.get(i);
            // Offsets are gaps between successive items. The running sum gives each item's
            // distance from the summary's start offset.
            offsetSum += heartRateItem.getOffset();
            long pointInTime = getPointInTimeOfHearRateItem(heartRateSummary, offsetSum);

            // An item whose computed time falls outside the summary's day is skipped. It neither
            // opens nor closes a chunk.
            if (isOnSameDay(heartRateSummary.getStartOfDayInMilliseconds(), pointInTime)) {
                // The first item inside the day opens a chunk spanning 15 minutes from its time.
                // Items strictly inside the chunk join it. The first item outside closes it as one
                // averaged reading, timestamped at the chunk start, and opens a new chunk. For
                // example, per-minute items at 5, 10 and 20 minutes: the chunk opened at 5 ends at
                // 20, so 10 joins it. The item at 20 closes a reading at 5 minutes and starts a
                // new chunk.
                if (fifteenMinutesChunk.isEmpty()) {
                    endOfChunk = calculateEndtimeChunk(pointInTime, FIFTEEN_MINUTES, reverse);
                    fifteenMinutesChunk.add(heartRateItem);
                    startOfChunk = pointInTime;
                } else if (isInsideChunk(reverse, startOfChunk, endOfChunk, pointInTime)) {
                    fifteenMinutesChunk.add(heartRateItem);
                } else {
                    readingsOfDay.add(createReadingsJsonObject(startOfChunk, getAverageHrValue(fifteenMinutesChunk), 3, "heartRate"));
                    fifteenMinutesChunk.clear();
                    endOfChunk = calculateEndtimeChunk(pointInTime, FIFTEEN_MINUTES, reverse);
                    startOfChunk = pointInTime;
                    fifteenMinutesChunk.add(heartRateItem);
                }
            }
        }
        // The loop never closes the last open chunk, so it is flushed here as a final reading.
        if (!fifteenMinutesChunk.isEmpty()) {
            readingsOfDay.add(createReadingsJsonObject(startOfChunk, getAverageHrValue(fifteenMinutesChunk), 3, "heartRate"));
        }
        return readingsOfDay;
    }

    private long getPointInTimeOfHearRateItem(HeartRateSummary heartRateSummary, int offsetSum) {
        int multiplier = heartRateSummary.getMultiplier();
        int timeFactor = heartRateSummary.getTimeFactor();

        // Converts the start offset and the scaled offset sum to milliseconds. For example,
        // per-minute data with start offset 0 and offset sum 30 lands 30 * 60 * 1000 = 1800000 ms
        // after the start of the day. In per-second data with multiplier -1, start offset 3600 and
        // offset sum 120 land at 3600000 - 120000 = 3480000 ms.
        int startOffset = timeOffsetInMillis(heartRateSummary.getStartOffset(), timeFactor);
        int offset = multiplier * timeOffsetInMillis(offsetSum, timeFactor);

        return heartRateSummary.getStartOfDayInMilliseconds() + startOffset + offset;
    }

    private int getAverageHrValue(List<HeartRateItem> heartRates) {
        int sum = 0;
        for (HeartRateItem heartRateItem : heartRates) {
            sum += heartRateItem.getHrValue();
        }
        // Integer average. It is called only on chunks that hold at least one item.
        return sum / heartRates.size();
    }

    private HeartRateSummary createHeartRateSummary(LocalDate day) {
        if (isV3HeartRateData()) {
            return createV3HeartRateSummary(localDataManagerAdapter.getHealthHeartRateSecondByDay(day));
        }
        return createNotV3HeartRateSummary(localDataManagerAdapter.getHealthHeartRateByDay(day),
                localDataManagerAdapter.getHealthHeartRateItemByDay(day));
    }

    private boolean isV3HeartRateData() {
        // The device's support flag chooses between per-second (V3) and per-minute heart rate
        // records.
        return localDataManagerAdapter.getSupportFunctionInfo().ex_main4_v3_hr_data;
    }

    private HeartRateSummary createNotV3HeartRateSummary(HealthHeartRate healHeartRate,
                                                         List<HealthHeartRateItem> heartRateItems) {
        if (healHeartRate != null) {
            HeartRateSummary heartRateSummary = new HeartRateSummary();
            heartRateSummary.setYear(healHeartRate.getYear());
            heartRateSummary.setMonth(healHeartRate.getMonth());
            heartRateSummary.setDay(healHeartRate.getDay());

            for (HealthHeartRateItem heartRateItem : heartRateItems) {
                HeartRateItem heartRateNext = new HeartRateItem();
                heartRateNext.setOffset(heartRateItem.getOffsetMinute());
                heartRateNext.setHrValue(heartRateItem.getHeartRaveValue());
                heartRateSummary.getHeartRates().add(heartRateNext);
            }

            heartRateSummary.setAerobicMins(healHeartRate.getAerobic_mins());
            heartRateSummary.setSilentHeart(healHeartRate.getSilentHeart());
            heartRateSummary.setBurnFatMins(healHeartRate.getBurn_fat_mins());
            heartRateSummary.setLimitMins(healHeartRate.getLimit_mins());
            heartRateSummary.setStartOffset(healHeartRate.getStartTime());
            heartRateSummary.setStartOfDayInMilliseconds(healHeartRate.getDate().getTime());
            // Per-minute data: each offset unit is 60 seconds, and offsets count forward from the
            // start time.
            heartRateSummary.setTimeFactor(60);
            heartRateSummary.setMultiplier(1);
            return heartRateSummary;
        }
        return null;
    }

    private HeartRateSummary createV3HeartRateSummary(HealthHeartRateSecond healthHeartRateSecond) {
        if (healthHeartRateSecond != null) {
            HeartRateSummary heartRateSummary = new HeartRateSummary();
            heartRateSummary.setYear(healthHeartRateSecond.getYear());
            heartRateSummary.setMonth(healthHeartRateSecond.getMonth());
            heartRateSummary.setDay(healthHeartRateSecond.getDay());

            for (HealthHeartRateSecondItem healthHeartRateSecondItem : healthHeartRateSecond.getItems()) {
                HeartRateItem heartRateNext = new HeartRateItem();
                heartRateNext.setOffset(healthHeartRateSecondItem.offset);
                heartRateNext.setHrValue(healthHeartRateSecondItem.heartRateVal);
                heartRateSummary.getHeartRates().add(heartRateNext);
            }
            heartRateSummary.setSilentHeart(healthHeartRateSecond.getSilentHR());
            heartRateSummary.setStartOffset(healthHeartRateSecond.getStartTime());
            heartRateSummary.setStartOfDayInMilliseconds(healthHeartRateSecond.getDate().getTime());
            // Per-second data. A nonzero start time gives multiplier -1, so offsets count backward
            // from it and chunks extend 15 minutes earlier instead of later. A zero start time
            // counts forward.
            heartRateSummary.setTimeFactor(1);
            heartRateSummary.setMultiplier(healthHeartRateSecond.getStartTime() != 0 ? -1 : 1);
            return heartRateSummary;
        }
        return null;
    }

    private JsonObject createSportStats(SportSummary sportSummary) {
        JsonObject sportItem = new JsonObject();
        sportItem.addProperty(TimeSpanStats.Property.STEPS.getValue(), sportSummary.getSteps());
        sportItem.addProperty(TimeSpanStats.Property.CALORIES.getValue(), sportSummary.getCalories());
        sportItem.addProperty(TimeSpanStats.Property.DISTANCE.getValue(), sportSummary.getDistance());
        sportItem.addProperty(TimeSpanStats.Property.ACTIVITY_DURATION.getValue(), sportSummary.getActivityDuration());
        return sportItem;
    }

    private SportSummary createSportSummary(LocalDate day) {
        HealthSport healthSport = localDataManagerAdapter.getHealthSportByDay(day);

        if (healthSport != null) {
            SportSummary sportSummary = new SportSummary();
            sportSummary.setActivityDuration(healthSport.getTotalActiveTime());
            sportSummary.setSteps(healthSport.getTotalStepCount());
            sportSummary.setCalories(healthSport.getTotalCalory());
            sportSummary.setDistance(healthSport.getTotalDistance());
            return sportSummary;
        }
        return null;
    }

    private void processSleepDayStats(WeekStats weekStats, LocalDate day) {
        SleepSummary sleepSummary = createSleepSummary(day);

        if (sleepSummary != null) {
            List<JsonObject> sleepItems = createSleepItems(sleepSummary);
            JsonObject sleepStats = createSleepStats(sleepSummary);
            weekStats.get(day).getReadings().setSleepItems(sleepItems);
            weekStats.get(day).getTimeSpanStats().setFromJsonObject(sleepStats);
        }
    }

    private JsonObject createSleepStats(SleepSummary sleepSummary) {
        JsonObject sleepStats = new JsonObject();
        sleepStats.addProperty(TimeSpanStats.Property.AWAKE_MINUTES.getValue(), sleepSummary.getAwakeMinutes());
        sleepStats.addProperty(TimeSpanStats.Property.SLEEP_END_MINUTE.getValue(), sleepSummary.getSleepEndMinute());
        sleepStats.addProperty(TimeSpanStats.Property.SLEEP_END_HOUR.getValue(), sleepSummary.getSleepEndHour());
        sleepStats.addProperty(TimeSpanStats.Property.DEEP_SLEEP_MINUTES.getValue(), sleepSummary.getDeepSleepMinutes());
        sleepStats.addProperty(TimeSpanStats.Property.LIGHT_SLEEP_MINUTES.getValue(), sleepSummary.getLightSleepMinutes());
        sleepStats.addProperty(TimeSpanStats.Property.TOTAL_SLEEP_MINUTES.getValue(), sleepSummary.getTotalSleepMinutes());
        return sleepStats;
    }

    private SleepSummary createSleepSummary(LocalDate day) {
        HealthSleep healthSleep = localDataManagerAdapter.getHealthSleepByDay(day);
        List<HealthSleepItem> healthSleepItems = localDataManagerAdapter.getHealthSleepItemByDay(day);

        if (healthSleep != null) {
            SleepSummary sleepSummary = new SleepSummary();
            sleepSummary.setAwakeMinutes(calculateAwakeMinutes(healthSleep));
            sleepSummary.setDeepSleepMinutes(healthSleep.getDeepSleepMinutes());
            sleepSummary.setLightSleepMinutes(healthSleep.getLightSleepMinutes());
            sleepSummary.setSleepEndHour(healthSleep.getSleepEndedTimeH());
            sleepSummary.setSleepEndMinute(healthSleep.getSleepEndedTimeM());
            sleepSummary.setTotalSleepMinutes(healthSleep.getTotalSleepMinutes());
            sleepSummary.setSleepItems(healthSleepItems);
            return sleepSummary;
        }
        return null;
    }

    private int calculateAwakeMinutes(HealthSleep sleep) {
        // Awake time is the part of the total left after deep and light sleep. For example, 480 -
        // (120 + 300) = 60.
        return sleep.getTotalSleepMinutes() - (sleep.getDeepSleepMinutes() + sleep.getLightSleepMinutes());
    }

    private List<JsonObject> createSleepItems(SleepSummary sleepSummary) {
        List<HealthSleepItem> healthSleepItems = sleepSummary.getSleepItems();
        List<JsonObject> list = new ArrayList<>();
        for (HealthSleepItem healthSleepItem : healthSleepItems) {
            JsonObject sleepReading = new JsonObject();
            // Each sleep item becomes a type 4 reading. Its stored date is the timestamp, and its
            // offset minute is the duration.
            sleepReading.addProperty("timestamp", healthSleepItem.getDate().getTime());
            sleepReading.addProperty("type", 4);
            sleepReading.addProperty("duration", healthSleepItem.getOffsetMinute());
            sleepReading.addProperty("level", healthSleepItem.getSleepStatus());
            list.add(sleepReading);
        }
        return list;
    }

    /**
     * Averages the 15-minute readings, not the raw samples. Zero readings are left out of the
     * count. The count is floored at 1, so an empty or all-zero day averages to 0.
     */
    private JsonObject createHeartRateStats(List<JsonObject> tableReadings, HeartRateSummary heartRateSummary) {
        int counter = tableReadings.size();
        int heartRateSum = 0;
        for (JsonObject properties : tableReadings) {
            int heartRate = properties.get("heartRate").getAsInt();
            if (heartRate == 0) {
                counter--;
            }
            heartRateSum += heartRate;
        }
        int heartRateAverage = calcAverageHeartRate(heartRateSum, counter >= 1 ? counter : 1);
        JsonObject heartRateStats = new JsonObject();
        heartRateStats.addProperty(TimeSpanStats.Property.HEART_RATE.getValue(), heartRateAverage);
        heartRateStats.addProperty(TimeSpanStats.Property.HEART_RATE_RESTING.getValue(), heartRateSummary.getSilentHeart());
        heartRateStats.addProperty(TimeSpanStats.Property.CARDIO_MINUTES.getValue(), heartRateSummary.getAerobicMins());
        heartRateStats.addProperty(TimeSpanStats.Property.PEAK_MINUTES.getValue(), heartRateSummary.getLimitMins());
        heartRateStats.addProperty(TimeSpanStats.Property.FATBURN_MINUTES.getValue(), heartRateSummary.getBurnFatMins());
        return heartRateStats;
    }

    private int calcAverageHeartRate(int heartRateSum, int itemsSize) {
        return itemsSize >= 1 ? heartRateSum / itemsSize : heartRateSum;
    }

    private void emitResult(WritableArray stats) {
        reactNativeAdapter.emitJSEvent("syncActivityAllDataComplete", stats);
    }

    private void emitSyncComplete() {
        JsonObject json = new JsonObject();
        json.addProperty("timestamp", new Date().getTime());
        reactNativeAdapter.emitJSEvent("syncComplete", Utils.convertJsonToMap(json));
    }

    private void emitProgress(int progress) {
        JsonObject json = new JsonObject();
        json.addProperty("progress", progress);
        reactNativeAdapter.emitJSEvent("syncProgress", Utils.convertJsonToMap(json));
    }

    private JsonObject createReadingsJsonObject(long timestamp, int value, int type, String propertyName) {
        JsonObject reading = new JsonObject();
        reading.addProperty("timestamp", timestamp);
        reading.addProperty("type", type);
        reading.addProperty(propertyName, value);
        return reading;
    }

    /**
     * The chunk ends 15 minutes after its start when items run forward, and 15 minutes before its
     * start when they run backward.
     */
    private long calculateEndtimeChunk(long startTimeOfChunk, int chunkSize, boolean reverse) {
        return reverse ? startTimeOfChunk + chunkSize : startTimeOfChunk - chunkSize;
    }

    /**
     * Both bounds are exclusive. An item exactly 15 minutes from the chunk start opens a new
     * chunk. So does an item at the same instant as the start, such as one with a zero offset.
     */
    private boolean isInsideChunk(boolean reverse, long startOfChunk, long endOfChunk, long nextReadingTime) {
        return reverse ? startOfChunk < nextReadingTime && nextReadingTime < endOfChunk
                : endOfChunk < nextReadingTime && nextReadingTime < startOfChunk;
    }

    private boolean isOnSameDay(long startOfDay, long pointInTimeOfReading) {
        // A half-open 24-hour window: 86400000 ms from the given start, with the end excluded.
        return pointInTimeOfReading >= startOfDay && pointInTimeOfReading < startOfDay + 86400000L;
    }

    private static int timeOffsetInMillis(int timeOffset, int timeFactor) {
        // Units times seconds per unit times 1000, computed as an int. For example, 15 units of 60
        // seconds give 900000 ms.
        return timeOffset * timeFactor * 1000;
    }
}

/*
 * Adapts the sync to the BLE event ids and decides success by inactivity. Each stored event
 * restarts a timer, and if no further stored event comes within the timeout (5000 ms by default),
 * the timer thread calls handleSuccess. Steps and heart rate batches are keyed by the date of
 * their first reading and merged into an existing batch for the same day. Sleep batches have their
 * keys renamed and are appended as they come. Success and failure both cancel the timer before the
 * base handler runs.
 */
package com.dalravel.fitness.synergy.nordic.sync;

import com.facebook.react.bridge.ReactContext;
import com.dalravel.fitness.general.Utils;
import com.dalravel.fitness.synergy.nordic.SynergyNordicAdapter;
import com.dalravel.fitness.synergy.nordic.SynergyNordicBLEConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.LocalDate;

public class BLESyncCallback extends AbstractSyncCallback {
    private Timer successTimer;
    /**
     * Set once the first timer is scheduled and never cleared. Its only job is to stop cancelTimer
     * from touching a null timer before the first schedule.
     */
    private boolean isTimerRunning = false;
    /**
     * Quiet period, in milliseconds, after the last stored event before success is reported.
     */
    private final long timeout;

    private static final int SYNC_SUCCESS_TIMEOUT_MILLISECONDS = 5000;
    private static final int DEFAULT_DATA_INDEX = 0;
    /**
     * Sleep readings arrive as the fourth argument of the sleep event, while steps and heart rate
     * use index 0.
     */
    private static final int SLEEP_DATA_INDEX = 3;
    public static final String KEY_SLEEP_MODE = "sleepMode";
    public static final String KEY_SLEEP_MINUTE = "sleepMinute";
    public static final String KEY_SLEEP_HOUR = "sleepHour";
    public static final String SLEEP_MODE_AWAKE = "0";

    public BLESyncCallback(ReactContext reactContext, SynergyNordicAdapter synergyNordicAdapter) {
        this(reactContext, synergyNordicAdapter, SYNC_SUCCESS_TIMEOUT_MILLISECONDS);
    }
    public BLESyncCallback(ReactContext reactContext, SynergyNordicAdapter synergyNordicAdapter, long timeout) {
        super(reactContext, synergyNordicAdapter);

        this.timeout = timeout;
    }

    @Override
    protected void addStepData(Object[] args) {
        List<Map<String, Object>> stepData = (List<Map<String, Object>>) args[DEFAULT_DATA_INDEX];

        // Copies are taken before any change, so merging and renaming act on maps owned by this
        // callback.
        stepData = cloneReadings(stepData);

        // An empty list adds nothing, but the base class has still marked the kind as processed.
        if (stepData.isEmpty()) return;

        // The day comes from the first reading only, and the whole batch is filed under it. If a
        // later batch starts on the same day as a stored one, its readings are appended to that
        // stored list instead of forming a new entry.
        LocalDate stepDate = extractDateFromReading(stepData.get(DEFAULT_DATA_INDEX));
        List<Map<String, Object>> existingStepsEntry = findDayInProcessedReadings(stepDate, stats);

        if (existingStepsEntry == null) {
            stats.add(stepData);
        } else {
            existingStepsEntry.addAll(stepData);
        }
    }

    @Override
    protected void addHeartRateData(Object[] args) {
        List<Map<String, Object>> heartRateData = (List<Map<String, Object>>) args[DEFAULT_DATA_INDEX];

        heartRateData = cloneReadings(heartRateData);

        if (heartRateData.isEmpty()) return;

        LocalDate heartRateDate = extractDateFromReading(heartRateData.get(DEFAULT_DATA_INDEX));
        List<Map<String, Object>> existingHeartRateEntry = findDayInProcessedReadings(heartRateDate, heartRate);

        // Same day-merging rule as for steps, applied to the heart rate lists.
        if (existingHeartRateEntry != null) {
            existingHeartRateEntry.addAll(heartRateData);
        } else {
            heartRate.add(heartRateData);
        }
    }

    @Override
    protected void addSleepData(Object[] args) {
        List<Map<String, Object>> sleepData = (List<Map<String, Object>>) args[SLEEP_DATA_INDEX];

        sleepData = cloneReadings(sleepData);

        if (sleepData.isEmpty()) return;

        // Keys are renamed in place on the copies before storing; sleep batches are never merged
        // by day.
        cleanUpSleepReadings(sleepData);
        sleep.add(sleepData);
    }

    @Override
    public void handleSuccess() {
        // The timer is cancelled first so that a pending task cannot run handleSuccess again after
        // this call.
        cancelTimer();
        super.handleSuccess();
    }

    @Override
    public void handleError() {
        cancelTimer();
        super.handleError();
    }

    @Override
    protected void postOnReceiveHook() {
        rescheduleTimer();
    }

    @Override
    protected void handleEmptyReadings(List<List<Map<String, Object>>> readings) {
        // The placeholder is a one-item list holding the map from Utils.createMapForEmptyItem.
        List<Map<String, Object>> emptyReading = new ArrayList<>();
        emptyReading.add(Utils.createMapForEmptyItem());
        readings.add(emptyReading);
    }

    private LocalDate extractDateFromReading(Map<String, Object> singleReading) {
        int year, month, day;

        // Expects Integer values under year, month and day. LocalDate takes a month from 1 to 12
        // and throws otherwise.
        year = (int) singleReading.get("year");
        month = (int) singleReading.get("month");
        day = (int) singleReading.get("day");

        return new LocalDate(year, month, day);
    }

    private List<Map<String, Object>> findDayInProcessedReadings(LocalDate date, List<List<Map<String, Object>>> readings) {
        // Linear scan that returns the first stored batch whose first reading falls on the date,
        // or null if none does. Entries that Utils.isEmpty reports as empty are skipped.
        for (List<Map<String, Object>> entry: readings) {
            if (
                    !Utils.isEmpty(entry) &&
                    extractDateFromReading(entry.get(DEFAULT_DATA_INDEX)).equals(date)
            ) {
                return entry;
            }
        }
        return null;
    }

    private void cleanUpSleepReadings(List<Map<String, Object>> sleepData) {
        for (Map<String, Object> singleReading: sleepData) {
            normalizeSleepKeys(singleReading);
            normalizeSleepMode(singleReading);
        }
    }

    private void normalizeSleepKeys(Map<String, Object> singleReading) {
        if (singleReading.containsKey(KEY_SLEEP_MODE)) {
            // The Integer sleepMode becomes its decimal text under sleepType; for example 2
            // becomes "2".
            singleReading.put("sleepType", ((Integer) singleReading.get(KEY_SLEEP_MODE)).toString());
            singleReading.remove(KEY_SLEEP_MODE);
        }

        if (singleReading.containsKey(KEY_SLEEP_MINUTE) && singleReading.containsKey(KEY_SLEEP_HOUR)) {
            // Hour and minute become zero-padded "HH:mm"; for example hour 7 and minute 5 give
            // "07:05". The old keys are removed only when both are present.
            String startTime = String.format("%02d:%02d", singleReading.get(KEY_SLEEP_HOUR), singleReading.get(KEY_SLEEP_MINUTE));
            singleReading.put("startTime", startTime);
            singleReading.remove(KEY_SLEEP_HOUR);
            singleReading.remove(KEY_SLEEP_MINUTE);
        }
    }

    private void normalizeSleepMode(Map<String, Object> singleReading) {
        // Runs after the rename, so a sleepMode of 3 ends up as sleepType "0", the awake value;
        // any other value is kept.
        if (singleReading.containsKey("sleepType") && Objects.equals(singleReading.get("sleepType"), "3")) {
            singleReading.put("sleepType", SLEEP_MODE_AWAKE);
        }
    }

    protected void rescheduleTimer() {
        // Any earlier timer is cancelled first, so only the newest schedule can fire.
        cancelTimer();

        successTimer = new Timer();

        TimerTask successTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own background thread, not on the thread that delivered the
                // events.
                handleSuccess();
            }
        };

        // For example, events at 0 ms and 3000 ms with the default 5000 ms timeout lead to success
        // at about 8000 ms.
        successTimer.schedule(successTask, timeout);
        isTimerRunning = true;
    }

    protected void cancelTimer() {
        if (isTimerRunning) {
            // Neither the flag nor the field is cleared here; cancelling an already cancelled
            // Timer has no effect.
            successTimer.cancel();
        }
    }

    @Override
    protected boolean isHeartRateEvent(int eventId) {
        return eventId == SynergyNordicBLEConstants.D2A_EVENT_HEART_RATE;
    }

    @Override
    protected boolean isSleepEvent(int eventId) {
        return eventId == SynergyNordicBLEConstants.D2A_EVENT_SLEEP;
    }

    @Override
    protected boolean isStepsEvent(int eventId) {
        return eventId == SynergyNordicBLEConstants.D2A_EVENT_STEPS;
    }
}

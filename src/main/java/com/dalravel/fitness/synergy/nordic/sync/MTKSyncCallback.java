/*
 * Turns MTK device responses into per-day buckets of steps, heart rate and sleep readings, by
 * overriding hooks of AbstractSyncCallback. The is*Event methods each match an event type against
 * one MTK constant. The add*Data methods take the readings list from parts[DATA_INDEX], split it
 * into seven day buckets running from six days ago to today, and append them to the inherited
 * stats, heartRate and sleep lists. Heart rate events are acknowledged to the device before
 * processing, while a sleep event made of two strings is answered with an acknowledgement instead
 * of being stored.
 */
package com.dalravel.fitness.synergy.nordic.sync;

import com.facebook.react.bridge.ReactContext;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.valbelia.command.BLEBluetoothManager;
import com.dalravel.fitness.general.Utils;
import com.dalravel.fitness.synergy.nordic.SynergyNordicAdapter;
import com.dalravel.fitness.synergy.nordic.SynergyNordicMTKConstants;
import com.dalravel.fitness.synergy.nordic.SynergyNordicReactConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MTKSyncCallback extends AbstractSyncCallback {

    /**
     * Month and day print without zero padding, and the matchers compare this text as a prefix of
     * the entry's "date" string, so the fifth of March prints as year-3-5.
     */
    private static final DateTimeFormatter ENTRY_DATE_FORMATTER = DateTimeFormat.forPattern("yyyy-M-d");
    private static final int DATA_INDEX = 0;

    public MTKSyncCallback(ReactContext context, SynergyNordicAdapter adapter) {
        super(context, adapter);
    }

    @Override
    protected boolean isStepsEvent(int type) {
        return type == SynergyNordicMTKConstants.D2A_SEND_MTK_CURRENT_ALL_RUN;
    }

    @Override
    protected boolean isHeartRateEvent(int type) {
        return type == SynergyNordicMTKConstants.D2A_SEND_MTK_HEART;
    }

    @Override
    protected boolean isSleepEvent(int type) {
        return type == SynergyNordicMTKConstants.D2A_SEND_MTK_BURST_SLEEP;
    }

    @Override
    protected void addStepData(Object[] parts) {
        List<List<Map<String, Object>>> dataForTheLastSevenDays = extractReadingsOfTheLastDays("stats", cloneReadings((List<Map<String, Object>>) parts[DATA_INDEX]));
        stats.addAll(dataForTheLastSevenDays);
    }

    @Override
    protected void addHeartRateData(Object[] parts) {
        // The acknowledgement goes out on every heart rate event, before any filtering and
        // whatever the readings contain.
        sendAcknowledgementForHeartRate();
        List<List<Map<String, Object>>> dataForTheLastSevenDays = extractReadingsOfTheLastDays("heartRate", cloneReadings((List<Map<String, Object>>) parts[DATA_INDEX]));
        heartRate.addAll(dataForTheLastSevenDays);
    }

    @Override
    protected void addSleepData(Object[] parts) {
        // A parts array holding exactly two strings is an acknowledgement request, so the method
        // returns early and such an event adds no buckets to sleep.
        if (requiresAcknowledgementForStepsOrSleep(parts)) {
            sendAcknowledgementForStepsOrSleep("sleep", parts);
            return;
        }

        // Sleep uses its own day rule, extractSleepReadingsOfTheLastDays, instead of the plain
        // date match used for steps and heart rate.
        List<List<Map<String, Object>>> dataForTheLastSevenDays = extractSleepReadingsOfTheLastDays(cloneReadings((List<Map<String, Object>>) parts[DATA_INDEX]));
        sleep.addAll(dataForTheLastSevenDays);
    }

    @Override
    protected void postOnReceiveHook() {
        if (allDataProcessed()) {
            handleSuccess();
        }
    }

    @Override
    protected void handleEmptyReadings(List<List<Map<String, Object>>> data) {
        // Each of the SYNC_DAY_AMOUNT buckets holds one placeholder item, the same shape
        // filterByPredicate produces for a day without readings.
        for (int i = 0; i < SynergyNordicReactConstants.SYNC_DAY_AMOUNT; i++) {
            List<Map<String, Object>> aListWithAnEmptyItem = new ArrayList<>();
            aListWithAnEmptyItem.add(Utils.createMapForEmptyItem());
            data.add(aListWithAnEmptyItem);
        }
    }

    private void sendAcknowledgementForHeartRate() {
        synergyNordicAdapter.sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_retMTKHeart_pack());
    }

    private void sendAcknowledgementForStepsOrSleep(String reading, Object[] parts) {
        // Both strings are parsed as decimal ints, so a non-numeric value throws
        // NumberFormatException before any command is sent.
        int first = Integer.parseInt((String) parts[0]);
        int second = Integer.parseInt((String) parts[1]);

        // The reading name picks the acknowledgement command, and any name other than "stats" or
        // "sleep" sends nothing.
        if (reading.equals("stats")) {
            synergyNordicAdapter.sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_retMTKBurstRun_pack(first, second));
        } else if (reading.equals("sleep")) {
            synergyNordicAdapter.sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_retMTKBurstSleep_pack(first, second));
        }
    }

    private boolean requiresAcknowledgementForStepsOrSleep(Object[] parts) {
        return parts.length == 2 && parts[0] instanceof String && parts[1] instanceof String;
    }

    private List<List<Map<String, Object>>> extractReadingsOfTheLastDays(String reading, List<Map<String, Object>> list) {
        List<List<Map<String, Object>>> result = new ArrayList<>();

        // The loop runs i from 6 down to 0, which yields seven buckets with the oldest day first
        // and today last; LocalDate.now() is read again on each pass.
        for (int i = 6; i >= 0; i--) {
            Predicate<Map<String, Object>> predicate =
                    Predicates.and(modeIsCorrect(reading), matchesDate(LocalDate.now().minusDays(i)));
            // Filtering must come before cleanup, because the predicates read "mode" and "date",
            // which cleanup removes from sleep entries.
            result.add(cleanUpReadings(reading, filterByPredicate(list, predicate)));
        }
        return result;
    }

    private List<List<Map<String, Object>>> extractSleepReadingsOfTheLastDays(List<Map<String, Object>> list) {
        List<List<Map<String, Object>>> result = new ArrayList<>();

        for (int i = 6; i >= 0; i--) {
            Predicate<Map<String, Object>> predicate =
                    Predicates.and(modeIsCorrect("sleep"), matchesDateForSleep(LocalDate.now().minusDays(i)));
            result.add(cleanUpReadings("sleep", filterByPredicate(list, predicate)));
        }
        return result;
    }

    /**
     * The items are changed in place and the same list is returned, so the maps handed in by the
     * caller are altered.
     */
    private List<Map<String, Object>> cleanUpReadings(String reading, List<Map<String, Object>> list) {
        for (Map<String, Object> item : list) {
            if (reading.equals("sleep")) {
                cleanUpSleepReading(item);
            }

            item.remove("packet_sum");
            item.remove("packet_index");
        }
        return list;
    }

    private void cleanUpSleepReading(Map<String, Object> reading) {
        // Items with an "isEmpty" key keep their fields; only the packet keys are removed from
        // them afterwards.
        if (reading.containsKey("isEmpty")) {
            return;
        }

        // Sleep entries drop "date" and have "mode" renamed to "sleepType" and "time" to
        // "startTime"; each value is copied before its old key is removed.
        reading.remove("date");
        reading.put("sleepType", reading.get("mode"));
        reading.remove("mode");
        reading.put("startTime", reading.get("time"));
        reading.remove("time");
    }

    private Predicate<Map<String, Object>> modeIsCorrect(final String reading) {
        return new Predicate<Map<String, Object>>() {
            @Override
            public boolean apply(Map<String, Object> entry) {
                Object mode = entry.get("mode");

                switch (reading) {
                    case "stats":
                    case "heartRate":
                        // Steps and heart rate also accept entries with no "mode" at all. Sleep
                        // needs "mode" to be "0", "1" or "2", and an unknown reading name matches
                        // nothing.
                        return mode == null || Objects.equals(mode, "0") || Objects.equals(mode, "1");
                    case "sleep":
                        return mode != null && (Objects.equals(mode, "0") || Objects.equals(mode, "1") || Objects.equals(mode, "2"));
                    default:
                        return false;
                }
            }
        };
    }

    private Predicate<Map<String, Object>> matchesDate(final LocalDate date) {
        return new Predicate<Map<String, Object>>() {
            @Override
            public boolean apply(Map<String, Object> entry) {
                Object entryDate = entry.get("date");
                String dateToMatch = ENTRY_DATE_FORMATTER.print(date);
                // The entry date is cast to String and prefix-matched against the formatted day.
                return ((String) entryDate).startsWith(dateToMatch);
            }
        };
    }

    private Predicate<Map<String, Object>> matchesDateForSleep(final LocalDate date) {
        // A sleep day D runs from 18:00 on D-1 to just before 18:00 on D. An entry dated D-1 at
        // hour 22 and one dated D at hour 9 both land in D, while one dated D at hour 18 goes to
        // D+1.
        final LocalDate previousDate = date.minusDays(1);
        return new Predicate<Map<String, Object>>() {
            @Override
            public boolean apply(Map<String, Object> entry) {
                String currentDate = (String) entry.get("date");
                String[] timeElements = ((String) entry.get("time")).split(":");
                // Only the hour before the first ":" is used, parsed as an int.
                int hour = Integer.parseInt(timeElements[0]);
                String dateToMatch = ENTRY_DATE_FORMATTER.print(date);
                String previousDateToMatch = ENTRY_DATE_FORMATTER.print(previousDate);

                boolean result = ((currentDate.startsWith(dateToMatch)) && hour < 18);
                boolean previousDayResult = ((currentDate.startsWith(previousDateToMatch)) && hour >= 18);
                return result || previousDayResult;
            }
        };
    }

    private List<Map<String, Object>> filterByPredicate(List<Map<String, Object>> list, Predicate<Map<String, Object>> predicate) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : list) {
            if (predicate.apply(item)) {
                result.add(item);
            }
        }

        // When no entry matches, one placeholder item is added, so no day bucket is ever empty.
        if (result.isEmpty()) {
            result.add(Utils.createMapForEmptyItem());
        }
        return result;
    }
}

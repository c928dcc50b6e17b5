/*
 * Collects workouts from a band during a sync and reports them to JavaScript once the band goes
 * quiet. On MTK devices a sport-index event lists the stored indices; each is recorded as pending
 * and fetched with its own command, and multi-part data is acknowledged part by part. Activity
 * data events go through Activity.maybeMap into a shared list. Each handled event restarts a
 * 5-second timer, and when it fires handleSuccess deduplicates the list and emits one event per
 * activity. The list is copy-on-write because the timer thread reads it while listener calls may
 * add to it.
 */
package com.dalravel.fitness.synergy.nordic.activitysync;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.valbelia.command.BLEBluetoothManager;
import com.valbelia.command.IReceiveListener;
import com.dalravel.fitness.general.ReactNativeAdapter;
import com.dalravel.fitness.synergy.nordic.SynergyNordicAdapter;
import com.dalravel.fitness.synergy.nordic.SynergyNordicBLEConstants;
import com.dalravel.fitness.synergy.nordic.SynergyNordicDeviceType;
import com.dalravel.fitness.synergy.nordic.SynergyNordicMTKConstants;
import com.dalravel.fitness.synergy.nordic.SynergyNordicUtils;
import com.dalravel.fitness.synergy.nordic.callbacks.SynergyNordicCallbackWithReactContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import trikita.log.Log;

public class ActivitySyncCallback extends SynergyNordicCallbackWithReactContext {
    private static final int SUCCESS_TIMEOUT_MILLISECONDS = 5000;
    private static final Pattern SPORT_INDEXES_PATTERN = Pattern.compile("\\d+(,\\d+)*");

    private final ActivityDataParser activityDataParser = new ActivityDataParser();
    private final MTKSportIndexMapper mtkSportIndexMapper = new MTKSportIndexMapper(activityDataParser);

    private Timer successTimer;
    private List<Activity> activities = new CopyOnWriteArrayList<>();
    /**
     * Indices requested from an MTK band that have not delivered data yet; only the S2400 path
     * reads it.
     */
    private Set<Integer> unprocessedSportsIndices = new HashSet<>();

    private boolean isTimerRunning = false;

    public ActivitySyncCallback(ReactNativeAdapter reactNativeAdapter, SynergyNordicAdapter synergyNordicAdapter) {
        super(reactNativeAdapter, synergyNordicAdapter);
    }

    private final IReceiveListener receiveListener =
            (eventType, isSuccess, datas) -> {
                SynergyNordicUtils.printEventData(eventType, isSuccess, datas);

                if (!isSuccess) {
                    return;
                }

                // Failed events have already returned, so they neither restart the timer nor
                // change state.
                if (eventType == SynergyNordicMTKConstants.D2A_SPORT_INDEX) {
                    rescheduleTimer();
                    sendCommandsForFetchingSportData(datas);
                } else if (eventType == SynergyNordicMTKConstants.D2A_SEND_SPORT_DATA || eventType == SynergyNordicBLEConstants.D2A_EVENT_ACTIVITY) {
                    rescheduleTimer();
                    handleSyncActivityData(datas);
                }
            };

    @Override
    public void onCommand_d2a(byte[] responseBytes) {
        synergyNordicAdapter.parseCommand(reactNativeAdapter.getReactContext(), responseBytes, receiveListener);
    }

    private void handleSyncActivityData(Object[] datas) {
        // An unsupported device throws here before any work, outside the per-item catch below.
        validateDeviceType();

        if (isEmpty(datas)) {
            return;
        }

        // MTK data that arrives in parts is acknowledged rather than mapped; mapping happens only
        // for a payload that is not such a triple.
        if (requiresAcknowledgementForSportsData(datas)) {
            sendAcknowledgementForSportData(datas);
            return;
        }

        SynergyNordicDeviceType deviceType = synergyNordicAdapter.getDeviceType();

        // Each raw item is handled in its own try, so one bad item is logged and skipped while the
        // rest are still mapped.
        for (Map<String, Object> obj : extractRawActivities(datas[0])) {
            try {
                // Runs before mapping, so the index is removed even when mapping then fails.
                markMTKSportIndexAsProcessed(obj);

                Optional<Activity> activity = Activity.maybeMap(obj, deviceType);
                if (activity.isPresent()) {
                    activities.add(activity.get());
                }
            } catch (RuntimeException e) {
                Log.d("Could not map activity", e.getMessage());
            }
        }
    }

    private List<Map<String, Object>> extractRawActivities(Object datas) {
        // A Map is a single BLE activity wrapped in a one-item list. Anything else is treated as
        // an MTK list, and a value that is not a List is logged and gives an empty list.
        final boolean isMTKSportDataList = !(datas instanceof Map);

        try {
            return isMTKSportDataList
                    ? activityDataParser.tryCastListOfSportsData(datas)
                    : ImmutableList.of(activityDataParser.tryCastSportsData(datas));
        } catch (RuntimeException e) {
            Log.d("Could not read activities", e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * MTK devices must be S2400 and the others E1800 or E1900, the same set Activity.maybeMap can
     * map.
     */
    private void validateDeviceType() {
        if (synergyNordicAdapter.isMTKDevice()) {
            if (!synergyNordicAdapter.deviceIsOfType(SynergyNordicDeviceType.S2400)) {
                throw new RuntimeException("Unknown device");
            }
        } else {
            if (!synergyNordicAdapter.deviceIsOfType(SynergyNordicDeviceType.E1800) &&
                    !synergyNordicAdapter.deviceIsOfType(SynergyNordicDeviceType.E1900)) {
                throw new RuntimeException("Unknown device");
            }
        }
    }

    private void markMTKSportIndexAsProcessed(Map<String, Object> obj) {
        if (synergyNordicAdapter.deviceIsOfType(SynergyNordicDeviceType.S2400)) {
            Integer sportIndex = mtkSportIndexMapper.map(obj);

            // A repeated or unrequested index throws, and the caller logs and skips it, so each
            // requested index is mapped at most once.
            if (!unprocessedSportsIndices.contains(sportIndex)) {
                throw new RuntimeException("Received activity for sport index which has not been requested");
            }

            unprocessedSportsIndices.remove(sportIndex);
        }
    }

    private void sendAcknowledgementForSportData(Object[] datas) {
        // Checked as strings by requiresAcknowledgementForSportsData; the three numbers are sent
        // back unchanged.
        int currentNumber = Integer.parseInt((String) datas[0]);
        int dataSize = Integer.parseInt((String) datas[1]);
        int totalNumber = Integer.parseInt((String) datas[2]);

        synergyNordicAdapter.sendCommand_a2d(
                BLEBluetoothManager.BLE_COMMAND_a2d_retMTKSportData_pack(
                        currentNumber,
                        dataSize,
                        totalNumber
                )
        );
    }

    /**
     * True for an MTK payload of exactly three strings whose second and third differ:
     * ("1","20","40") is acknowledged, while ("1","40","40") falls through to mapping.
     */
    private boolean requiresAcknowledgementForSportsData(Object[] datas) {
        return synergyNordicAdapter.isMTKDevice() &&
                datas.length == 3 &&
                datas[0] instanceof String &&
                datas[1] instanceof String &&
                datas[2] instanceof String &&
                !Objects.equals(datas[1], datas[2]);
    }

    private void sendCommandsForFetchingSportData(Object[] datas) {
        if (isEmpty(datas)) {
            return;
        }

        // Cleared before the pattern check, so even a malformed index string drops the pending
        // indices of an earlier request.
        unprocessedSportsIndices.clear();

        String indexes = (String) datas[0];

        // Accepts comma-separated digits such as "3,7,12"; an empty string, spaces or "3,,7" stop
        // here. For "3,7", indices 3 and 7 become pending and two fetch commands go out.
        if (!SPORT_INDEXES_PATTERN.matcher(indexes).matches()) {
            return;
        }

        for (String index : indexes.split(",")) {
            int number = Integer.parseInt(index);
            unprocessedSportsIndices.add(number);

            synergyNordicAdapter.sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKSportData_pack(number));
        }
    }

    // Separate methods for timer manipulation and the actual handleSuccess call.
    protected void superHandleSuccess() {
        super.handleSuccess();
    }

    protected void cancelTimer() {
        if (isTimerRunning) {
            successTimer.cancel();
        }
    }

    protected void rescheduleTimer() {
        cancelTimer();

        // A new Timer is made each time because a cancelled Timer cannot schedule again.
        successTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handleSuccess();
            }
        };
        successTimer.schedule(timerTask, SUCCESS_TIMEOUT_MILLISECONDS);
        isTimerRunning = true;
    }

    @Override
    public void handleError() {
        // Stopping the timer first keeps a pending success from firing after the error.
        cancelTimer();
        super.handleError();
    }

    // After no new activities for some time, we consider the syncing process complete and notify
    // JS code of all the activities.
    @Override
    public void handleSuccess() {
        // Cancelling first keeps a scheduled run from reporting again when success is called
        // directly; when the timer itself calls this, cancelling its own timer does no harm.
        cancelTimer();
        superHandleSuccess();

        // Keeps first occurrences in arrival order using Activity.equals, which ignores the GPS
        // route; contains makes this quadratic in the list size.
        List<Activity> deduplicatedActivities = new ArrayList<>();

        for (Activity activity : activities) {
            if (!deduplicatedActivities.contains(activity)) {
                deduplicatedActivities.add(activity);
            }
        }

        for (Activity activity : deduplicatedActivities) {
            reactNativeAdapter.emitJSEvent(
                    "syncActivityDataComplete",
                    activity.toWritableMap()
            );
        }
    }
}

/*
 * Exercises the Idoo watch module against SimulatedWatch, which reads a JSON file describing
 * devices, the last connection, the bound flag, a function table, daily records and calls that
 * should fail. The file comes from the watch.file system property or from a default file. Each
 * test starts a Bridge, sends "Idoo.<method> args" commands and inspects the returned lines. Lines
 * starting with "watch" are calls made on the watch, "event" lines go to JS, and "resolve" or
 * "reject" settle the promise. Tests with their own file set the property and reset the simulator
 * before initializing, and the @After hook undoes both.
 */
package com.dalravel.fitness.idoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalravel.fitness.example.Bridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import simulated.SimulatedWatch;

@RunWith(RobolectricTestRunner.class)
public class IdooModuleTest {

    @After
    public void forgetWatchFile() {
        // The system property is process-wide, so without clearing it a custom watch file would
        // carry over into later tests.
        System.clearProperty("watch.file");
        SimulatedWatch.reset();
    }

    /** Starts the app on the default watch file (stubs/simulated/idoo.json) and initialises the module. */
    private static Bridge initialized() {
        Bridge b = Bridge.start();
        List<String> out = b.call("Idoo.initialize");
        // Only containment is checked, because initialization also returns other lines, such as
        // the reconnect call on the watch.
        assertTrue(out.contains("resolve \"Idoo\""));
        return b;
    }

    private static Bridge initializedOn(String watchJson) throws Exception {
        // Writes the JSON to a temp file and points watch.file at it, then resets the simulator
        // before initializing, so initialization already sees these devices.
        File file = File.createTempFile("idoo", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), watchJson.getBytes(StandardCharsets.UTF_8));
        System.setProperty("watch.file", file.getPath());
        SimulatedWatch.reset();
        return initialized();
    }

    /**
     * Keeps the lines with the given prefix in their original order; tests use it, for example, to
     * pull the single "resolve" line out of output that also lists watch calls.
     */
    private static List<String> starting(List<String> lines, String prefix) {
        List<String> found = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith(prefix)) {
                found.add(line);
            }
        }
        return found;
    }

    private static JSONObject payload(String line) throws Exception {
        // Parses the JSON object that starts at the first '{' of an output line; a line without
        // '{' makes substring throw.
        return new JSONObject(line.substring(line.indexOf('{')));
    }

    @Test
    public void initializeInitsTheSdkAndReconnectsToTheLastDeviceAndDestroyResolves() {
        Bridge b = initialized();
        List<String> out = b.output();
        // Initialization reconnects to the file's lastConnected device, after which the status is
        // 2, the value the connect test shows once a device is connected.
        assertTrue(out.contains("watch connect C4:7F:51:0A:11:01"));
        assertEquals(List.of("resolve {\"connectionStatus\":2}"), starting(b.call("Idoo.getBleConnectionStatus"), "resolve"));
        assertEquals(List.of("resolve \"Idoo\""), b.call("Idoo.destroy"));
    }

    @Test
    public void scanConnectBindAndUnbindAnotherDevice() throws Exception {
        Bridge b = initialized();
        // The default file holds two devices, so the scan emits one bleDeviceFound event for each
        // and resolves with both.
        List<String> scan = b.call("Idoo.scan");
        assertEquals(2, starting(scan, "event bleDeviceFound").size());
        assertTrue(scan.contains("resolve [{\"id\":\"C4:7F:51:0A:11:01\",\"name\":\"ID115Plus HR\"},"
                + "{\"id\":\"E2:3B:90:44:5C:02\",\"name\":\"ID130Plus Color\"}]"));

        List<String> connect = b.call("Idoo.connect \"E2:3B:90:44:5C:02\"");
        // Connect reports status 1, then the pending device, then status 2 with the device details
        // and isDeviceBound false.
        assertEquals(List.of("event bleConnectionStatus {\"connectionStatus\":1}",
                "event pendingConnectionDevice {\"id\":\"E2:3B:90:44:5C:02\",\"name\":\"ID130Plus Color\"}",
                "event bleConnectionStatus {\"connectionStatus\":2,\"deviceId\":\"E2:3B:90:44:5C:02\","
                        + "\"deviceName\":\"ID130Plus Color\",\"isDeviceBound\":false}"),
                starting(connect, "event"));

        List<String> bind = b.call("Idoo.bind");
        assertTrue(bind.contains("event bleBindingConfirmed true"));
        assertTrue(bind.contains("event bleBindingStatus {\"bleBindingStatus\":1}"));
        // During binding, user info (here the zeroed default profile) must reach the watch before
        // the config sync.
        assertTrue(bind.indexOf("watch syncConfig") > bind.indexOf("watch setUserInfo {\"height\":0,\"weight\":0,\"gender\":0,\"year\":1900,\"month\":1,\"day\":1}"));

        // The shadow Bluetooth adapter starts disabled here, so the call resolves false until the
        // shadow is switched on.
        assertEquals(List.of("resolve false"), b.call("Idoo.isBluetoothEnabled"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(List.of("resolve true"), b.call("Idoo.isBluetoothEnabled"));
        assertEquals(List.of("watch reboot", "resolve true"), b.call("Idoo.restart"));
        List<String> unbind = b.call("Idoo.unbind");
        // Unbind sends both unbind and disconnect for the connected address, resolves null and
        // reports status 0.
        assertTrue(unbind.containsAll(List.of("watch unbind E2:3B:90:44:5C:02", "watch disconnect E2:3B:90:44:5C:02",
                "resolve null", "event bleConnectionStatus {\"connectionStatus\":0}")));
        assertTrue(b.call("Idoo.stopScan").contains("resolve null"));
    }

    @Test
    public void activeDeviceAndCapabilitiesComeFromTheWatch() throws Exception {
        Bridge b = initialized();
        // Battery level, version and type arrive in an activeDevice event rather than in the
        // resolve line.
        assertTrue(b.call("Idoo.getActiveDevice").contains("event activeDevice {\"id\":\"C4:7F:51:0A:11:01\","
                + "\"name\":\"ID115Plus HR\",\"batteryLevel\":76,\"version\":145,\"type\":1}"));
        String capabilities = starting(b.call("Idoo.getDeviceCapabilities"), "resolve").get(0);
        // The capabilities field holds the function table as a JSON string, so it is parsed a
        // second time.
        JSONObject table = new JSONObject(payload(capabilities).getString("capabilities"));
        assertTrue(table.getBoolean("ex_main3_v3_spo2_data"));
        assertEquals(false, table.getBoolean("ex_main4_v3_hr_data"));
    }

    @Test
    public void startSyncEmitsSevenDaysComputedFromTheWatchRecords() throws Exception {
        Bridge b = initialized();
        // startSync calls both the older and the V3 health sync, and its progress events end at
        // 100.
        List<String> out = b.call("Idoo.startSync");
        assertTrue(out.contains("watch syncHealth"));
        assertTrue(out.contains("watch syncV3Health"));
        List<String> progress = starting(out, "event syncProgress");
        assertEquals("event syncProgress {\"progress\":100}", progress.get(progress.size() - 1));

        String result = starting(out, "event syncActivityAllDataComplete").get(0);
        // The payload is a JSON array of seven daily entries; since their order isn't asserted,
        // the day is found by its 8012 steps.
        JSONArray days = new JSONArray(result.substring(result.indexOf('[')));
        assertEquals(7, days.length());
        JSONObject twoDaysAgo = null;
        for (int i = 0; i < days.length(); i++) {
            if (days.getJSONObject(i).getJSONObject("stats").getInt("steps") == 8012) {
                twoDaysAgo = days.getJSONObject(i);
            }
        }
        JSONObject stats = twoDaysAgo.getJSONObject("stats");
        assertEquals(15, stats.getInt("awakeMinutes"));
        assertEquals(375, stats.getInt("totalSleepMinutes"));
        assertEquals(96, stats.getInt("spO2Level"));
        assertEquals(84, stats.getInt("heartRate"));
        JSONArray readings = twoDaysAgo.getJSONArray("readings");
        assertEquals(7, readings.length());
        // 8:00, 8:05, 8:10 average to 76; 8:20 and 8:25 to 92
        assertEquals(76, readings.getJSONObject(5).getInt("heartRate"));
        // Reading 5 is stamped at the day's timestamp plus 8 × 3,600,000 = 28,800,000 ms, which is
        // the first averaged group's 8:00 start.
        assertEquals(twoDaysAgo.getLong("timestamp") + 8 * 3600000L, readings.getJSONObject(5).getLong("timestamp"));
        assertEquals(92, readings.getJSONObject(6).getInt("heartRate"));
        // syncComplete comes last, after every data event.
        assertTrue(out.get(out.size() - 1).startsWith("event syncComplete {\"timestamp\":"));
    }

    @Test
    public void aFailedHealthSyncEndsOnceWithAnEmptyResult() throws Exception {
        // One device whose two health syncs both fail: the sync still emits exactly three events,
        // progress 100, an empty day list and syncComplete, each once.
        Bridge b = initializedOn("{\"devices\":[{\"name\":\"W\",\"address\":\"AA:00:00:00:00:01\"}],"
                + "\"lastConnected\":\"AA:00:00:00:00:01\",\"bound\":true,\"functionTable\":{\"ex_main3_v3_spo2_data\":true},"
                + "\"days\":[{\"daysAgo\":0,\"sport\":{\"steps\":100}}],\"failing\":[\"syncHealth\",\"syncV3Health\"]}");
        List<String> events = starting(b.call("Idoo.startSync"), "event");
        assertEquals(3, events.size());
        assertEquals("event syncProgress {\"progress\":100}", events.get(0));
        assertEquals("event syncActivityAllDataComplete []", events.get(1));
        assertTrue(events.get(2).startsWith("event syncComplete "));
    }

    @Test
    public void aFailedConfigSyncUndoesTheBinding() throws Exception {
        // With bound false and syncConfig failing, bind undoes itself with an unbind call, and its
        // last line reports status 0 with handleConfigSyncError.
        Bridge b = initializedOn("{\"devices\":[{\"name\":\"W\",\"address\":\"AA:00:00:00:00:01\"}],"
                + "\"lastConnected\":\"AA:00:00:00:00:01\",\"bound\":false,\"failing\":[\"syncConfig\"]}");
        List<String> bind = b.call("Idoo.bind");
        assertTrue(bind.contains("watch unbind AA:00:00:00:00:01"));
        assertEquals("event bleBindingStatus {\"bleBindingStatus\":0,\"bleBindingStatusError\":\"handleConfigSyncError\"}",
                bind.get(bind.size() - 1));
    }

    @Test
    public void activitySyncEmitsEachStoredActivity() throws Exception {
        Bridge b = initialized();
        // The default file holds two activities, and each is sent as its own
        // syncActivityDataComplete event.
        List<String> activities = starting(b.call("Idoo.startActivitySync"), "event syncActivityDataComplete");
        assertEquals(2, activities.size());
        JSONObject run = payload(activities.get(0));
        assertEquals(1800, run.getInt("duration"));
        assertEquals(5000, run.getInt("distance"));
        assertEquals(142, run.getInt("heartRate"));
        assertTrue(b.call("Idoo.stopActivitySync").containsAll(List.of("watch stopSyncActivity", "resolve true")));
    }

    @Test
    public void liveDataAndAnAppDrivenWorkout() {
        Bridge b = initialized();
        List<String> live = b.call("Idoo.getLiveData");
        // getLiveData sends pedometer and heart-rate events taken from the watch file.
        assertTrue(starting(live, "event pedometerReading").get(0)
                .endsWith("\"data\":{\"numberOfSteps\":4321,\"calories\":182,\"distance\":3105,\"activityDuration\":52}}"));
        assertTrue(starting(live, "event heartRateReading").get(0).endsWith("\"heartRate\":74}"));
        assertTrue(b.call("Idoo.prepareActivity").contains("event activityPrepared {\"steps\":4321,\"calories\":182,\"distance\":3105}"));

        assertTrue(b.call("Idoo.startRealTimeActivity 1").contains("resolve null"));
        // Given duration 60, calories 5 and distance 100, the module resolves only a calories
        // value of 38.
        assertTrue(b.call("Idoo.getRealTimeActivity {\"duration\":60,\"calories\":5,\"distance\":100}")
                .contains("resolve {\"calories\":38}"));
        assertTrue(b.call("Idoo.pauseRealTimeActivity").contains("resolve true"));
        // A "watch idoo.wristband" command stands for the watch pushing an event; pause and stop
        // each reach JS as one event.
        assertEquals(List.of("event onActivityPausedFromWristband null"), b.call("watch idoo.wristband {\"action\":\"pause\"}"));
        assertTrue(b.call("Idoo.resumeRealTimeActivity").contains("resolve true"));
        assertEquals(List.of("event onActivityStoppedFromWristband null"), b.call("watch idoo.wristband {\"action\":\"stop\"}"));
        List<String> stop = b.call("Idoo.stopRealTimeActivity {\"duration\":600,\"calories\":50,\"distance\":1000,\"type\":1}");
        // The stop arguments are renamed for the watch: duration becomes durations and type
        // becomes sport_type, and is_save is set to 1.
        assertTrue(stop.get(0).endsWith("\"durations\":600,\"calories\":50,\"distance\":1000,\"sport_type\":1,\"is_save\":1}"));
    }

    @Test
    public void settingsReachTheWatch() {
        Bridge b = initialized();
        // JS gender 1 becomes 0 on the watch, and the dateOfBirth milliseconds are split into
        // year, month and day fields.
        assertEquals(List.of("watch setUserInfo {\"height\":180,\"weight\":75,\"gender\":0,\"year\":1990,\"month\":2,\"day\":15}",
                "resolve null"), b.call("Idoo.setBioProfile {\"height\":180,\"weight\":75,\"gender\":1,\"dateOfBirth\":637502400000}"));
        // Locale de-DE maps to language 4, and measurementSystem 1 gives 2 for dist, temp and
        // weight, with timeMode 2.
        assertEquals(List.of("watch setUnit {\"stride\":70,\"language\":4,\"timeMode\":2,\"dist\":2,\"temp\":2,\"weight\":2}",
                "resolve true"), b.call("Idoo.updateSettings {\"stride\":70,\"locale\":\"de-DE\",\"measurementSystem\":1}"));
        assertEquals(List.of("watch setGoal {\"sport_step\":9000}", "resolve null"), b.call("Idoo.setStepsGoal 9000"));
        // The sleep goal has no watch call at all and always rejects with sleep_goal_error.
        assertEquals(List.of("reject sleep_goal_error sleep goal is not supported by the SDK"), b.call("Idoo.setSleepGoal 480"));
        // Do-not-disturb on sends 170 in onOFf, with every time field at 0.
        assertEquals("watch setNotDisturbPara {\"onOFf\":170,\"startHour\":0,\"startMinute\":0,\"endHour\":0,\"endMinute\":0}",
                b.call("Idoo.setDoNotDisturb true").get(0));
        assertEquals("watch setAntiLostMode {\"mode\":2}", b.call("Idoo.setAntiLost true").get(0));
        // Turning the sensor mode off sends mode 170, while an enabled config sends 136 together
        // with its time range.
        assertTrue(b.call("Idoo.setHeartRateSensorMode false").get(0).startsWith("watch setHeartRateMeasureMode {\"mode\":170,"));
        assertEquals("watch setHeartRateMeasureMode {\"mode\":136,\"hasTimeRange\":1,\"startHour\":8,\"startMinute\":0,\"endHour\":22,\"endMinute\":30}",
                b.call("Idoo.setHeartRateConfig {\"isEnabled\":true,\"startHour\":8,\"startMinute\":0,\"endHour\":22,\"endMinute\":30}").get(0));
        // The same SpO2 values are sent twice, first as setSPO2Param and then as
        // setSPO2ParamPending, before the call resolves.
        assertEquals(List.of("watch setSPO2Param {\"onOff\":1,\"startHour\":22,\"startMinute\":0,\"endHour\":7,\"endMinute\":0}",
                "watch setSPO2ParamPending {\"onOff\":1,\"startHour\":22,\"startMinute\":0,\"endHour\":7,\"endMinute\":0}", "resolve null"),
                b.call("Idoo.setSpO2Config {\"isEnabled\":true,\"startHour\":22,\"startMinute\":0,\"endHour\":7,\"endMinute\":0}"));
        // false gives onOff 85 with showSecond 5.
        assertEquals("watch setUpHandGesture {\"showSecond\":5,\"onOff\":85}", b.call("Idoo.setUpHandGesture false").get(0));
        List<String> alarms = b.call("Idoo.setAlarms [{\"hour\":6,\"minute\":30,\"type\":0,\"isEnabled\":true,\"daysOfWeek\":[0,4]}]");
        // The old alarms are cleared with an empty list first; ids start at 1, and daysOfWeek
        // [0,4] set positions 0 and 4 of weekRepeat.
        assertEquals("watch setAlarm []", alarms.get(0));
        assertEquals("watch setAlarm [{\"alarmId\":1,\"alarmHour\":6,\"alarmMinute\":30,\"alarmType\":0,\"on_off\":true,"
                + "\"weekRepeat\":[true,false,false,false,true,false,false]}]", alarms.get(1));
        assertTrue(b.call("Idoo.setLongSitReminder {\"isEnabled\":true,\"startHour\":9,\"startMinute\":0,\"endHour\":18,"
                + "\"endMinute\":0,\"interval\":60,\"daysOfWeek\":[1,2]}").get(0).startsWith("watch setLongSit {\"onOff\":true,"));
        // The weather fields are renamed: code to type, curTem to temp, highTem and lowTem to
        // max_temp and min_temp, uvIntensity to uv_intensity and airQualityIndex to aqi.
        assertEquals("watch setWeatherData {\"type\":1,\"temp\":21,\"max_temp\":25,\"min_temp\":12,\"humidity\":40,\"uv_intensity\":3,\"aqi\":2}",
                b.call("Idoo.setWeather {\"code\":1,\"curTem\":21,\"highTem\":25,\"lowTem\":12,\"humidity\":40,\"uvIntensity\":3,\"airQualityIndex\":2}").get(0));
        assertEquals("watch setWeatherSwitch true", b.call("Idoo.setWeatherSetting true").get(0));
        assertEquals("watch setSportModeSortInfo {\"items\":[{\"index\":1,\"type\":4}]}",
                b.call("Idoo.setSportSortInfo [{\"index\":1,\"type\":4}]").get(0));
        assertEquals("watch setScreenBrightnessLevel 3", b.call("Idoo.setScreenBrightness 3").get(0));
        assertEquals("watch setDialPlate {\"dial_id\":2}", b.call("Idoo.setDesignSetting 2").get(0));
        List<String> menstrual = b.call("Idoo.setMenstruationInfoAndReminder {\"isEnabled\":true,\"menstruationInfo\":"
                + "{\"menstruationLengthInDays\":5,\"cycleLengthInDays\":28,\"lastCycleStartDate\":1765800000000,"
                + "\"numberOfDaysFromCycleStartToOvulation\":14,\"numberOfFertileDaysBeforeOvulation\":5,"
                + "\"numberOfFertileDaysAfterOvulation\":1},\"menstruationReminder\":{\"numberOfDaysBeforePeriodStart\":2,"
                + "\"numberOfDaysBeforeOvulation\":1,\"hour\":9,\"minute\":0}}");
        // Enabled sends on_off 170; the cycle settings go first, and the reminder days and time
        // follow as a second call.
        assertTrue(menstrual.get(0).startsWith("watch setMenstrual {\"on_off\":170,\"menstrual_length\":5,\"menstrual_cycle\":28,"));
        assertEquals("watch setMenstrualRemind {\"start_day\":2,\"ovulation_day\":1,\"hour\":9,\"minute\":0}", menstrual.get(1));
        // Nothing reaches the watch here; the module asks JS for the settings through an event and
        // then resolves true.
        assertEquals(List.of("event onNotificationSettingsBroadcastRequested null", "resolve true"),
                b.call("Idoo.setNotifications {}"));
        assertEquals(List.of("resolve null"), b.call("Idoo.setDrinkingReminder {}"));
    }

    @Test
    public void settersRejectWhileNoWatchIsConnected() {
        Bridge b = Bridge.start();
        // Without initialize, no watch is connected, so a setter rejects with the code
        // disconnected.
        assertEquals(List.of("reject disconnected The requested device is not connected."), b.call("Idoo.setStepsGoal 9000"));
    }

    @Test
    public void watchButtonsReachJs() {
        Bridge b = initialized();
        b.call("Idoo.setFindMyPhone true");
        // findPhone reaches JS only after setFindMyPhone true has been called.
        assertEquals(List.of("event findMyPhone null"), b.call("watch idoo.findPhone {\"start\":true}"));
        assertEquals(List.of("watch enterCameraMode", "resolve true"), b.call("Idoo.setCameraControlsState true"));
        // Control events map to JS: TAKE_ONE_PHOTO becomes takePhoto true, and NEXT and
        // VOLUME_DOWN become music commands 4 and 6.
        assertEquals(List.of("event takePhoto true"), b.call("watch idoo.control {\"event\":\"TAKE_ONE_PHOTO\"}"));
        assertEquals(List.of("watch enterMusicMode", "resolve null"), b.call("Idoo.showMusicControls"));
        assertEquals(List.of("event musicControls {\"command\":4}"), b.call("watch idoo.control {\"event\":\"NEXT\"}"));
        assertEquals(List.of("event musicControls {\"command\":6}"), b.call("watch idoo.control {\"event\":\"VOLUME_DOWN\"}"));
    }

    @Test
    public void aSecondInitializeLeavesOneHandlerPerWatchEvent() {
        Bridge b = initialized();
        // Initialize is called a second time, and a single NEXT must still yield exactly one
        // event, so the watch handlers must not stack up.
        assertEquals(List.of("resolve \"Idoo\""), b.call("Idoo.initialize"));
        assertEquals(List.of("event musicControls {\"command\":4}"), b.call("watch idoo.control {\"event\":\"NEXT\"}"));
    }

    @Test
    public void connectToTheLastBoundDeviceReportsThatDevice() throws Exception {
        File file = File.createTempFile("idoo", ".json");
        file.deleteOnExit();
        // Old is bound and last connected, while New is flagged "fail" in the file.
        Files.write(file.toPath(), ("{\"devices\":[{\"name\":\"Old\",\"address\":\"AA:00:00:00:00:01\"},"
                + "{\"name\":\"New\",\"address\":\"AA:00:00:00:00:02\",\"fail\":true}],"
                + "\"lastConnected\":\"AA:00:00:00:00:01\",\"bound\":true}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("watch.file", file.getPath());
        SimulatedWatch.reset();
        String reported = "event bleConnectionStatus {\"connectionStatus\":2,\"deviceId\":\"AA:00:00:00:00:01\","
                + "\"deviceName\":\"Old\",\"isDeviceBound\":true}";
        Bridge b = Bridge.start();
        // connect before initialize, as after a JS reload
        assertEquals(reported, starting(b.call("Idoo.connect \"AA:00:00:00:00:01\""), "event").get(0));
        b.call("Idoo.initialize");
        b.call("Idoo.scan");
        b.call("Idoo.connect \"AA:00:00:00:00:02\"");
        // After the attempt on New, connecting to Old again reports Old as connected and bound,
        // not the failed New.
        assertEquals(reported, starting(b.call("Idoo.connect \"AA:00:00:00:00:01\""), "event").get(0));
    }

    @Test
    public void connectTellsTheBackgroundReceiverTheDeviceId() {
        Bridge b = initialized();
        List<String> ids = new ArrayList<>();
        // Listens on the application context for ON_DEVICE_CONNECTED, collecting the "id" extra of
        // each connect in call order.
        b.context().getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ids.add(intent.getStringExtra("id"));
            }
        }, new IntentFilter("com.dalravel.fitness.ON_DEVICE_CONNECTED"), Context.RECEIVER_NOT_EXPORTED);
        b.call("Idoo.connect \"C4:7F:51:0A:11:01\"");
        b.call("Idoo.connect \"E2:3B:90:44:5C:02\"");
        assertEquals(List.of("C4:7F:51:0A:11:01", "E2:3B:90:44:5C:02"), ids);
    }

    @Test
    public void sharedDeviceModuleCalls() {
        Bridge b = initialized();
        assertEquals(List.of("resolve null"), b.call("Idoo.updateBleConnectionStatus"));
        // The onUpdateBleConnectionStatus event comes only after a wait of 20000, not together
        // with the resolve.
        assertEquals(List.of("event onUpdateBleConnectionStatus null"), b.call("wait 20000"));
        // isLowRamDevice logs its answer as an event before resolving false.
        assertEquals(List.of("event log \"isLowRamDevice ? false\"", "resolve false"), b.call("Idoo.isLowRamDevice"));
        assertTrue(b.call("Idoo.broadcastNotificationSettings \"idoo\" {\"notifyOnIncomingCall\":true,\"notifyOnIncomingSms\":true,"
                + "\"notifyOnIncomingWhatsapp\":false,\"notifyOnIncomingTwitter\":false,\"notifyOnIncomingFacebook\":false,"
                + "\"notifyOnIncomingCalendar\":false,\"notifyOnIncomingSkype\":false}").contains("resolve null"));
        assertEquals(List.of("resolve false"), b.call("Idoo.getNotificationServicePermissionStatus"));
        assertEquals(List.of("resolve null"), b.call("Idoo.changeNotificationPermission"));
        assertEquals(List.of("resolve false"), b.call("Idoo.isNotificationServiceRunning"));
        assertEquals(List.of("resolve null"), b.call("Idoo.reEnableNotificationService"));
        assertEquals(List.of("resolve null"), b.call("Idoo.retryWeatherSync"));
        // Like the status update, onRetryWeatherSync arrives after a wait, here 10000.
        assertEquals(List.of("event onRetryWeatherSync null"), b.call("wait 10000"));
        // The phone's default ringtone plays until stopRinging stops it.
        assertEquals(List.of("resolve null", "phone ringing Chimes"), b.call("Idoo.startRinging"));
        assertEquals(List.of("resolve null", "phone stops ringing"), b.call("Idoo.stopRinging"));
    }
}

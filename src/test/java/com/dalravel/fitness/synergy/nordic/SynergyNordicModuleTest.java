/*
 * Runs the watch module against a simulated watch chosen by the watch.file property, in two kinds:
 * "ble" files for the watch at BLE and "mtk" files for the watch at MTK. start pins the Joda clock
 * and starts a Bridge; connect switches Bluetooth on, then initializes, scans and connects.
 * tearDown unbinds, destroys, and restores the clock and the property. "watch ble:" and "watch
 * mtk:" lines are the frames that reached the watch, so the tests check the wire form of each call
 * as well as the events, resolves and rejects the app receives.
 */
package com.dalravel.fitness.synergy.nordic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.dalravel.fitness.example.Bridge;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import simulated.SimulatedWatch;

/** One run per job group through the SynergyNordic module as its package registers it, on src/test/resources/synergy. */
@RunWith(RobolectricTestRunner.class)
public class SynergyNordicModuleTest {
    /**
     * The watch addresses in the ble and mtk files; mtk-refuses is reached at a third address,
     * used directly in its test.
     */
    private static final String BLE = "D4:36:39:00:5A:01";
    private static final String MTK = "D4:36:39:00:6B:01";

    /**
     * Set by start. tearDown unbinds and destroys only when a test has started one.
     */
    private Bridge b;

    /** The watch files hold records of 2026-12-16..18, so the phone's today is pinned to 2026-12-18. */
    private Bridge start(String watch) {
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 12, 18, 12, 0).getMillis());
        System.setProperty("watch.file", "src/test/resources/synergy/" + watch + ".json");
        SimulatedWatch.reset();
        b = Bridge.start();
        return b;
    }

    @After
    public void tearDown() {
        if (b != null) {
            // Unbind runs first, while the module still exists to drop any link the test left.
            b.call("SynergyNordic.unbind");
            b.call("SynergyNordic.destroy");
        }
        // Joda's fixed clock and the system property are both process-wide, so both are put back
        // for the next test.
        DateTimeUtils.setCurrentMillisSystem();
        System.clearProperty("watch.file");
    }

    private List<String> connect(String address) {
        // Bluetooth is switched on through the adapter's Robolectric shadow before initialize and
        // the 500 ms scan; the scan is stopped before connect.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        b.call("SynergyNordic.initialize");
        List<String> out = new ArrayList<>(b.call("SynergyNordic.scan"));
        out.addAll(b.call("wait 500"));
        b.call("SynergyNordic.stopScan");
        out.addAll(b.call("SynergyNordic.connect \"" + address + "\""));
        out.addAll(b.call("wait 500"));
        // Returns the lines of the scan, both waits and the connect; stopScan's lines are left
        // out.
        return out;
    }

    private static String line(List<String> out, String prefix) {
        for (String line : out) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        // Throws instead of returning a placeholder, so a bare line(...) call is itself an
        // assertion that such a line was produced; the tests use it that way for frames.
        throw new AssertionError("no line starting with \"" + prefix + "\" in " + out);
    }

    private static List<String> lines(List<String> out, String prefix) {
        List<String> found = new ArrayList<>();
        for (String line : out) {
            if (line.startsWith(prefix)) {
                found.add(line);
            }
        }
        // All matching lines in their order, or an empty list when there are none;
        // aRefusedMtkBindReportsTheErrorAndDropsTheLink asserts the empty case.
        return found;
    }

    @Test
    public void lifecycle() {
        start("ble");
        assertEquals("resolve \"SynergyNordic\"", line(b.call("SynergyNordic.initialize"), "resolve"));
        // Only checks that some resolve comes back, whatever its value.
        line(b.call("SynergyNordic.isBluetoothEnabled"), "resolve ");
        // a setter that needs a connection, with none
        assertEquals("reject setAlarms error:  setAlarms error: device disconnected",
                line(b.call("SynergyNordic.setAlarms []"), "reject"));
        // both are @ReactMethods like every other override of DeviceModule's contract
        assertEquals("resolve null", line(b.call("SynergyNordic.setSpO2Config {}"), "resolve"));
        assertEquals("resolve null", line(b.call("SynergyNordic.setMenstruationInfoAndReminder {}"), "resolve"));
        assertEquals("resolve \"SynergyNordic\"", line(b.call("SynergyNordic.destroy"), "resolve"));
    }

    @Test
    public void aRefusedMtkBindReportsTheErrorAndDropsTheLink() {
        start("mtk-refuses");
        connect("D4:36:39:00:6B:09");
        List<String> out = b.call("SynergyNordic.bind");
        assertEquals("event bleBindingStatus {\"bleBindingStatus\":0,\"bleBindingStatusError\":\"Binding error\"}",
                line(out, "event bleBindingStatus"));
        // The refused bind drops the link. No SET,45 frame follows, the frame updateSettings sends
        // on an MTK watch.
        line(out, "watch disconnect D4:36:39:00:6B:09");
        assertTrue(out.toString(), lines(out, "watch mtk:SET,45").isEmpty());
    }

    @Test
    public void scanConnectBindAndUnbind() {
        start("ble");
        List<String> heard = new ArrayList<>();
        // Collects the id extra of each ON_DEVICE_CONNECTED broadcast during the test; exactly
        // one, carrying BLE, is expected.
        b.context().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getStringExtra("id"));
            }
        }, new IntentFilter("com.dalravel.fitness.ON_DEVICE_CONNECTED"), Context.RECEIVER_NOT_EXPORTED);

        // a watch not just scanned: connect scans for it on the native-modules thread while BtHelper runs
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        b.call("SynergyNordic.initialize");
        List<String> out = b.call("SynergyNordic.connect \"" + BLE + "\"");
        line(out, "watch scan start");
        line(out, "watch connect " + BLE);
        // the name the phone learnt from the watch's advertisement
        assertTrue(out.toString(), line(out, "event pendingConnectionDevice {\"id\":\"" + BLE + "\"").contains("\"name\":\"E1800-5A01\""));
        line(out, "event bleConnectionStatus {\"connectionStatus\":2,\"deviceId\":\"" + BLE + "\"");
        assertEquals(List.of(BLE), heard);
        // sent by action alone, as Idoo and Smawatch send it: a phone gives an explicit component to no registered receiver
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (sent.getAction().equals("com.dalravel.fitness.ON_DEVICE_CONNECTED")) {
                assertNull(sent.getComponent());
            }
        }

        out = b.call("SynergyNordic.bind");
        assertEquals("event bleBindingStatus {\"bleBindingStatus\":1}", line(out, "event bleBindingStatus"));
        // then the default config: heart rate, gesture, system data, time, five blank alarms
        for (String sent : List.of("watch ble:0444", "watch ble:0219", "watch ble:020F", "watch ble:0205", "watch ble:021B",
                "watch ble:0211 BA00001E")) {
            // Each frame only has to be present, matched by its prefix; their order is not
            // checked.
            line(out, sent);
        }
        assertEquals("resolve {\"connectionStatus\":2}", line(b.call("SynergyNordic.getBleConnectionStatus"), "resolve"));

        out = b.call("SynergyNordic.unbind");
        // Unbind sends one more frame before dropping the link, and the status then resolves as 0.
        line(out, "watch ble:0448");
        line(out, "watch disconnect " + BLE);
        assertEquals("resolve {\"connectionStatus\":0}", line(b.call("SynergyNordic.getBleConnectionStatus"), "resolve"));

        out = b.call("SynergyNordic.scan");
        out.addAll(b.call("wait 500"));
        // A second scan after unbind reports two watches, the second under its own advertised
        // name.
        assertEquals(2, lines(out, "event bleDeviceFound").size());
        assertTrue(out.toString(), line(out, "event bleDeviceFound {\"id\":\"D4:36:39:00:5A:02\"").contains("\"name\":\"E1900-5A02\""));
    }

    @Test
    public void activeDeviceReportsBatteryVersionAndPlatformCode() {
        start("ble");
        connect(BLE);
        String device = line(b.call("SynergyNordic.getActiveDevice"), "event activeDevice {\"id\":\"" + BLE + "\"");
        assertTrue(device, device.contains("\"name\":\"E1800-5A01\""));
        // Battery, version and platform code come as strings on this watch, while type is a
        // number.
        assertTrue(device, device.endsWith("\"type\":1,\"batteryLevel\":\"64\",\"version\":\"v2.0.5\",\"platformCode\":\"3098\"}"));
    }

    @Test
    public void sevenDaySyncOnABleWatchEndsAfterFiveQuietSeconds() {
        start("ble");
        connect(BLE);
        List<String> out = new ArrayList<>(b.call("SynergyNordic.startSync"));
        // startSync sends 21 frames starting with 0AA at once. The 6500 ms sleep covers the five
        // seconds without replies after which the sync counts as ended.
        assertEquals(21, lines(out, "watch ble:0AA").size());
        out.addAll(b.call("sleep 6500"));
        // The last syncProgress, not the first, must be 100.
        assertEquals("event syncProgress {\"progress\":100}", lines(out, "event syncProgress").get(lines(out, "event syncProgress").size() - 1));
        String result = line(out, "event syncActivityAllDataComplete");
        // four empty days, then 16..18 December: hourly steps, heart rate, sleep with type 3 read as awake
        assertTrue(result, result.contains("\"stats\":[[{\"isEmpty\":true}],[{\"isEmpty\":true}],[{\"isEmpty\":true}],[{\"isEmpty\":true}],"));
        assertTrue(result, result.contains("{\"month\":12,\"hour\":18,\"year\":2026,\"step\":2300,\"day\":16"));
        assertTrue(result, result.contains("[{\"month\":12,\"hour\":7,\"year\":2026,\"day\":18,\"heart\":63,\"minute\":30,\"second\":0}"));
        assertTrue(result, result.contains("{\"startTime\":\"06:45\",\"sleepType\":\"0\"}"));
        line(out, "event syncComplete");
    }

    @Test
    public void sevenDaySyncOnAnMtkWatchBucketsTheRepliesByDay() {
        start("mtk");
        connect(MTK);
        List<String> out = b.call("SynergyNordic.startSync");
        // On an MTK watch the whole sync, day buckets included, is in the lines startSync itself
        // returns.
        line(out, "watch mtk:RET,GET,14");
        // the app's own five-token frame reaches the watch as its command
        line(b.call("SynergyNordic.updateSettings {\"measurementSystem\":1,\"stride\":70,\"languageId\":0,\"locale\":\"de-DE\"}"),
                "watch mtk:SET,45,0|");
        // Seven buckets, oldest first: four empty days, then one for each of the three filled
        // days. The middle filled day holds two heart-rate rows, dayAmount is 7, and values are
        // strings, unlike the BLE result.
        assertEquals("event syncActivityAllDataComplete {\"sleep\":[[{\"isEmpty\":true}],[{\"isEmpty\":true}],[{\"isEmpty\":true}],"
                + "[{\"isEmpty\":true}],[{\"isEmpty\":true}],[{\"startTime\":\"23:00\",\"sleepType\":\"1\"},{\"startTime\":\"02:10\","
                + "\"sleepType\":\"2\"},{\"startTime\":\"06:30\",\"sleepType\":\"0\"}],[{\"startTime\":\"22:40\",\"sleepType\":\"1\"},"
                + "{\"startTime\":\"03:00\",\"sleepType\":\"2\"},{\"startTime\":\"06:55\",\"sleepType\":\"0\"}]],\"heartRate\":"
                + "[[{\"isEmpty\":true}],[{\"isEmpty\":true}],[{\"isEmpty\":true}],[{\"isEmpty\":true}],[{\"date\":\"2026-12-16 08:00\","
                + "\"heart\":\"68\"}],[{\"date\":\"2026-12-17 09:00\",\"heart\":\"72\"},{\"date\":\"2026-12-17 21:00\",\"heart\":\"75\"}],"
                + "[{\"date\":\"2026-12-18 07:00\",\"heart\":\"64\"}]],\"stats\":[[{\"isEmpty\":true}],[{\"isEmpty\":true}],"
                + "[{\"isEmpty\":true}],[{\"isEmpty\":true}],[{\"date\":\"2026-12-16\",\"calorie\":\"230\",\"step\":\"6200\","
                + "\"time\":\"08:00\",\"distance\":\"4100\"}],[{\"date\":\"2026-12-17\",\"calorie\":\"275\",\"step\":\"7400\","
                + "\"time\":\"09:10\",\"distance\":\"5000\"}],[{\"date\":\"2026-12-18\",\"calorie\":\"80\",\"step\":\"2050\","
                + "\"time\":\"10:00\",\"distance\":\"1380\"}]],\"dayAmount\":7}",
                line(out, "event syncActivityAllDataComplete"));
        line(out, "event syncComplete");
    }

    @Test
    public void activitySyncGivesEachActivityWithItsRoute() {
        start("mtk");
        connect(MTK);
        List<String> out = new ArrayList<>(b.call("SynergyNordic.startActivitySync"));
        line(out, "watch mtk:GET,18,3");
        line(out, "watch mtk:GET,18,7");
        // The two GET,18 frames go out at once; the activities arrive during the 6500 ms sleep.
        out.addAll(b.call("sleep 6500"));
        List<String> activities = lines(out, "event syncActivityDataComplete");
        // One event per activity, in order: the first with its three-point GPS route, the second
        // with an empty route.
        assertEquals(2, activities.size());
        assertEquals("event syncActivityDataComplete {\"heartRateAverage\":131,\"month\":12,\"durationInSeconds\":1800,\"year\":2026,"
                + "\"startHour\":18,\"distanceInMeters\":4200,\"gpsRoute\":[{\"latitude\":52.52,\"longitude\":13.405},"
                + "{\"latitude\":52.521,\"longitude\":13.407},{\"latitude\":52.523,\"longitude\":13.41}],\"type\":1,\"day\":17,"
                + "\"startMinute\":5,\"stepCount\":4700}", activities.get(0));
        assertTrue(activities.get(1), activities.get(1).contains("\"gpsRoute\":[],\"type\":7,\"day\":18,\"startMinute\":40"));
    }

    @Test
    public void workoutAndLiveData() {
        start("ble");
        connect(BLE);
        List<String> out = b.call("SynergyNordic.prepareActivity");
        // Calories and distance come as decimals on this watch.
        assertEquals("event activityPrepared {\"steps\":4321,\"calories\":182.5,\"distance\":3.25}", line(out, "event activityPrepared"));
        // activityPrepared must come before prepareActivity's resolve null.
        assertTrue(out.indexOf(line(out, "event activityPrepared")) < out.indexOf("resolve null"));

        // Start and stop each send one 0AB4 frame; only their tails, which differ, are checked.
        assertTrue(line(b.call("SynergyNordic.startRealTimeActivity 1"), "watch ble:0AB4").endsWith("0001"));
        // The watch ending the workout itself reaches the app as an event with a null body.
        line(b.call("watch stopFromWristband"), "event onActivityStoppedFromWristband null");
        assertTrue(line(b.call("SynergyNordic.stopRealTimeActivity {\"type\":1}"), "watch ble:0AB4").endsWith("0101"));

        out = b.call("SynergyNordic.getLiveData");
        assertTrue(line(out, "event heartRateReading").endsWith("\"type\":3,\"heartRate\":77}"));
        // The live pedometer values match those that prepareActivity reported.
        assertTrue(line(out, "event pedometerReading").endsWith("\"type\":1,\"data\":{\"numberOfSteps\":4321,\"calories\":182.5,\"distance\":3.25}}"));
    }

    @Test
    public void settingsReachTheWatch() {
        start("ble");
        connect(BLE);
        // call, frame (command and key), end of the frame's value
        String[][] sent = {
                {"setBioProfile {\"height\":180,\"weight\":75,\"gender\":1,\"age\":40,\"stepsGoal\":9000}", "0203", ""},
                {"updateSettings {\"measurementSystem\":1,\"stride\":70,\"languageId\":0,\"locale\":\"de-DE\"}", "0207", "0101"},
                {"setStepsGoal 9000", "0209", "00002328"},
                {"setDoNotDisturb true", "020B", "010C000B3B"},
                {"triggerAntiLost", "044A", ""},
                {"setReminderMode 1", "020D", "02"},
                {"setHeartRateSensorMode false", "0219", "0000173B0A"},
                {"setHeartRateConfig {\"isEnabled\":true,\"startHour\":8,\"endHour\":20,\"interval\":30}", "0219", "010800143B1E"},
                {"setUpHandGesture true", "020F", "000101"},
                {"setAlarms [{\"isEnabled\":true,\"hour\":7,\"minute\":15,\"repeat\":\"1111100\"}]", "0211", ""},
                {"setLongSitReminder {\"isEnabled\":true,\"startHour\":9,\"endHour\":18,\"repeat\":\"1111100\",\"interval\":60,\"threshold\":200}", "0213", "003C00C8"},
                {"setDrinkingReminder {\"isEnabled\":true,\"startHour\":9,\"startMinute\":0,\"endHour\":21,\"endMinute\":0,\"repeat\":\"1111111\",\"interval\":90}", "0217", "005A"},
                {"setWeather {\"lowTem\":3,\"curTem\":6,\"highTem\":9,\"code\":2,\"forecasts\":[{\"lowTem\":1,\"highTem\":7,\"code\":3}]}", "0215", ""},
        };
        // An empty third column matches any ending, because every string ends with "", so those
        // calls are checked only for their frame and their resolve.
        for (String[] call : sent) {
            List<String> out = b.call("SynergyNordic." + call[0]);
            assertEquals(call[0], "resolve null", line(out, "resolve"));
            // The frame checked is the first line starting with that command and key, so a call
            // that sends several frames with one key is checked on its first.
            assertTrue(call[0] + " " + out, line(out, "watch ble:" + call[1]).endsWith(call[2]));
        }
        // setNotifications is checked only for the event that asks the app to broadcast the
        // notification settings.
        line(b.call("SynergyNordic.setNotifications {}"), "event onNotificationSettingsBroadcastRequested null");
    }

    @Test
    public void handGestureReachesAnMtkWatch() {
        start("mtk");
        connect(MTK);
        List<String> out = b.call("SynergyNordic.setUpHandGesture true");
        // The MTK watch gets a SET,41 text frame; the prefix match ends at the trailing space.
        line(out, "watch mtk:SET,41,1,0,0,1,1 ");
        assertEquals("resolve null", line(out, "resolve"));
    }

    @Test
    public void watchStartedCameraFindPhoneAndMusicKeys() {
        start("ble");
        connect(BLE);
        assertTrue(line(b.call("SynergyNordic.setCameraControlsState true"), "watch ble:0446").endsWith("01"));
        // Each action the watch starts gives exactly one event.
        assertEquals(List.of("event takePhoto true"), lines(b.call("watch camera"), "event"));
        assertEquals(List.of("event findMyPhone false"), lines(b.call("watch findPhone"), "event"));

        AudioManager audio = (AudioManager) b.context().getSystemService(Context.AUDIO_SERVICE);
        b.call("watch musicNext");
        // The watch's next-track key becomes a media key event dispatched through AudioManager,
        // which the shadow records.
        List<KeyEvent> keys = shadowOf(audio).getDispatchedMediaKeyEvents();
        assertFalse(keys.isEmpty());
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, keys.get(0).getKeyCode());
    }

    @Test
    public void firmwareCloudFailsAndALostLinkEndsTheUpgrade() {
        start("ble");
        connect(BLE);
        // The version lookup rejects. downloadFirmwareUpgrade then rejects with the lookup's own
        // message, so it goes through that lookup first.
        assertTrue(line(b.call("SynergyNordic.getLatestFirmwareVersion 1"), "reject").startsWith("reject getLatestFirmwareVersion error: "));
        line(b.call("SynergyNordic.downloadFirmwareUpgrade 1"), "reject getLatestFirmwareVersion error: ");
        line(b.call("SynergyNordic.prepareFirmwareUpgrade"), "watch ble:011A");
        // An empty file path is accepted for a valid address and resolves true; an invalid address
        // rejects.
        assertEquals("resolve true", line(b.call("SynergyNordic.startFirmwareUpgrade \"" + BLE + "\" \"\""), "resolve"));
        line(b.call("SynergyNordic.startFirmwareUpgrade \"not an address\" \"\""), "reject startFirmwareUpgrade error: ");
        // Unbinding during the upgrade ends it, and the module reports the connect-failed state as
        // onFirmwareUpgradeError.
        line(b.call("SynergyNordic.unbind"), "event onFirmwareUpgradeError \"startFirmwareUpgrade error: i == KCTBluetoothManager.STATE_CONNECT_FAIL\"");
    }
}

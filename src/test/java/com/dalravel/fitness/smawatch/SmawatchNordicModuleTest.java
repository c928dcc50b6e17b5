/*
 * Drives the watch module through a Bridge against a simulated watch whose answers come from the
 * JSON file named by the watch.file property. Each test begins through start or connected and ends
 * in tearDown, which destroys the module and clears the file and the simulated watch. "watch ..."
 * lines are what reached the simulated watch. "event", "resolve" and "reject" lines are what the
 * module gave the app. Delayed results such as scan lists and connection timeouts come out during
 * "wait" calls.
 */
package com.dalravel.fitness.smawatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalravel.fitness.example.Bridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import simulated.SimulatedWatch;

@RunWith(RobolectricTestRunner.class)
public class SmawatchNordicModuleTest {
    /**
     * The address the scan of watch.json reports, under the name B3C; tests connect to it to reach
     * the simulated watch.
     */
    private static final String MAC = "C1:00:00:00:00:01";
    /**
     * Bridge of the running test. tearDown calls destroy on it, so every test must call start or
     * connected first, and each test here does.
     */
    private Bridge b;

    /** The SMA library is one per process: the test's module takes its callbacks off it again. */
    private void destroy() {
        b.call("SmawatchNordic.destroy");
    }

    @After
    public void tearDown() {
        destroy();
        System.clearProperty("watch.file");
        SimulatedWatch.reset();
    }

    /** The app on the given watch file, Bluetooth on, the module initialized and no watch bound from earlier. */
    private Bridge start(String watchFile) {
        // A test that starts a second time, as syncBuildsTheWatchRecords and
        // prepareFollowsTheWatchOtaAnswer do, first destroys the module of its first bridge, so
        // the earlier module takes its callbacks off the shared library.
        if (b != null) destroy();
        // Set before the reset and the start, so this run uses the chosen file. watch.json answers
        // normally, refuses.json refuses the login, and empty.json has no records and answers the
        // OTA request with false.
        System.setProperty("watch.file", "src/test/resources/smawatch/" + watchFile);
        SimulatedWatch.reset();
        b = Bridge.start();
        b.call("bluetooth on");
        b.call("SmawatchNordic.initialize");
        b.call("SmawatchNordic.unbind");
        return b;
    }

    private Bridge connected(String watchFile) {
        start(watchFile);
        b.call("SmawatchNordic.connect \"" + MAC + "\"");
        // Only the connect is sent. Its follow-up (bind, bind status and the default steps goal
        // write) comes out during this 1000 ms wait, as scanConnectBindUnbind shows.
        b.call("wait 1000");
        return b;
    }

    private static String line(List<String> lines, String prefix) {
        // Returns the first line with the prefix, or "none: " plus the prefix when there is none.
        // A failed assertEquals then names the missing prefix, and the sync test can assert
        // absence by that text.
        return lines.stream().filter(l -> l.startsWith(prefix)).findFirst().orElse("none: " + prefix);
    }

    @Test
    public void lifecycle() {
        connected("watch.json");
        // output() still holds the resolve of the initialize sent in start, an earlier call.
        assertTrue(b.output().contains("resolve \"SmawatchNordic\""));
        assertTrue(b.call("SmawatchNordic.isBluetoothEnabled").contains("resolve true"));
        assertEquals(List.of("watch close {}", "resolve \"SmawatchNordic\""), b.call("SmawatchNordic.destroy"));
        b.call("bluetooth off");
        assertTrue(b.call("SmawatchNordic.isBluetoothEnabled").contains("resolve false"));
    }

    @Test
    public void scanConnectBindUnbind() {
        b = start("watch.json");
        // The scan logs and reports the one watch of watch.json at once, but resolves with the
        // full list only during the 10 s wait.
        List<String> scan = b.call("SmawatchNordic.scan");
        assertEquals(List.of("event log \"scan\"", "event bleDeviceFound {\"id\":\"" + MAC + "\",\"name\":\"B3C\"}"), scan);
        assertEquals(List.of("resolve [{\"id\":\"" + MAC + "\",\"name\":\"B3C\"}]"), b.call("wait 10000"));

        assertEquals("reject bind error:  device disconnected", line(b.call("SmawatchNordic.bind"), "reject"));
        List<String> connect = b.call("SmawatchNordic.connect \"" + MAC + "\"");
        // Status 1 comes with the connect call itself; status 2, the bind and the rest follow
        // during the wait.
        assertTrue(connect.contains("event bleConnectionStatus {\"connectionStatus\":1}"));
        connect = b.call("wait 1000");
        assertTrue(connect.contains("watch bind {\"address\":\"" + MAC + "\"}"));
        assertTrue(connect.contains("event pendingConnectionDevice {\"id\":\"" + MAC + "\",\"name\":\"B3C\"}"));
        assertTrue(connect.contains("event bleConnectionStatus {\"connectionStatus\":2,\"deviceId\":\"" + MAC
                + "\",\"deviceName\":\"B3C\",\"isDeviceBound\":false}"));
        // On connect the module writes a steps goal of 10000 to key 5, the same key that
        // setStepsGoal writes.
        assertTrue(connect.contains("watch write {\"cmd\":2,\"key\":5,\"value\":10000,\"length\":4}"));
        assertTrue(connect.contains("event bleBindingStatus {\"bleBindingStatus\":1}"));
        // No status 0 arrives in the next 30 s, so the connect timeout seen in
        // connectToAWatchOutOfReachTimesOut does not fire once the watch is connected.
        assertFalse(b.call("wait 30000").contains("event bleConnectionStatus {\"connectionStatus\":0}"));

        // On a connected watch, bind only logs and resolves null, with no write to the watch.
        assertEquals(List.of("event log \"bind\"", "resolve null"), b.call("SmawatchNordic.bind"));
        assertEquals(List.of("event bleConnectionStatus {\"connectionStatus\":2}", "resolve {\"connectionStatus\":2}"),
                b.call("SmawatchNordic.getBleConnectionStatus"));
        // The exact order is checked: log, unbind sent to the watch, status 0 event, resolve.
        assertEquals(List.of("event log \"unbind\"", "watch unbind {}", "event bleConnectionStatus {\"connectionStatus\":0}",
                "resolve null"), b.call("SmawatchNordic.unbind"));
        assertEquals("resolve {\"connectionStatus\":0}", line(b.call("SmawatchNordic.getBleConnectionStatus"), "resolve"));
    }

    @Test
    public void connectToAWatchOutOfReachTimesOut() {
        b = start("watch.json");
        b.call("SmawatchNordic.connect \"C1:00:00:00:00:09\"");
        assertFalse(b.call("wait 1000").contains("event bleBindingStatus {\"bleBindingStatus\":1}"));
        // An address the watch file does not answer gets no binding within 1 s. By the end of the
        // next 30 s it gets exactly the timeout log and status 0.
        List<String> timeout = b.call("wait 30000");
        assertEquals(List.of("event log \"Timeout reached\"", "event bleConnectionStatus {\"connectionStatus\":0}"), timeout);
    }

    @Test
    public void aRetriedConnectDoesNotTimeOutOnceConnected() {
        b = start("watch.json");
        // connect is sent twice before any wait. Binding still happens, and the 30 s that follow
        // bring no status 0, so neither connect's timeout ends the link.
        b.call("SmawatchNordic.connect \"" + MAC + "\"");
        b.call("SmawatchNordic.connect \"" + MAC + "\"");
        assertTrue(b.call("wait 1000").contains("event bleBindingStatus {\"bleBindingStatus\":1}"));
        assertFalse(b.call("wait 30000").contains("event bleConnectionStatus {\"connectionStatus\":0}"));
    }

    @Test
    public void aWatchRefusingTheLoginFailsTheBinding() {
        start("refuses.json");
        b.call("SmawatchNordic.connect \"" + MAC + "\"");
        List<String> out = b.call("wait 1000");
        // On a refused login the pending device is cleared to null, the status falls to 0 and the
        // bind status carries the error text. The status stays at 0 afterwards.
        assertTrue(out.contains("event pendingConnectionDevice null"));
        assertTrue(out.contains("event bleConnectionStatus {\"connectionStatus\":0}"));
        assertTrue(out.contains("event bleBindingStatus {\"bleBindingStatus\":0,\"bleBindingStatusError\":\"Binding error\"}"));
        assertEquals("resolve {\"connectionStatus\":0}", line(b.call("SmawatchNordic.getBleConnectionStatus"), "resolve"));
    }

    @Test
    public void activeDeviceOnceBatteryAndVersionArrived() {
        b = connected("watch.json");
        // getActiveDevice asks the watch for keys 8 and 10 and emits activeDevice exactly once,
        // with the battery level and version from the watch file.
        List<String> out = b.call("SmawatchNordic.getActiveDevice");
        assertTrue(out.contains("watch write {\"cmd\":2,\"key\":8}"));
        assertTrue(out.contains("watch write {\"cmd\":2,\"key\":10}"));
        assertEquals(List.of("event activeDevice {\"id\":\"" + MAC + "\",\"name\":\"B3C\",\"type\":1,\"batteryLevel\":64,\"version\":\"2.0.5\"}"),
                out.stream().filter(l -> l.startsWith("event activeDevice")).toList());
    }

    @Test
    public void syncBuildsTheWatchRecords() {
        b = connected("watch.json");
        List<String> out = b.call("SmawatchNordic.startSync");
        // The whole sync happens within the startSync call: the read of keys 65, 67, 69, 73 and 76
        // and all the events it produces are in the lines that call returns.
        assertTrue(out.contains("watch readData {\"keys\":[65,67,69,73,76]}"));
        assertTrue(out.contains("event syncProgress {\"progress\":100}"));
        String all = line(out, "event syncActivityAllDataComplete");
        assertTrue(all, all.contains("\"sportMinutes\":[10,31,20,3]"));
        assertTrue(all, all.contains("\"sleepMinutes\":[90,210,20]"));
        assertTrue(all, all.contains("\"sleep\":[{\"start\":\"2026-12-01 23:00\",\"end\":\"2026-12-02 02:30\",\"mode\":2},"));
        assertTrue(all, all.contains("\"heartRate\":[{\"time\":\"2026-12-01 10:00\",\"value\":70},"));
        assertTrue(all, all.contains("\"cycling\":[{\"start\":\"2026-12-02 17:00\",\"end\":\"2026-12-02 17:30\",\"calorie\":200}]"));
        assertTrue(all, all.contains("\"stats\":[{\"time\":\"2026-12-01 10:00\",\"step\":1000,\"calorie\":40,\"distance\":700},"));
        assertFalse(line(out, "event syncComplete").contains("isEmpty"));

        // A second start on a watch with no records gives no all-data event. syncComplete then
        // carries isEmpty true, and startSyncBlocking still resolves null.
        b = connected("empty.json");
        out = b.call("SmawatchNordic.startSync");
        assertEquals("none: event syncActivityAllDataComplete", line(out, "event syncActivityAllDataComplete"));
        assertTrue(line(out, "event syncComplete").endsWith(",\"isEmpty\":true}"));
        assertEquals("resolve null", line(b.call("SmawatchNordic.startSyncBlocking"), "resolve"));
    }

    @Test
    public void liveDataAndActivity() {
        b = connected("watch.json");
        // The heart-rate settings are one per process: other tests may have changed them.
        b.call("SmawatchNordic.setHeartRateConfig {\"isEnabled\":true,\"startHour\":0,\"endHour\":23,\"interval\":10}");
        List<String> live = b.call("SmawatchNordic.getLiveData");
        assertTrue(line(live, "event pedometerReading").endsWith(",\"type\":1,\"data\":{\"numberOfSteps\":300,\"calories\":12,\"distance\":200}}"));
        assertTrue(line(live, "event heartRateReading").endsWith(",\"type\":3,\"heartRate\":81}"));

        List<String> prepared = b.call("SmawatchNordic.prepareActivity");
        // prepareActivity writes the heart-rate config with interval 1 over hours 0 to 23. It then
        // ends with activityPrepared, carrying the same values as the live pedometer reading,
        // followed by resolve true.
        assertTrue(prepared.contains("watch write {\"cmd\":2,\"key\":68,\"value\":{\"interval\":1,\"enabled\":1,\"start\":0,\"end\":23}}"));
        assertEquals(List.of("event activityPrepared {\"steps\":300,\"calories\":12,\"distance\":200}", "resolve true"),
                prepared.subList(prepared.size() - 2, prepared.size()));

        // cleanUpActivity writes back the config that was set last, 30 minutes from 7 to 22.
        b.call("SmawatchNordic.setHeartRateConfig {\"isEnabled\":true,\"startHour\":7,\"endHour\":22,\"interval\":30}");
        assertTrue(b.call("SmawatchNordic.cleanUpActivity")
                .contains("watch write {\"cmd\":2,\"key\":68,\"value\":{\"interval\":30,\"enabled\":1,\"start\":7,\"end\":22}}"));
    }

    @Test
    public void settingsAreWrittenToTheWatch() {
        b = start("watch.json");
        // Before connect, a setting is rejected as disconnected, with its method name appearing
        // twice in the text.
        assertEquals("reject setLongSitReminder error:  setLongSitReminder error: device disconnected",
                line(b.call("SmawatchNordic.setLongSitReminder {\"isEnabled\":true,\"startHour\":9,\"endHour\":18,\"repeat\":31,\"interval\":60,\"threshold\":50}"), "reject"));
        b.call("SmawatchNordic.connect \"" + MAC + "\"");
        b.call("wait 1000");
        // The cases run in order on one connection. setHeartRateSensorMode expects the 30-minute
        // window from 7 to 22 that setHeartRateConfig has just set, with only enabled changed to
        // 0, so those two must keep this order. The alarm and current weather cases match only the
        // tail of their write.
        String[][] cases = {
                {"setBioProfile {\"gender\":1,\"age\":30,\"height\":180,\"weight\":75}", "{\"cmd\":2,\"key\":16,\"value\":{\"gender\":1,\"age\":30,\"height\":180,\"weight\":75}}"},
                {"updateSettings {\"measurementSystem\":1,\"stride\":70,\"languageId\":6}", "{\"cmd\":2,\"key\":52,\"value\":5,\"length\":1}"},
                {"setStepsGoal 8000", "{\"cmd\":2,\"key\":5,\"value\":8000,\"length\":4}"},
                {"setDoNotDisturb true", "{\"cmd\":2,\"key\":43,\"value\":true}"},
                {"setUpHandGesture false", "{\"cmd\":2,\"key\":53,\"value\":false}"},
                {"setDisplayOrientation true", "{\"cmd\":2,\"key\":54,\"value\":true}"},
                {"setHeartRateConfig {\"isEnabled\":true,\"startHour\":7,\"endHour\":22,\"interval\":30}",
                        "{\"cmd\":2,\"key\":68,\"value\":{\"interval\":30,\"enabled\":1,\"start\":7,\"end\":22}}"},
                {"setHeartRateSensorMode false", "{\"cmd\":2,\"key\":68,\"value\":{\"interval\":30,\"enabled\":0,\"start\":7,\"end\":22}}"},
                {"setLongSitReminder {\"isEnabled\":true,\"startHour\":9,\"endHour\":18,\"repeat\":31,\"interval\":60,\"threshold\":50}",
                        "{\"cmd\":2,\"key\":42,\"value\":{\"enabled1\":1,\"start1\":9,\"end1\":18,\"repeat\":31,\"interval\":60,\"threshold\":50}}"},
                {"setAlarms [{\"hour\":7,\"minute\":30,\"repeat\":31,\"isEnabled\":true}]", "\"tag\":\"7-30-31\",\"id\":0,\"repeat\":31,\"enabled\":1}]}"},
                {"setNotifications {\"notifyOnIncomingCall\":false,\"notifyOnIncomingSms\":true,\"notifyOnIncomingWhatsapp\":false,"
                        + "\"notifyOnIncomingTwitter\":false,\"notifyOnIncomingFacebook\":false,\"notifyOnIncomingCalendar\":false,"
                        + "\"notifyOnIncomingSkype\":false}", "{\"cmd\":2,\"key\":39,\"value\":true}"},
                {"setWeather {\"curTem\":9,\"code\":1,\"precipitation\":20,\"visibility\":10,\"windSpeed\":12,\"humidity\":70}",
                        "\"temperature\":9,\"weatherCode\":1,\"precipitation\":20,\"visibility\":10,\"windSpeed\":12,\"humidity\":70}}"},
                {"setWeatherForecasts [{\"highTem\":12,\"lowTem\":4,\"code\":2,\"uvIntensity\":3}]",
                        "{\"cmd\":2,\"key\":75,\"value\":[{\"temH\":12,\"temL\":4,\"weatherCode\":2,\"ultraviolet\":3}]}"},
                {"setAntiLost true", "{\"cmd\":2,\"key\":32,\"value\":true}"},
        };
        for (String[] c : cases) {
            List<String> out = b.call("SmawatchNordic." + c[0]);
            // Passes if any write line ends with the expected text, so other writes by the same
            // call are allowed; the call's last line must be a resolve.
            assertTrue(c[0] + " -> " + out, out.stream().anyMatch(l -> l.startsWith("watch write ") && l.endsWith(c[1])));
            assertTrue(c[0] + " -> " + out, out.get(out.size() - 1).startsWith("resolve "));
        }
    }

    @Test
    public void watchKeysReachTheApp() {
        b = connected("watch.json");
        assertTrue(b.call("SmawatchNordic.setCameraControlsState true").contains("watch write {\"cmd\":2,\"key\":66,\"value\":true}"));
        // With camera controls switched on, watch key code 1 gives takePhoto and code 2 does not.
        assertTrue(b.call("watch key {\"code\":1}").contains("event takePhoto true"));
        assertFalse(b.call("watch key {\"code\":2}").contains("event takePhoto true"));
        // The watch's stop flag arrives inverted: stop false gives findMyPhone true, and stop true
        // gives false.
        assertEquals(List.of("event findMyPhone true"), b.call("watch findPhone {\"stop\":false}"));
        assertEquals(List.of("event findMyPhone false"), b.call("watch findPhone {\"stop\":true}"));
    }

    @Test
    public void prepareFollowsTheWatchOtaAnswer() {
        b = connected("watch.json");
        // prepareFirmwareUpgrade sends a cmd 1 write, then resolves or rejects according to the
        // watch's OTA answer, which is false for empty.json.
        assertEquals(List.of("watch write {\"cmd\":1,\"key\":1}", "event log \"onOTA ok: true\"", "resolve null"),
                b.call("SmawatchNordic.prepareFirmwareUpgrade"));
        b = connected("empty.json");
        List<String> out = b.call("SmawatchNordic.prepareFirmwareUpgrade");
        assertEquals("reject prepareFirmwareUpgrade error:  onOTA ok == false", out.get(out.size() - 1));
    }

    @Test
    public void upgradeRunsDfuServiceThroughNordicsLibrary() {
        b = connected("watch.json");
        // The firmware file does not exist, yet the call resolves true; the failure comes later,
        // from the DFU service, as onFirmwareUpgradeError.
        List<String> out = b.call("SmawatchNordic.startFirmwareUpgrade \"" + MAC + "\" \"target/no-such-firmware.zip\"");
        assertEquals("resolve true", out.get(out.size() - 1));
        out = b.call("dfu");
        assertEquals("service com.dalravel.fitness.dfu.DfuService", out.get(0));
        // The library works on the service's own thread: give it up to 20 s.
        String error = "event onFirmwareUpgradeError \"onError: DFU FILE NOT FOUND\"";
        for (int i = 0; i < 100 && !b.output().contains(error); i++) {
            b.call("wait 200");
        }
        // The output is the failure message, so a failed assertion shows what did arrive.
        assertTrue(b.output().toString(), b.output().contains(error));
    }
}

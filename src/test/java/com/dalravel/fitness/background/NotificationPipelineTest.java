/*
 * End-to-end Robolectric tests of how phone events reach a connected watch. Each test clears the
 * singletons, starts the Bridge, and sends notify and a contact map. connect then writes a
 * simulated watch description, runs the module's setup commands and broadcasts the notification
 * settings. Tests send PHONE_STATE or SMS_RECEIVED broadcasts or app notifications and compare the
 * watch lines that result. tearDown destroys the module and clears the watch.file property.
 */
package com.dalravel.fitness.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.dalravel.fitness.example.Bridge;
import com.dalravel.fitness.general.NotificationSender;
import com.dalravel.fitness.general.SdkConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import simulated.SimulatedWatch;

/** The phone's calls, SMS and app notifications reach the active watch through the manifest's receiver, listener and helper service. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPipelineTest {

    /**
     * Every switch is on except Twitter, so a Twitter notification must produce nothing and the
     * stored isTwitter must read false.
     */
    private static final String SETTINGS_TWITTER_OFF = "{\"notifyOnIncomingCall\":true,\"notifyOnIncomingSms\":true,"
            + "\"notifyOnIncomingWhatsapp\":true,\"notifyOnIncomingTwitter\":false,\"notifyOnIncomingFacebook\":true,"
            + "\"notifyOnIncomingCalendar\":true,\"notifyOnIncomingSkype\":true}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Bridge bridge;
    /**
     * Set by connect so that tearDown knows which module to destroy.
     */
    private String module;

    @Before
    public void setUp() throws Exception {
        // The app's singletons outlive one test's Application: start each test as a fresh process.
        newProcess();
        bridge = Bridge.start();
        bridge.call("notify");
        // Maps the test number to a contact name; the watch lines then show that name beside the
        // number.
        bridge.call("contacts {\"+4917012345678\":\"Anna Schmidt\"}");
    }

    /**
     * Clears the static instance field of each of the four singletons by reflection, so none keeps
     * the object built earlier in the test; getDeclaredField throws if a class lacks that field.
     */
    private static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[] { NotificationManager.class, NotificationConfiguration.class,
                NotificationSender.class, SdkConfiguration.class }) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Uses the watch file, then JS starts the module, connects and sends the notification settings. */
    private List<String> connect(String module, String sdkName, String watch, String... lines) throws Exception {
        // The watch description goes into a temporary file whose path is passed in the watch.file
        // system property, and SimulatedWatch.reset runs before any command of the test.
        File file = folder.newFile();
        Files.write(file.toPath(), watch.getBytes(StandardCharsets.UTF_8));
        System.setProperty("watch.file", file.getPath());
        SimulatedWatch.reset();
        this.module = module;
        for (String line : lines) {
            bridge.call(line);
        }
        // The settings are broadcast last, under the sdk name given for the module, and only that
        // call's lines are returned.
        return bridge.call(module + ".broadcastNotificationSettings \"" + sdkName + "\" " + SETTINGS_TWITTER_OFF);
    }

    private List<String> connectIdoo() throws Exception {
        return connect("Idoo", "idoo", "{\"devices\":[{\"name\":\"ID115\",\"address\":\"F0:11:22:33:44:01\"}]}",
                "Idoo.initialize", "Idoo.connect \"F0:11:22:33:44:01\"");
    }

    /**
     * Keeps just the trimmed lines that start with "watch ", so other output does not affect the
     * comparisons.
     */
    private List<String> watchLines(List<String> lines) {
        List<String> watch = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("watch ")) {
                watch.add(line.trim());
            }
        }
        return watch;
    }

    @After
    public void tearDown() {
        bridge.call(module + ".destroy");
        System.clearProperty("watch.file");
    }

    @Test
    public void settingsReachTheConfigurationAndItsStoredCopy() throws Exception {
        // Broadcasting the settings resolves with null and prints nothing else.
        assertEquals("[resolve null]", connectIdoo().toString());

        NotificationConfiguration configuration = NotificationConfiguration.getInstance();
        assertTrue(configuration.isCall() && configuration.isWhatsapp() && configuration.isSkype());
        assertFalse(configuration.isTwitter());
        // The defaults are the opposite of the expected values, so a missing key would fail the
        // check.
        SharedPreferences stored = bridge.context()
                .getSharedPreferences("NotificationConfiguration", Context.MODE_PRIVATE);
        assertTrue(stored.getBoolean("isSms", false));
        assertFalse(stored.getBoolean("isTwitter", true));
    }

    @Test
    public void ringingSendsTheCallerAndTheCallsEndStopsIt() throws Exception {
        connectIdoo();

        // RINGING sends the caller's number with its contact name; going OFFHOOK sends the stop
        // command.
        assertEquals("[watch setIncomingCallInfo {\"name\":\"Anna Schmidt\",\"phoneNumber\":\"+4917012345678\"}]", watchLines(bridge.call(
                "broadcast android.intent.action.PHONE_STATE {\"state\":\"RINGING\",\"incoming_number\":\"+4917012345678\"}")).toString());
        assertEquals("[watch setStopInComingCall]", watchLines(bridge.call(
                "broadcast android.intent.action.PHONE_STATE {\"state\":\"OFFHOOK\"}")).toString());
    }

    @Test
    public void smsSendsItsSenderAndText() throws Exception {
        connectIdoo();

        assertEquals("[watch setNewMessageDetailInfo {\"type\":1,\"name\":\"Anna Schmidt\",\"number\":\"+4917012345678\",\"content\":\"Bin gleich da.\"}]", watchLines(bridge.call(
                "broadcast android.provider.Telephony.SMS_RECEIVED {\"sender\":\"+4917012345678\",\"body\":\"Bin gleich da.\"}")).toString());
        // Over 70 characters: the network delivers it in two parts.
        String longText = "Der Zug hat Verspätung, ich komme erst gegen halb neun an. Wartet bitte nicht mit dem Essen auf mich.";
        // Both parts arrive as one message whose content is the whole text.
        assertEquals("[watch setNewMessageDetailInfo {\"type\":1,\"name\":\"Anna Schmidt\",\"number\":\"+4917012345678\",\"content\":\"" + longText + "\"}]",
                watchLines(bridge.call("broadcast android.provider.Telephony.SMS_RECEIVED {\"sender\":\"+4917012345678\",\"body\":\"" + longText + "\"}")).toString());
    }

    @Test
    public void beforeAndroid13AnotherAppCannotChangeTheSdk() throws Exception {
        // SDK_INT is forced to S_V2 for this test only and restored in finally, since the static
        // field would otherwise carry into later tests.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            connectIdoo();
            // A fresh set of singletons, with NotificationManager initialised on the app context
            // before the other package broadcasts the name change.
            newProcess();
            NotificationManager.getInstance().init(bridge.context().getApplicationContext());
            Application app = (Application) bridge.context().getApplicationContext();
            PackageInfo other = new PackageInfo();
            other.packageName = "com.example.other";
            other.applicationInfo = new ApplicationInfo();
            other.applicationInfo.packageName = other.packageName;
            // A second package is installed so the broadcast comes from a context of that package
            // rather than this app.
            shadowOf(app.getPackageManager()).installPackage(other);
            Context otherApp = app.createPackageContext(other.packageName, 0);
            otherApp.sendBroadcast(new Intent("com.dalravel.fitness.ON_SDK_NAME_CHANGED").putExtra("sdkName", "Other"));

            // The SMS still goes out as the Idoo command, so the other app's sdkName had no
            // effect.
            assertEquals("[watch setNewMessageDetailInfo {\"type\":1,\"name\":\"Anna Schmidt\",\"number\":\"+4917012345678\",\"content\":\"Bin gleich da.\"}]", watchLines(bridge.call(
                    "broadcast android.provider.Telephony.SMS_RECEIVED {\"sender\":\"+4917012345678\",\"body\":\"Bin gleich da.\"}")).toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void appNotificationsSkipSwitchedOffSummariesAndRepeats() throws Exception {
        connectIdoo();
        String text = "Hallo! Wir treffen uns um acht am Bahnhof, Gleis drei, vor dem Kiosk.";
        // Left without its closing brace so each call can append fields; the tag holds the number
        // the watch line shows with a leading plus.
        String whatsapp = "notify com.whatsapp {\"tag\":\"4917012345678@s.whatsapp.net\",\"title\":\"Anna\",\"text\":\"" + text + "\"";

        // The text is cut to its first 58 characters plus "...", and the line carries type 8 where
        // SMS lines carry 1.
        assertEquals("[watch setNewMessageDetailInfo {\"type\":8,\"name\":\"Anna\",\"number\":\"+4917012345678\",\"content\":\""
                     + text.substring(0, 58) + "...\"}]",
                watchLines(bridge.call(whatsapp + "}")).toString());
        // A group summary for the same chat sends nothing.
        assertEquals("[]", watchLines(bridge.call(
                "notify com.whatsapp {\"tag\":\"4917012345678@s.whatsapp.net\",\"title\":\"Anna\",\"groupSummary\":true}")).toString());
        // Twitter is switched off in the settings, so nothing is sent.
        assertEquals("[]", watchLines(bridge.call(
                "notify com.twitter.android {\"title\":\"Twitter\",\"text\":\"New follower\",\"after\":3100}")).toString());
        // The same WhatsApp message posted again with after 3100 counts as a repeat and is
        // dropped.
        assertEquals("[]", watchLines(bridge.call(whatsapp + ",\"after\":3100}")).toString());
    }

    @Test
    public void aNewProcessSendsWithTheStoredSwitchesSdkAndDevice() throws Exception {
        connectIdoo();
        // With the singletons cleared, the SMS can only be sent from state stored by the earlier
        // connect; contains is used because other lines may come first.
        newProcess();

        List<String> lines = bridge.call(
                "broadcast android.provider.Telephony.SMS_RECEIVED {\"sender\":\"+4917012345678\",\"body\":\"Bin gleich da.\"}");
        assertTrue(lines.toString(), lines.contains(
                "watch setNewMessageDetailInfo {\"type\":1,\"name\":\"Anna Schmidt\",\"number\":\"+4917012345678\",\"content\":\"Bin gleich da.\"}"));
    }

    @Test
    public void smawatchGetsACallAsTheNumberAlone() throws Exception {
        // The Smawatch needs bluetooth on and a login in its description, and the test waits 1000
        // after connecting.
        connect("SmawatchNordic", "smawatch-nordic", "{\"devices\":[{\"name\":\"B3C\",\"address\":\"C1:00:00:00:00:01\"}],\"login\":true}",
                "bluetooth on", "SmawatchNordic.initialize", "SmawatchNordic.connect \"C1:00:00:00:00:01\"", "wait 1000");

        // For a call, the Smawatch write has an empty value and the number as content, even though
        // the contact has a name.
        assertEquals("[watch write {\"cmd\":4,\"key\":82,\"value\":\"\",\"content\":\"+4917012345678\"}]", watchLines(bridge.call(
                "broadcast android.intent.action.PHONE_STATE {\"state\":\"RINGING\",\"incoming_number\":\"+4917012345678\"}")).toString());
    }

    @Test
    public void aNewProcessReconnectsTheSmawatchThatJsHasNotConnectedYet() throws Exception {
        connect("SmawatchNordic", "smawatch-nordic", "{\"devices\":[{\"name\":\"B3C\",\"address\":\"C1:00:00:00:00:01\"}],\"login\":true}",
                "bluetooth on", "SmawatchNordic.initialize", "SmawatchNordic.connect \"C1:00:00:00:00:01\"", "wait 1000");
        // Destroy, then initialize without connect, then a fresh set of singletons: the watch is
        // known to the module but not connected from JS.
        bridge.call("SmawatchNordic.destroy");
        bridge.call("SmawatchNordic.initialize");
        newProcess();

        bridge.call("broadcast android.provider.Telephony.SMS_RECEIVED {\"sender\":\"+4917012345678\",\"body\":\"Bin gleich da.\"}");
        // The write appears in the lines of the 2000 wait, with the contact name as value and the
        // SMS text as content, so the module reconnects the watch without a JS connect.
        assertTrue(watchLines(bridge.call("wait 2000")).contains("watch write {\"cmd\":4,\"key\":82,\"value\":\"Anna Schmidt\",\"content\":\"Bin gleich da.\"}"));
    }

    @Test
    public void mtkWatchGetsCallsAndSmsThroughTheMediaTekController() throws Exception {
        // The MTK type in the description sends the watch through the MediaTek controller; the
        // watch is found by scanning, stopping the scan and connecting, with waits between.
        connect("SynergyNordic", "synergy-nordic", "{\"devices\":[{\"name\":\"S2400\",\"address\":\"D4:36:39:00:6B:01\",\"type\":\"MTK\"}]}",
                "bluetooth on", "SynergyNordic.initialize", "SynergyNordic.scan", "wait 500", "SynergyNordic.stopScan",
                "SynergyNordic.connect \"D4:36:39:00:6B:01\"", "wait 500");

        // A call uses sendCallMessage with the contact name, empty text and missedCallCount 0.
        assertEquals("[watch sendCallMessage {\"number\":\"+4917012345678\",\"name\":\"Anna Schmidt\",\"text\":\"\",\"missedCallCount\":0}]",
                watchLines(bridge.call("broadcast android.intent.action.PHONE_STATE {\"state\":\"RINGING\",\"incoming_number\":\"+4917012345678\"}")).toString());
        // An SMS uses sendSmsMessage with the number and text only, without the contact name.
        assertEquals("[watch sendSmsMessage {\"number\":\"+4917012345678\",\"text\":\"Bin gleich da.\"}]", watchLines(bridge.call(
                "broadcast android.provider.Telephony.SMS_RECEIVED {\"sender\":\"+4917012345678\",\"body\":\"Bin gleich da.\"}")).toString());
    }
}

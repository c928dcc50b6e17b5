/*
 * Exercises the licence, settings-store and plugin entry points on a bare Robolectric app where
 * none of them is granted. The licence check, the permission request and the permission check each
 * add one error report, which reports() counts after draining the main looper; isApplied adds
 * none, since the count is still 1 after the request. The plugin test also reads error lines
 * logged under the empty tag.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.plugin.PluginLoader;
import com.dorbefen.locationmanager.settings.SettingsStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /**
     * Runs pending main-looper work first, since reports are only counted once posted; the count
     * is cumulative for the test, so each step expects one more.
     */
    private static long reports() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag(TSLog.TAG).stream().filter(l -> l.msg.contains("ErrorReport")).count();
    }

    @Test
    public void licenceCheckRefusesReportsAndRetriesOnEachCall() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(LicenseChecker.isLicensed(context));
        assertEquals(1, reports());
        // A second check reports again instead of reusing the first answer.
        LicenseChecker.checkLicense(context);
        assertEquals(2, reports());
    }

    @Test
    public void settingsStoreIsNotAppliedAndHasNoPermission() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(SettingsStore.isApplied());
        SettingsStore.requestPermission(context);
        assertEquals(1, reports());
        assertFalse(SettingsStore.hasPermission(context));
        assertEquals(2, reports());
    }

    @Test
    public void pluginsAreEnabledInTheConfigButNotAvailableWithoutASignature() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PluginLoader loader = PluginLoader.getInstance();
        assertFalse(loader.isPluginAvailable(context));
        loader.enablePlugin(context, PluginLoader.EVENT_PLUGIN_ID);
        // Enabling stores the plugin id in TSConfig, so it is returned for event "" while
        // availability stays false.
        assertEquals(PluginLoader.EVENT_PLUGIN_ID, TSConfig.getInstance(context).getPluginForEvent(""));
        assertFalse(loader.isPluginAvailable(context));

        // Three entries go in but only two errors come out, one starting with the
        // ClassNotFoundException name and one with the NullPointerException name, plus at least
        // one debug line under TSLog.TAG.
        loader.loadPlugins(context, new JSONObject().put("known", 1).put("unknown", 7).put("bad", "x"));
        List<String> failures = ShadowLog.getLogsForTag("").stream().filter(l -> l.type == Log.ERROR)
                .map(l -> l.msg).collect(Collectors.toList());
        assertEquals(2, failures.size());
        assertTrue(failures.get(0).startsWith(ClassNotFoundException.class.getName()));
        assertTrue(failures.get(1).startsWith(NullPointerException.class.getName()));
        assertTrue(ShadowLog.getLogsForTag(TSLog.TAG).stream().anyMatch(l -> l.type == Log.DEBUG));
    }
}

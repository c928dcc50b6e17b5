/*
 * Robolectric tests of the running app through the example Bridge: start gives an app whose output
 * lines can be read, and call sends one command and returns the lines it produced. The tests check
 * which native modules register and in what order, how calls are routed, how activity results are
 * forwarded, and the foreground flag.
 */
package com.dalravel.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dalravel.fitness.example.Bridge;
import com.facebook.react.bridge.ActivityEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void startRegistersTheAppModulesAndAnswersCalls() {
        Bridge bridge = Bridge.start();
        List<String> modules = new ArrayList<>();
        for (String line : bridge.output()) {
            if (line.startsWith("module ")) {
                // Each registration appears as a line "module <name>"; substring(7) drops that
                // 7-character prefix.
                modules.add(line.substring(7));
            }
        }
        assertEquals(Arrays.asList("GoogleFit", "Pedometer", "Idoo", "SynergyNordic", "SmawatchNordic",
                "MediaLibrary", "GpsProvider", "MediaPlayer"), modules);
        assertTrue(MainActivity.isIsInForeground());

        assertTrue(bridge.call("GpsProvider.checkIfGPSEnabled").contains("resolve true"));
        assertEquals(Arrays.asList("error no method GpsProvider.nothing"), bridge.call("GpsProvider.nothing"));
    }

    @Test
    public void mainActivityHandsResultsToReactAndLeavesTheForeground() {
        Bridge bridge = Bridge.start();
        final List<Integer> requests = new ArrayList<>();
        bridge.context().addActivityEventListener(new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                requests.add(requestCode);
            }

            @Override
            public void onNewIntent(Intent intent) {
            }
        });
        ((MainActivity) bridge.activity()).onActivityResult(7, Activity.RESULT_OK, null);
        // MainActivity passes the result on to the listeners of the React context with request
        // code 7 unchanged.
        assertEquals(Arrays.asList(7), requests);

        // The flag is static: pausing a second, separately built MainActivity clears it for the
        // whole class.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        assertFalse(MainActivity.isIsInForeground());
    }
}

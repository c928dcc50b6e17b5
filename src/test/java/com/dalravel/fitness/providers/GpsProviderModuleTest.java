/*
 * Checks that checkIfGPSEnabled resolves with the GPS provider's state as set by the bridge's gps
 * on and gps off commands, reading it again on each call.
 */
package com.dalravel.fitness.providers;

import static org.junit.Assert.assertEquals;

import com.dalravel.fitness.example.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GpsProviderModuleTest {

    @Test
    public void checkIfGPSEnabledFollowsTheGpsProvider() {
        Bridge b = Bridge.start();
        b.call("gps off");
        assertEquals(List.of("resolve false"), b.call("GpsProvider.checkIfGPSEnabled"));
        b.call("gps on");
        assertEquals(List.of("resolve true"), b.call("GpsProvider.checkIfGPSEnabled"));
    }
}

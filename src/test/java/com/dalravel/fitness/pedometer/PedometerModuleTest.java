/*
 * Checks the pedometer module against its background service and a step-counter sensor, both set
 * up through Bridge commands. Updates report steps counted from the first sensor reading after
 * updates start, and no events come once updates stop. Calls reject while the service is not
 * running.
 */
package com.dalravel.fitness.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalravel.fitness.example.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PedometerModuleTest {

    /**
     * Registers the service with the bridge, then starts it and asserts that the start resolves.
     * Tests therefore begin with a running service but no sensor.
     */
    private static Bridge startWithService() {
        Bridge b = Bridge.start();
        b.call("service com.dalravel.fitness.pedometer.PedometerService");
        assertEquals(List.of("resolve true"), b.call("Pedometer.startPedometerService"));
        return b;
    }

    @Test
    public void stepsAreCountedFromTheFirstReadingUntilUpdatesStop() {
        Bridge b = startWithService();
        b.call("sensor step-counter");
        assertTrue(b.call("Pedometer.queryPedometerFeatures").get(0).contains("\"isStepCountingAvailable\":true"));
        assertEquals(List.of("resolve true"), b.call("Pedometer.startPedometerUpdatesFromDate \"1766000000000\""));

        // The first reading, 10234, is the base: 10240 gives 6 and 10250 gives 16, with one event
        // per reading.
        List<String> events = b.call("steps 10234 10240 10250");
        assertEquals(3, events.size());
        assertTrue(events.get(0).startsWith("event pedometerDataDidUpdate {"));
        assertTrue(events.get(0).endsWith("\"numberOfSteps\":0}"));
        assertTrue(events.get(1).endsWith("\"numberOfSteps\":6}"));
        assertTrue(events.get(2).endsWith("\"numberOfSteps\":16}"));

        assertEquals(List.of("resolve true"), b.call("Pedometer.stopPedometerUpdates"));
        assertEquals(List.of(), b.call("steps 10260"));
        // restarted updates count from a new first reading
        b.call("Pedometer.startPedometerUpdatesFromDate \"1766000000000\"");
        events = b.call("steps 10600 10605");
        assertTrue(events.get(0).endsWith("\"numberOfSteps\":0}"));
        // 10605 - 10600 = 5, so the base of the earlier run, 10234, is no longer used.
        assertTrue(events.get(1).endsWith("\"numberOfSteps\":5}"));
        assertEquals(List.of("resolve true"), b.call("Pedometer.stopPedometerService"));
    }

    @Test
    public void withoutServiceOrStepCounterTheCallsReject() {
        Bridge b = Bridge.start();
        assertEquals(List.of("reject pedometer queryPedometerFeatures error PedometerService not running"),
                b.call("Pedometer.queryPedometerFeatures"));

        b.call("service com.dalravel.fitness.pedometer.PedometerService");
        b.call("Pedometer.startPedometerService");
        // With the service running but no step-counter sensor added, the features report counting
        // as unavailable, and starting updates still rejects with the not-running message.
        assertTrue(b.call("Pedometer.queryPedometerFeatures").get(0).contains("\"isStepCountingAvailable\":false"));
        assertEquals(List.of("reject pedometer startPedometerUpdatesFromDate error PedometerService not running"),
                b.call("Pedometer.startPedometerUpdatesFromDate \"1766000000000\""));
    }
}

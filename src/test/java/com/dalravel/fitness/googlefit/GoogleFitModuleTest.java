/*
 * Drives the GoogleFit module through the Bridge's text commands and checks the resolve and reject
 * lines it returns, together with the data points that the "fit" command lists. Authorization
 * waits for a consent answer once; after "consent allow", a later authorize resolves straight
 * away. A save without authorization rejects with a dataset error. Once the host activity is
 * destroyed, authorize and saves reject with "Current activity not found." Steps and calories are
 * stored as start-to-end intervals, while weight, height and heart rate are stored as instants
 * whose start equals their end.
 */
package com.dalravel.fitness.googlefit;

import static org.junit.Assert.assertEquals;

import com.dalravel.fitness.example.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleFitModuleTest {
    private static final String AUTHORIZED = "resolve {\"authorized\":true}";

    /**
     * Runs the consent flow so each test that uses this helper begins authorized; the second
     * authorize checks that the grant is remembered without asking again.
     */
    private static Bridge startAuthorized() {
        Bridge b = Bridge.start();
        b.call("GoogleFit.authorize");
        assertEquals(List.of(AUTHORIZED), b.call("consent allow"));
        assertEquals(List.of(AUTHORIZED), b.call("GoogleFit.authorize"));
        return b;
    }

    @Test
    public void authorizeGoesThroughTheConsentScreenOnce() {
        Bridge b = Bridge.start();
        // The first authorize returns no line until the consent screen is answered; denying
        // rejects it, and the next authorize asks again.
        assertEquals(List.of(), b.call("GoogleFit.authorize"));
        assertEquals(List.of("reject authorization_error Authorization cancelled."), b.call("consent deny"));
        b.call("GoogleFit.authorize");
        assertEquals(List.of(AUTHORIZED), b.call("consent allow"));
        assertEquals(List.of(AUTHORIZED), b.call("GoogleFit.authorize"));
    }

    @Test
    public void withoutActivityOrConsentNothingIsSaved() {
        Bridge b = Bridge.start();
        assertEquals(List.of("reject saveWeight There was a problem updating the dataset."),
                b.call("GoogleFit.saveWeight [{\"timestamp\":1766044800000,\"value\":72.4}]"));
        // Destroying the host leaves the module without a current activity, so the calls after
        // this reject and the fit store stays empty.
        b.context().onHostDestroy();
        assertEquals(List.of("reject authorization_error Current activity not found."), b.call("GoogleFit.authorize"));
        assertEquals(List.of("reject saveSteps Current activity not found."),
                b.call("GoogleFit.saveSteps [{\"startDate\":1766044800000,\"endDate\":1766048400000,\"value\":1200}]"));
        assertEquals(List.of(), b.call("fit"));
    }

    @Test
    public void stepsAndCaloriesAreSavedAsIntervals() {
        Bridge b = startAuthorized();
        assertEquals(List.of("resolve true"), b.call("GoogleFit.saveSteps [{\"startDate\":1766044800000,\"endDate\":1766048400000,\"value\":1200},"
                + "{\"startDate\":1766048400000,\"endDate\":1766052000000,\"value\":800}]"));
        assertEquals(List.of("resolve true"),
                b.call("GoogleFit.saveCalories [{\"startDate\":1766044800000,\"endDate\":1766048400000,\"value\":95.5}]"));
        assertEquals(List.of("fit com.google.step_count.delta 1766044800000 1766048400000 steps=1200",
                "fit com.google.step_count.delta 1766048400000 1766052000000 steps=800",
                "fit com.google.calories.expended 1766044800000 1766048400000 calories=95.5"), b.call("fit"));
    }

    @Test
    public void stepsSavedOutOfOrderReplaceWhatTheyCover() {
        Bridge b = startAuthorized();
        // Stores 500 steps for the second hour first; the later batch covers the same interval, so
        // its 800 replaces the 500, and the listing keeps the order the batch gave rather than
        // sorting by time.
        b.call("GoogleFit.saveSteps [{\"startDate\":1766048400000,\"endDate\":1766052000000,\"value\":500}]");
        assertEquals(List.of("resolve true"), b.call("GoogleFit.saveSteps [{\"startDate\":1766048400000,\"endDate\":1766052000000,\"value\":800},"
                + "{\"startDate\":1766044800000,\"endDate\":1766048400000,\"value\":1200}]"));
        assertEquals(List.of("fit com.google.step_count.delta 1766048400000 1766052000000 steps=800",
                "fit com.google.step_count.delta 1766044800000 1766048400000 steps=1200"), b.call("fit"));
    }

    @Test
    public void weightHeightAndHeartRateAreSavedAsInstants() {
        Bridge b = startAuthorized();
        assertEquals(List.of("resolve true"),
                b.call("GoogleFit.saveWeight [{\"timestamp\":1766044800000,\"value\":72.4},{\"timestamp\":1766052000000,\"value\":72.1}]"));
        assertEquals(List.of("resolve true"), b.call("GoogleFit.saveHeight [{\"timestamp\":1766044800000,\"value\":178}]"));
        assertEquals(List.of("resolve true"), b.call("GoogleFit.saveHeartRate [{\"timestamp\":1766048400000,\"heartRate\":64}]"));
        // Height 178 comes back as 1.78, divided by 100, and heart rate 64 comes back as 64.0.
        assertEquals(List.of("fit com.google.weight 1766044800000 1766044800000 weight=72.4",
                "fit com.google.weight 1766052000000 1766052000000 weight=72.1",
                "fit com.google.height 1766044800000 1766044800000 height=1.78",
                "fit com.google.heart_rate.bpm 1766048400000 1766048400000 bpm=64.0"), b.call("fit"));
    }
}

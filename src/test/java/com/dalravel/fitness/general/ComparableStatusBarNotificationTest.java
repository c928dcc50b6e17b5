/*
 * Checks that ComparableStatusBarNotification.equals treats two notifications with the same
 * package, text and key as equal when their timestamps are 12 seconds apart, in both call orders,
 * but not when they are an hour apart.
 */
package com.dalravel.fitness.general;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Field;

public class ComparableStatusBarNotificationTest {

    private static ComparableStatusBarNotification postedAgo(long ms) throws Exception {
        ComparableStatusBarNotification n = new ComparableStatusBarNotification("com.whatsapp", "Hallo!", "4917012345678@s.whatsapp.net");
        Field timestamp = ComparableStatusBarNotification.class.getDeclaredField("timestamp");
        timestamp.setAccessible(true);
        // Moves the private timestamp back by ms through reflection, so a notification looks as if
        // it was posted that long ago; for example, 12_000 makes it 12 seconds older than one
        // built with 0.
        timestamp.set(n, (Long) timestamp.get(n) - ms);
        return n;
    }

    @Test
    public void aRepeatIsEqualWithinThirtySecondsInEitherOrder() throws Exception {
        ComparableStatusBarNotification now = postedAgo(0);
        assertTrue(now.equals(postedAgo(12_000)) && postedAgo(12_000).equals(now));
        // 3_600_000 ms is one hour, which is checked separately in each direction because equality
        // must hold or fail from either side.
        assertFalse(now.equals(postedAgo(3_600_000)));
        assertFalse(postedAgo(3_600_000).equals(now));
    }
}

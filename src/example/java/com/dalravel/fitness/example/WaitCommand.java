package com.dalravel.fitness.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

/** "wait <ms>": lets that much time pass on the main looper's clock and runs what falls due. */
public class WaitCommand implements Command {
    @Override
    public void run(String rest, Bridge bridge) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest.trim())));
    }
}

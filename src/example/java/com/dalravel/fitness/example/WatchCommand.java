package com.dalravel.fitness.example;

import org.json.JSONObject;

import simulated.SimulatedWatch;

/** "watch <event> [json]": the simulated watch starts an event (a key press, a find-phone request...). */
public class WatchCommand implements Command {
    @Override
    public void run(String rest, Bridge bridge) throws Exception {
        String[] parts = rest.trim().split("\\s+", 2);
        SimulatedWatch.sendEvent(parts[0], parts.length > 1 ? new JSONObject(parts[1]) : new JSONObject());
    }
}

package com.dalravel.fitness.example;

/** "sleep <ms>": lets that much real time pass, for work that runs on its own timer threads (java.util.Timer). */
public class SleepCommand implements Command {
    @Override
    public void run(String rest, Bridge bridge) throws InterruptedException {
        Thread.sleep(Long.parseLong(rest.trim()));
    }
}

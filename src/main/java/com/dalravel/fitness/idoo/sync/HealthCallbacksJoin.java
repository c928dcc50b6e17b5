/*
 * The tracked classes are fixed in the constructor. Each class's state starts as null, meaning
 * pending, and becomes true or false through notifySuccess or notifyFailure. Every accepted report
 * re-checks the joined outcome. Progress from two sources is kept in separate fields and combined
 * into one value for the progress listener.
 */
package com.dalravel.fitness.idoo.sync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins several sync callbacks into one outcome. Success fires once every listened class has
 * reported success, and failure on the first report of failure; only the first outcome fires.
 */
public class HealthCallbacksJoin {
    /**
     * Keys are the tracked classes and null means no report yet. A class listed twice collapses to
     * one key, but it still adds to callbackCounts.
     */
    private final Map<Class<?>, Boolean> successFlags = new HashMap<>();
    private final OnSuccess onSuccess;
    private final OnFailure onFailure;
    private final OnProgress onProgress;
    private int progress = 0;
    private int progressV3 = 0;
    private int callbackCounts = 0;
    private boolean ended;

    public HealthCallbacksJoin(List<Class<?>> callbacksToListen,
                               OnSuccess onSuccess,
                               OnFailure onFailure,
                               OnProgress onProgress) {

        for (Class<?> callback : callbacksToListen) {
            callbackCounts++;
            successFlags.put(callback, null);
        }
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.onProgress = onProgress;
    }

    private void notify(Class<?> clazz, Boolean state) {
        // A report from a class that was not passed to the constructor changes nothing and fires
        // nothing.
        if (successFlags.containsKey(clazz)) {
            successFlags.put(clazz, state);
            checkState();
        }
    }

    public void progress(int progress) {
        this.progress = progress;
        emitProgress();
    }

    public void progressV3(int progress) {
        this.progressV3 = progress;
        emitProgress();
    }

    private void emitProgress() {
        // Integer average of both progress values over the number of tracked classes. For example,
        // progress 100 and progressV3 60 with two classes gives 160 / 2 = 80. An empty class list
        // leaves callbackCounts at zero, and then this division throws ArithmeticException.
        onProgress.handleProgress((progress + progressV3) / callbackCounts);
    }

    public void notifySuccess(Class<?> clazz) {
        notify(clazz, Boolean.TRUE);
    }

    public void notifyFailure(Class<?> clazz) {
        notify(clazz, Boolean.FALSE);
    }

    public void checkState() {
        // Success is tested before failure. The ended latch stops every later report from firing
        // anything, including a failure that follows a success.
        if (allSuccessful() && !ended) {
            onSuccess.handleSuccess();
            ended = true;
        } else if (atLeastOneFailed() && !ended) {
            onFailure.handleFailure();
            ended = true;
        }
    }

    private boolean atLeastOneFailed() {
        for (Boolean callbackState : successFlags.values()) {
            if (Boolean.FALSE == callbackState) {
                return true;
            }
        }
        return false;
    }

    private boolean allSuccessful() {
        for (Boolean callbackState : successFlags.values()) {
            if (Boolean.FALSE == callbackState || null == callbackState) {
                return false;
            }
        }
        return true;
    }
}

// Stands in for the KCT SDK's ordered task queue of its owner; here the tasks run in order on the main thread.
package com.valbelia.bluetooth;

import android.os.Handler;
import android.os.Looper;

public class TaskQueue<T> {
    private final T owner;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TaskQueue(T owner) {
        this.owner = owner;
    }

    public void execute(Runnable task) {
        handler.post(task);
    }
}

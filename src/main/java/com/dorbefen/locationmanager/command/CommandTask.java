/*
 * Runs JSON-encoded tracking commands one at a time on the adapter's thread pool. enqueue parses
 * one command or a batch into CommandTask instances on a shared static queue. The first caller to
 * flip the running flag starts processNext, which takes the head task and hands it a Callback. The
 * task's run dispatches on the command name to the adapter, config or log, and its Callback calls
 * processNext again. So the next task starts only after the previous one has reported success or
 * failure.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Executes a command.  Only a single command may execute at a time.
 * Surplus commands will wait within the {@link #queue}
 */
public class CommandTask implements Runnable {
    public static final String TAG = Application.Fz("");
    private static final String NAME = Application.Fz("");
    /**
     * Pending tasks in arrival order; every read or write happens while synchronized on this list.
     */
    private static final List<CommandTask> queue = new ArrayList<>();
    /**
     * True from the moment a caller starts processNext until processNext finds the queue empty, so
     * at most one task chain runs at once.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Create a CommandTask from a json command.
     */
    private CommandTask(JSONArray arr) throws CommandException {
        try {
            // Element 0 is the command name; element 1, if present, becomes arg, and any further
            // elements are ignored.
            command = arr.getString(0);
            if (arr.length() > 1) {
                arg = arr.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.Fz(""));
        }
    }

    private WeakReference<Context> contextRef;
    private Callback callback;
    private String command;
    /**
     * Stays null for a command sent without an argument, which checkArgType then rejects.
     */
    private Object arg = null;

    /**
     * Enqueue and execute a command
     */
    public static void enqueue(Context context, JSONArray arr) {
        synchronized (queue) {
            try {
                // A batch is recognised by its first element being a JSONArray: [["a",1],["b"]]
                // queues two tasks, while ["a",1] queues one. An empty outer array makes get(0)
                // throw, so it is logged and nothing is queued.
                if (arr.get(0).getClass() == JSONArray.class) {
                    int len = arr.length();
                    for (int i=0;i<len;i++) {
                        // If a later batch element is not an array, getJSONArray throws and the
                        // loop stops, but the items already added stay queued.
                        enqueueOne(arr.getJSONArray(i));
                    }
                } else {
                    enqueueOne(arr);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.Fz("")  + e.getMessage()));
            }
        }
        // Runs after the lock is released; only the caller that moves running from false to true
        // starts the chain, and other callers rely on the running chain picking up what they
        // added.
        if (running.compareAndSet(false, true)) {
            processNext(context);
        }
    }

    private static void enqueueOne(JSONArray item) {
        try {
            // A malformed item is logged and skipped, so the other items in a batch are still
            // queued.
            queue.add(new CommandTask(item));
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    private static void processNext(final Context context) {
        synchronized (queue) {
            if (queue.isEmpty()) {
                // Cleared inside the lock so a concurrent enqueue either adds before this check,
                // and the task is taken here, or sees running false afterwards and starts a new
                // chain.
                running.set(false);
                return;
            }
            CommandTask task = queue.remove(0);
            task.execute(context, new Callback() {
                @Override
                public void onSuccess() {
                    // Success and failure both advance the queue, so a failed command never blocks
                    // the ones behind it; a task that never calls its callback stops the chain.
                    processNext(context);
                }
                @Override
                public void onFailure(CommandException error) {
                    TSLog.logger.error(TSLog.error(error.toString() + Application.Fz("")), error);
                    processNext(context);
                }
            });
        }
    }

    private void execute(Context context, Callback callback) {
        // Held weakly so a queued task does not keep the Context alive; getContext reports failure
        // if it has been collected.
        this.contextRef = new WeakReference<>(context);
        this.callback = callback;

        // Only submits the task, so processNext returns quickly even though it is called while
        // holding the queue lock.
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    @Override
    public void run() {
        TSLog.logger.info(Application.Fz("") + command + Application.Fz("") + arg + Application.Fz(""));

        try {
            // Names are matched case-insensitively; an unmatched name is reported as a failure
            // rather than thrown.
            if (command.equalsIgnoreCase( Application.Fz(""))) {
                stop();
            } else if (command.equalsIgnoreCase(Application.Fz(""))) {
                startTracking(1);
            } else if (command.equalsIgnoreCase(Application.Fz(""))) {
                startTracking(0);
            } else if (command.equalsIgnoreCase(Application.Fz(""))) {
                changePace();
            } else if (command.equalsIgnoreCase(Application.Fz(""))) {
                updateConfig();
            } else if (command.equalsIgnoreCase(Application.Fz(""))) {
                addGeofence();
            } else if (command.equalsIgnoreCase(Application.Fz(""))) {
                addGeofences();
            } else if (command.equalsIgnoreCase(Application.Fz(""))) {
                removeGeofence();
            } else if (command.equalsIgnoreCase(Application.Fz(""))) {
                removeGeofences();
            } else if (command.equalsIgnoreCase(Application.Fz(""))) {
                uploadLog();
            } else if (command.equalsIgnoreCase(Application.Fz(""))) {
                destroyLog();
            } else {
                callback.onFailure(new CommandException( Application.Fz("") + command));
            }
        } catch (CommandException e) {
            // Argument and context errors thrown by the handlers end up here, so every such error
            // still reaches the callback and the queue moves on.
            callback.onFailure(e);
        }
    }

    private void stop() throws CommandException {
        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(getContext());
        adapter.stop(new TSCallback() {
            @Override
            public void onSuccess() {
                // The command finishes only when the adapter reports back, not when stop returns.
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    /**
     * Start the plugin tracking.
     *
     * @param mode the requested tracking mode
     * @throws CommandException
     */
    private void startTracking(int mode) throws CommandException {
        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);
        boolean didEnable = config.getEnabled();

        // Track if they're attempting to switch between location / geofence tracking.
        boolean didChangeMode = config.getTrackingMode() != mode;

        // Update config with the requested tracking mode.
        TSConfig.getInstance(context).setTrackingMode(mode);

        TSLocationCallback startCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                callback.onSuccess();
            }

            @Override
            public void onError(Integer errorCode) {
                callback.onFailure(new CommandException(errorCode.toString()));
            }
        };

        // The overload that takes the mode is used only when the plugin was already enabled and
        // the mode differs. Example: enabled, stored mode 1, requested 0 gives didChangeMode true,
        // so the three-argument call runs.
        if (!didChangeMode || !didEnable) {
            TrackingService.a(context, startCallback);
        } else {
            TrackingService.a(context, mode, startCallback);
        }
    }

    private void addGeofence() throws CommandException {
        checkArgType(JSONObject.class);
        try {
            BackgroundGeolocation.getInstance(getContext()).addGeofence(buildGeofence((JSONObject) arg));
            // addGeofence is treated as synchronous: success is reported as soon as it returns
            // without throwing.
            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onFailure(new CommandException(e.getMessage()));
        }
    }
    private void addGeofences() throws CommandException {
        checkArgType(JSONArray.class);
        JSONArray array = (JSONArray) arg;

        List<TSGeofence> geofences = new ArrayList<>();
        // All geofences are built first; the first bad entry fails the whole command and none are
        // passed to the adapter.
        for (int i=0;i<array.length();i++) {
            try {
                geofences.add(buildGeofence(array.getJSONObject(i)));
            } catch (JSONException | TSGeofence.Exception e) {
                callback.onFailure(new CommandException(e.getMessage()));
                return;
            }
        }
        BackgroundGeolocation.getInstance(getContext()).addGeofences(geofences, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }
        });
    }

    private static TSGeofence buildGeofence(JSONObject jgeofence) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();
        // Each setter runs only when its key is present, so absent keys are left to the builder
        // and build may reject what is still missing.
        if (jgeofence.has(Application.Fz(""))) {
            builder.setIdentifier(jgeofence.getString(Application.Fz("")));
        }
        if (jgeofence.has(Application.Fz(""))) {
            builder.setLatitude(jgeofence.getDouble(Application.Fz("")));
        }
        if (jgeofence.has(Application.Fz(""))) {
            builder.setLongitude(jgeofence.getDouble(Application.Fz("")));
        }
        if (jgeofence.has(Application.Fz(""))) {
            builder.setRadius((float) jgeofence.getDouble(Application.Fz("")));
        }
        if (jgeofence.has(Application.Fz(""))) {
            // The value must be a JSON boolean for this cast to succeed; a string or number would
            // not be converted.
            builder.setNotifyOnEntry((Boolean) jgeofence.get(Application.Fz("")));
        }
        if (jgeofence.has(Application.Fz(""))) {
            builder.setNotifyOnExit((Boolean) jgeofence.get(Application.Fz("")));
        }
        if (jgeofence.has(Application.Fz(""))) {
            builder.setNotifyOnDwell((Boolean) jgeofence.get(Application.Fz("")));
        }
        if (jgeofence.has(Application.Fz(""))) {
            // getInt accepts any JSON number and truncates it, for example 30.7 becomes 30.
            builder.setLoiteringDelay(jgeofence.getInt(Application.Fz("")));
        }
        if (jgeofence.has(Application.Fz(""))) {
            builder.setExtras(jgeofence.getJSONObject(Application.Fz("")));
        }
        return builder.build();
    }

    private void removeGeofence() throws CommandException {
        checkArgType(String.class);

        Context context = getContext();
        String identifier = String.valueOf(arg);
        BackgroundGeolocation.getInstance(context).removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    private void removeGeofences() throws CommandException {
        // A missing argument becomes an empty list of identifiers instead of a type error.
        if (arg == null) arg = new JSONArray();
        checkArgType(JSONArray.class);

        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray arr = (JSONArray) arg;
            int len = arr.length();
            for (int i=0;i<len;i++) {
                // Each element is turned into its string form, so a numeric identifier 5 is passed
                // as "5".
                identifiers.add(arr.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }
        BackgroundGeolocation.getInstance(getContext()).removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    private void updateConfig() throws CommandException {
        checkArgType(JSONObject.class);

        TSConfig config = TSConfig.getInstance(getContext());
        JSONObject params = (JSONObject) arg;
        // Applied synchronously, so success is reported right after the update returns.
        config.updateWithJSONObject(params);

        callback.onSuccess();
    }

    private void uploadLog() throws CommandException {
        // The destination comes from arg, which must be a String; the query is the default one
        // from SQLQuery.create().
        checkArgType(String.class);
        String url = String.valueOf(arg);

        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), url, query, new TSCallback() {
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
        });
    }
    private void destroyLog() throws CommandException {
        // Takes no argument, so any arg sent with this command is ignored.
        Context context = getContext();
        BackgroundGeolocation.getInstance(context).destroyLog(new TSCallback() {
            @Override
            public void onFailure(String error) {
                callback.onFailure(new CommandException(error));
            }

            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
        });
    }

    private void changePace() throws CommandException {
        checkArgType(Boolean.class);

        Context context = getContext();
        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);

        boolean isMoving = (Boolean) arg;
        // Example: config already says moving and arg is true, so the adapter is not called and
        // success is reported at once.
        if (config.getIsMoving() != isMoving) {
            adapter.changePace(isMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }
                @Override
                public void onFailure(String error) {
                    callback.onSuccess();
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Compares exact classes, so a subclass or a JSON number sent where a Boolean is required
     * fails with a message naming both types.
     */
    private void checkArgType(Class<?> clazz) throws CommandException {
        if (arg == null) {
            throw new CommandException(command + Application.Fz("") + clazz + Application.Fz(""));
        } else if (arg.getClass() != clazz) {
            throw new CommandException(command + Application.Fz("") + clazz + Application.Fz("") + arg.getClass().toString());
        }
    }

    /**
     * Throws when the weakly held Context has been garbage collected; run catches this and reports
     * failure.
     */
    private Context getContext() throws CommandException {
        Context context = contextRef.get();
        if (context == null) {
            throw new CommandException( Application.Fz(""));
        }
        return context;
    }

    /**
     * The text is held in its own field and the no-argument superclass constructor is used, so
     * getMessage returns null; read it through toString, as processNext does.
     */
    static class CommandException extends Exception {
        private String message;
        CommandException(String message) {
            this.message = message;
        }
        @Override
        public String toString() {
            return Application.Fz("") + this.message;
        }
    }

    /**
     * processNext supplies the only implementation, and the queue advances only when a task calls
     * one of these methods.
     */
    interface Callback {
        void onSuccess();
        void onFailure(CommandException error);
    }
}

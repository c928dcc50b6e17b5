/*
 * Bridges React Native calls to the Google Fit History API, so JavaScript can request Fit
 * authorization and write steps, calories, weight, height and heart-rate records. authorize builds
 * a GoogleApiClient, stores it in mApiClient, connects it, and settles its promise from the
 * connection callbacks. Each save method turns the JS array into a DataSet from a derived data
 * source tied to the current activity's package. It wraps that set in a DataUpdateRequest whose
 * interval covers today and every entry, then blocks up to ten seconds on the update. The save
 * methods reach the client through ensureClient, which starts authorize itself when no client has
 * been built yet.
 */
package com.dalravel.fitness.googlefit;

import android.content.IntentSender;
import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataUpdateRequest;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import trikita.log.Log;

/**
 * Holds one shared client; every authorize call replaces mApiClient with a new client, so save
 * calls made after it use the newest one.
 */
public class GoogleFitModule extends ReactContextBaseJavaModule {
    private static final String TAG = "DalravelGoogleFit";
    /**
     * Request code handed to startResolutionForResult, so the activity result for the Fit consent
     * screen comes back under 1001.
     */
    private static final int REQUEST_OAUTH = 1001;

    /**
     * Kept to reach the application context and current activity, and to register activity event
     * listeners.
     */
    private ReactContext mReactContext;
    /**
     * Null until authorize passes its activity check; overwritten on every authorize call.
     */
    private GoogleApiClient mApiClient;

    public GoogleFitModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }

    @Override
    public String getName() {
        // Name under which JavaScript finds this module among the native modules.
        return "GoogleFit";
    }

    /**
     * Resolves with {authorized: true} once the client connects. Rejects with authorization_error
     * when no activity is current, when the connection is suspended, or when it fails without a
     * resolution. A failure that has a resolution launches the consent flow instead and hands the
     * promise to ActivityResultListener.
     */
    @ReactMethod
    public void authorize(final Promise promise) {
        if (getCurrentActivity() == null) {
            promise.reject("authorization_error", "Current activity not found.");
            return;
        }

        // The scopes ask for read and write access to activity, body and location data;
        // HISTORY_API is the API the save methods call through this client.
        mApiClient = new GoogleApiClient.Builder(mReactContext.getApplicationContext())
                .addApi(Fitness.HISTORY_API)
                .addApi(Fitness.SESSIONS_API)
                .addScope(Fitness.SCOPE_ACTIVITY_READ_WRITE)
                .addScope(Fitness.SCOPE_BODY_READ_WRITE)
                .addScope(Fitness.SCOPE_LOCATION_READ_WRITE)
                .addConnectionCallbacks(
                        new GoogleApiClient.ConnectionCallbacks() {
                            // The first connect or suspend event settles the promise, and a
                            // promise may be settled only once, so any later event just
                            // unregisters this callback.
                            boolean isCalledOnce = false;

                            @Override
                            public void onConnected(Bundle bundle) {
                                Log.i(TAG, "Authorization - Connected");
                                if (isCalledOnce) {
                                    mApiClient.unregisterConnectionCallbacks(this);
                                    return;
                                }

                                WritableMap response = Arguments.createMap();
                                response.putBoolean("authorized", true);
                                isCalledOnce = true;
                                promise.resolve(response);
                            }

                            @Override
                            public void onConnectionSuspended(int i) {
                                if (isCalledOnce) {
                                    mApiClient.unregisterConnectionCallbacks(this);
                                    return;
                                }
                                isCalledOnce = true;
                                promise.reject("authorization_error", "The connection to GoogleFit API was suspended.");
                            }
                        })
                .addOnConnectionFailedListener(
                        new GoogleApiClient.OnConnectionFailedListener() {
                            // Kept apart from the connection callbacks' flag; only the first
                            // failure is handled, and later ones unregister this listener.
                            boolean isCalledOnce = false;

                            // Called whenever the API client fails to connect.
                            @Override
                            public void onConnectionFailed(ConnectionResult result) {
                                Log.i(TAG, "Authorization - Failed Authorization Mgr:" + result);

                                if (isCalledOnce) {
                                    mApiClient.unregisterConnectionFailedListener(this);
                                    return;
                                }
                                isCalledOnce = true;

                                // With no resolution there is no user action to offer, so the
                                // promise is rejected at once.
                                if (!result.hasResolution()) {
                                    promise.reject("authorization_error", "Failed to connect to GoogleFit API.");
                                } else {
                                    // The failure has a resolution. Resolve it.
                                    try {
                                        // Registered before the resolution starts, so the listener
                                        // is in place when the result for REQUEST_OAUTH arrives.
                                        mReactContext.addActivityEventListener(new ActivityResultListener(promise, mReactContext));
                                        result.startResolutionForResult(mReactContext.getCurrentActivity(), REQUEST_OAUTH);
                                    } catch (IntentSender.SendIntentException e) {
                                        Log.i(TAG, "Authorization - Failed again: " + e);
                                        promise.reject("authorization_error", "Failed to connect to GoogleFit API.", e);
                                    }
                                }
                            }
                        })
                .build();

        // connect returns at once; the promise is settled later from the callbacks above, not
        // here.
        mApiClient.connect();

    }

    // [{startDate: ..., endDate: ..., value: ...}]
    @ReactMethod
    public void saveSteps(ReadableArray stepsArr, Promise promise) {
        // Each entry becomes one step-count delta over [startDate, endDate] in epoch milliseconds.
        // JS numbers arrive as doubles and are truncated to long, so 1536033000000.9 becomes
        // 1536033000000.
        if (getCurrentActivity() == null) {
            promise.reject("saveSteps", "Current activity not found.");
            return;
        }

        // Derived source bound to the current activity's package; points come from
        // dataSet.createDataPoint so each carries this source.
        DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(getCurrentActivity())
                .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_DERIVED)
                .build();

        DataSet dataSet = DataSet.create(dataSource);

        // The default interval is today's [00:00:00.000, 23:59:59.999] in local time; an empty
        // array sends that interval with no points.
        Date start = getStartOfDay(new Date());
        Date end = getEndOfDay(new Date());

        // defaults to the entire day if there's no step count
        long min = start.getTime();
        long max = end.getTime();

        // Both bounds only widen, so the interval covers every entry whatever their order.
        for (int i = 0; i < stepsArr.size(); i++) {
            ReadableMap stepsMap = stepsArr.getMap(i);
            long startDate = (long) stepsMap.getDouble("startDate");
            if (startDate < min) { min = startDate; }
            long endDate = (long) stepsMap.getDouble("endDate");
            if (endDate > max) { max = endDate; }
            int stepCount = stepsMap.getInt("value");

            Log.d(TAG, "STEPS: " + stepCount + "\n" + "startDate: " + startDate + "\n" + "endDate: " + endDate);

            DataPoint dataPoint = dataSet.createDataPoint().setTimeInterval(startDate, endDate, TimeUnit.MILLISECONDS);
            dataPoint.getValue(Field.FIELD_STEPS).setInt(stepCount);
            dataSet.add(dataPoint);
        }

        Log.d(TAG, "Updating the dataset in the History API.");
        DataUpdateRequest dataUpdateRequest = new DataUpdateRequest.Builder()
                .setDataSet(dataSet)
                .setTimeInterval(min, max, TimeUnit.MILLISECONDS)
                .build();

        // Blocks the calling thread for at most ten seconds; a timeout yields a non-success
        // Status, which rejects the promise just as a failed update does.
        Status updateStatus = Fitness.HistoryApi.updateData(ensureClient(), dataUpdateRequest).await(10, TimeUnit.SECONDS);
        Log.d(TAG, "updateStatus: " + updateStatus.toString());

        if (!updateStatus.isSuccess()) {
            Log.d(TAG, "There was a problem updating the dataset.");
            promise.reject("saveSteps", "There was a problem updating the dataset.");
            return;
        }

        Log.d(TAG, "Steps update requests completed successfully.");
        promise.resolve(true);
    }

    // [{startDate: ..., endDate: ..., value: ...}]
    @ReactMethod
    public void saveCalories(ReadableArray caloriesArr, Promise promise) {
        // Same flow as saveSteps, but each entry's value is a calorie amount over [startDate,
        // endDate].
        if (getCurrentActivity() == null) {
            promise.reject("saveCalories", "Current activity not found.");
            return;
        }

        DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(getCurrentActivity())
                .setDataType(DataType.TYPE_CALORIES_EXPENDED)
                .setType(DataSource.TYPE_DERIVED)
                .build();

        DataSet dataSet = DataSet.create(dataSource);

        Date start = getStartOfDay(new Date());
        Date end = getEndOfDay(new Date());

        // defaults to the entire day if there's no calories count
        long min = start.getTime();
        long max = end.getTime();

        for (int i = 0; i < caloriesArr.size(); i++) {
            ReadableMap caloriesMap = caloriesArr.getMap(i);
            long startDate = (long) caloriesMap.getDouble("startDate");
            if (startDate < min) { min = startDate; }
            long endDate = (long) caloriesMap.getDouble("endDate");
            // Both bounds only widen here: entries 08:00–09:00 yesterday and 10:00–11:00 today
            // give min = yesterday 08:00 and max = today 23:59:59.999.
            if (endDate > max) { max = endDate; }
            // Stored as a float, so a JS value such as 123.456789 keeps only about seven
            // significant digits.
            float caloriesCount = (float) caloriesMap.getDouble("value");

            DataPoint dataPoint = dataSet.createDataPoint().setTimeInterval(startDate, endDate, TimeUnit.MILLISECONDS);
            dataPoint.getValue(Field.FIELD_CALORIES).setFloat(caloriesCount);
            dataSet.add(dataPoint);
        }

        Log.d(TAG, "Updating the dataset in the History API.");
        DataUpdateRequest dataUpdateRequest = new DataUpdateRequest.Builder()
                .setDataSet(dataSet)
                .setTimeInterval(min, max, TimeUnit.MILLISECONDS)
                .build();

        Status updateStatus = Fitness.HistoryApi.updateData(ensureClient(), dataUpdateRequest).await(10, TimeUnit.SECONDS);

        if (!updateStatus.isSuccess()) {
            Log.d(TAG, "There was a problem updating the dataset.");
            promise.reject("saveCalories", "There was a problem updating the dataset.");
            return;
        }

        promise.resolve(true);
    }

    // [{timestamp: 1536033000000, "value": 56.234}]
    @ReactMethod
    public void saveWeight(ReadableArray weightArr, Promise promise) {
        // Reads timestamp and value from each entry; value is stored as a float with no unit
        // conversion.
        if (getCurrentActivity() == null) {
            promise.reject("saveWeight", "Current activity not found.");
            return;
        }

        DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(getCurrentActivity())
                .setDataType(DataType.TYPE_WEIGHT)
                .setType(DataSource.TYPE_DERIVED)
                .build();

        DataSet dataSet = DataSet.create(dataSource);

        Date start = getStartOfDay(new Date());
        Date end = getEndOfDay(new Date());

        // defaults to the entire day if there's no weight count
        long min = start.getTime();
        long max = end.getTime();

        for (int i = 0; i < weightArr.size(); i++) {
            ReadableMap weightMap = weightArr.getMap(i);
            // Weight entries are instants, not intervals: each point gets one timestamp, and the
            // request interval grows to include it while still covering all of today.
            long timestamp = (long) weightMap.getDouble("timestamp");
            if (timestamp < min) { min = timestamp; }
            if (timestamp > max) { max = timestamp; }
            float weightValue = (float) weightMap.getDouble("value");

            DataPoint dataPoint = dataSet.createDataPoint().setTimestamp(timestamp, TimeUnit.MILLISECONDS);
            dataPoint.getValue(Field.FIELD_WEIGHT).setFloat(weightValue);
            dataSet.add(dataPoint);
        }

        Log.d(TAG, "Updating the dataset in the History API.");
        DataUpdateRequest dataUpdateRequest = new DataUpdateRequest.Builder()
                .setDataSet(dataSet)
                .setTimeInterval(min, max, TimeUnit.MILLISECONDS)
                .build();

        Status updateStatus = Fitness.HistoryApi.updateData(ensureClient(), dataUpdateRequest).await(10, TimeUnit.SECONDS);

        if (!updateStatus.isSuccess()) {
            Log.d(TAG, "There was a problem updating the dataset.");
            promise.reject("saveWeight", "There was a problem updating the dataset.");
            return;
        }

        promise.resolve(true);
    }

    // [{timestamp: 1536033000000, "value": 175}]
    @ReactMethod
    public void saveHeight(ReadableArray heightArr, Promise promise) {
        // Same flow as saveWeight, except the value is scaled before it is stored.
        if (getCurrentActivity() == null) {
            promise.reject("saveHeight", "Current activity not found.");
            return;
        }

        DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(getCurrentActivity())
                .setDataType(DataType.TYPE_HEIGHT)
                .setType(DataSource.TYPE_DERIVED)
                .build();

        DataSet dataSet = DataSet.create(dataSource);

        Date start = getStartOfDay(new Date());
        Date end = getEndOfDay(new Date());

        // defaults to the entire day if there's no height count
        long min = start.getTime();
        long max = end.getTime();

        for (int i = 0; i < heightArr.size(); i++) {
            ReadableMap heightMap = heightArr.getMap(i);
            long timestamp = (long) heightMap.getDouble("timestamp");
            if (timestamp < min) { min = timestamp; }
            if (timestamp > max) { max = timestamp; }
            // A JS value of 175 is stored as 1.75f, and 250 as 2.5f.
            float heightValue = (float) heightMap.getDouble("value") / 100f; // cm to m

            DataPoint dataPoint = dataSet.createDataPoint().setTimestamp(timestamp, TimeUnit.MILLISECONDS);
            dataPoint.getValue(Field.FIELD_HEIGHT).setFloat(heightValue);
            dataSet.add(dataPoint);
        }

        Log.d(TAG, "Updating the dataset in the History API.");
        DataUpdateRequest dataUpdateRequest = new DataUpdateRequest.Builder()
                .setDataSet(dataSet)
                .setTimeInterval(min, max, TimeUnit.MILLISECONDS)
                .build();

        Status updateStatus = Fitness.HistoryApi.updateData(ensureClient(), dataUpdateRequest).await(10, TimeUnit.SECONDS);

        if (!updateStatus.isSuccess()) {
            Log.d(TAG, "There was a problem updating the dataset.");
            promise.reject("saveHeight", "There was a problem updating the dataset.");
            return;
        }

        promise.resolve(true);
    }

    // [{timestamp: 1536033000000, heartRate: 60}]
    @ReactMethod
    public void saveHeartRate(ReadableArray pulseArr, Promise promise) {
        // Each entry is a single instant whose reading sits under the heartRate key rather than
        // value.
        if (getCurrentActivity() == null) {
            promise.reject("saveHeartRate", "Current activity not found.");
            return;
        }

        DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(getCurrentActivity())
                .setDataType(DataType.TYPE_HEART_RATE_BPM)
                .setType(DataSource.TYPE_DERIVED)
                .build();

        DataSet dataSet = DataSet.create(dataSource);

        Date start = getStartOfDay(new Date());
        Date end = getEndOfDay(new Date());

        // defaults to the entire day if there's no pulse count
        long min = start.getTime();
        long max = end.getTime();

        for (int i = 0; i < pulseArr.size(); i++) {
            ReadableMap pulseMap = pulseArr.getMap(i);
            long timestamp = (long) pulseMap.getDouble("timestamp");
            if (timestamp < min) { min = timestamp; }
            if (timestamp > max) { max = timestamp; }
            // The int read here is widened to float by setFloat, so 60 is stored as 60.0f.
            int heartRate = pulseMap.getInt("heartRate");

            DataPoint dataPoint = dataSet.createDataPoint().setTimestamp(timestamp, TimeUnit.MILLISECONDS);
            dataPoint.getValue(Field.FIELD_BPM).setFloat(heartRate);
            dataSet.add(dataPoint);
        }

        Log.d(TAG, "Updating the dataset in the History API.");
        DataUpdateRequest dataUpdateRequest = new DataUpdateRequest.Builder()
                .setDataSet(dataSet)
                .setTimeInterval(min, max, TimeUnit.MILLISECONDS)
                .build();

        Status updateStatus = Fitness.HistoryApi.updateData(ensureClient(), dataUpdateRequest).await(10, TimeUnit.SECONDS);

        if (!updateStatus.isSuccess()) {
            Log.d(TAG, "There was a problem updating the dataset.");
            promise.reject("saveHeartRate", "There was a problem updating the dataset.");
            return;
        }

        promise.resolve(true);
    }

    /**
     * Calendar.getInstance uses the default time zone, so the date keeps its local day and its
     * time moves to the last millisecond: 14:30:15.250 becomes 23:59:59.999 of that day. This is
     * the upper bound of every save method's default interval.
     */
    public Date getEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * Same calendar handling as getEndOfDay, but the time moves to 00:00:00.000: 14:30:15.250
     * becomes the midnight that starts the same local day.
     */
    public Date getStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * When no client exists, calls authorize with a promise whose methods all ignore their
     * arguments, so the outcome is dropped. authorize assigns mApiClient before calling connect,
     * so the returned client exists but has only begun connecting. If no activity is current,
     * authorize returns before assigning, and null comes back.
     */
    private GoogleApiClient ensureClient() {
        if (mApiClient == null) {
            authorize(new Promise() {
                @Override
                public void resolve(@Nullable Object value) {}

                @Override
                public void reject(String code, String message) {}

                @Override
                public void reject(String code, Throwable throwable) {}

                @Override
                public void reject(String code, String message, Throwable throwable) {}

                @Override
                public void reject(String code, @Nonnull WritableMap userInfo) {}

                @Override
                public void reject(String code, String message, @Nonnull WritableMap userInfo) {}

                @Override
                public void reject(String code, Throwable throwable, WritableMap userInfo) {}

                @Override
                public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {}

                @Override
                public void reject(String message) {}

                @Override
                public void reject(Throwable throwable) {}

                @Override
                public void reject(Throwable throwable, WritableMap userInfo) {}
            });
        }

        // A client built by an earlier authorize call is returned as it is, without checking
        // whether it is connected.
        return mApiClient;
    }
}

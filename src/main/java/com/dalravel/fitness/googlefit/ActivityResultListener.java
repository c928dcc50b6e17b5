/*
 * Bridges one Android activity result back to JavaScript. The object holds the pending promise and
 * is registered on the React context. onActivityResult resolves the promise with a map whose
 * authorized key is true on RESULT_OK, and rejects it on any other result code.
 */
package com.dalravel.fitness.googlefit;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;

/**
 * Settles the authorize promise from the result of the Google Fit consent screen (request code
 * 1001) and then removes itself; results for other request codes are left alone.
 */
public class ActivityResultListener implements ActivityEventListener {
    private static final int REQUEST_OAUTH = 1001;

    private final Promise promise;
    private final ReactContext reactContext;

    public ActivityResultListener(Promise promise, ReactContext reactContext) {
        this.promise = promise;
        this.reactContext = reactContext;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_OAUTH) {
            return;
        }
        // Unregistering before settling means a later consent result with the same request code
        // cannot reach this promise, which is about to be resolved or rejected.
        reactContext.removeActivityEventListener(this);
        if (resultCode == Activity.RESULT_OK) {
            WritableMap response = Arguments.createMap();
            response.putBoolean("authorized", true);
            promise.resolve(response);
        } else {
            promise.reject("authorization_error", "Authorization cancelled.");
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
    }
}

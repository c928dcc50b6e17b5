// Stand-in for React Native 0.60's ReactContextBaseJavaModule.
package com.facebook.react.bridge;

import android.app.Activity;

import javax.annotation.Nullable;

/**
 * Implements NativeModule directly, where React Native's extends BaseJavaModule.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }

    protected @Nullable final Activity getCurrentActivity() {
        return mReactApplicationContext.getCurrentActivity();
    }
}

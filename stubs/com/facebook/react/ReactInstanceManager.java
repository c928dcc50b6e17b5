// Stand-in for React Native 0.60's ReactInstanceManager: builds the context and the packages' modules, and passes
// the activity's lifecycle and results on to the context.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final ReactApplicationContext mReactContext;
    private final List<ReactPackage> mPackages;
    private List<NativeModule> mModules;

    ReactInstanceManager(Context context, List<ReactPackage> packages) {
        mReactContext = new ReactApplicationContext(context);
        mPackages = packages;
    }

    public ReactContext getCurrentReactContext() {
        return mReactContext;
    }

    /** The modules of every package, created once, in the order of getPackages(). */
    public synchronized List<NativeModule> getNativeModules() {
        if (mModules == null) {
            mModules = new ArrayList<>();
            for (ReactPackage reactPackage : mPackages) {
                mModules.addAll(reactPackage.createNativeModules(mReactContext));
            }
        }
        return mModules;
    }

    public void onHostResume(Activity activity) {
        mReactContext.onHostResume(activity);
    }

    public void onHostPause() {
        mReactContext.onHostPause();
    }

    public void onHostDestroy() {
        mReactContext.onHostDestroy();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        mReactContext.onActivityResult(activity, requestCode, resultCode, data);
    }
}

/*
 * Package through which React Native gets GpsProviderModule; each call to createNativeModules
 * builds the module anew on the passed context and returns it alone in a list.
 */
package com.dalravel.fitness.providers;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public class GpsProviderPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new GpsProviderModule(reactContext));
        return modules;
    }
}

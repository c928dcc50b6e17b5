/*
 * Makes SmawatchNordicModule available to React Native: createNativeModules returns a new
 * single-entry list whose module is constructed on the supplied application context on each call.
 */
package com.dalravel.fitness.smawatch.nordic;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public class SmawatchNordicPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new SmawatchNordicModule(reactContext));
        return modules;
    }
}

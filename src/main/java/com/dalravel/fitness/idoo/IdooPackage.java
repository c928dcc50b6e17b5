/*
 * Registers IdooModule with React Native; createNativeModules builds a fresh module around the
 * application context on each call and returns it as the list's only entry.
 */
package com.dalravel.fitness.idoo;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public class IdooPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new IdooModule(reactContext));
        return modules;
    }
}

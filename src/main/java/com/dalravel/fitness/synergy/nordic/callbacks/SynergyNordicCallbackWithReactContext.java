/*
 * Adds a React Native adapter next to the device adapter, so subclasses can pass the React context
 * to the parser and emit events to JavaScript.
 */
package com.dalravel.fitness.synergy.nordic.callbacks;

import com.dalravel.fitness.general.ReactNativeAdapter;
import com.dalravel.fitness.synergy.nordic.SynergyNordicAdapter;

public abstract class SynergyNordicCallbackWithReactContext extends SynergyNordicCallback {
    protected final ReactNativeAdapter reactNativeAdapter;

    protected SynergyNordicCallbackWithReactContext(ReactNativeAdapter reactNativeAdapter, SynergyNordicAdapter synergyNordicAdapter) {
        super(synergyNordicAdapter);
        this.reactNativeAdapter = reactNativeAdapter;
    }
}

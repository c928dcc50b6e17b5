/*
 * Runs SDK setup in a fixed order: it configures the packet handler and its files directory,
 * initializes it, and sets the feature flag to 1 or 0. The GATT listener is registered last, after
 * the handler setup.
 */
package com.vallelia.ble;

import com.vallelia.ble.bluetooth.BleFeatureSupport;
import com.vallelia.ble.callback.CallbackRegistry;
import com.vallelia.ble.common.AppContext;
import com.vallelia.ble.protocol.handler.PacketHandler;

class SdkInitializer {
    static void initialize() {
        configureProtocol();
        PacketHandler.init();
        applyFeatureFlags();
        registerGattCallback();
    }

    /**
     * Requires the application context to be available before initialize runs.
     */
    private static String getAppFilesPath() {
        return AppContext.getContext().getFilesDir().getAbsolutePath();
    }

    private static void registerGattCallback() {
        CallbackRegistry.getInstance().addGattCallback(new GattEventListener());
    }

    private static void configureProtocol() {
        PacketHandler.configure(true, false, "".getBytes());
        PacketHandler.setFilesPath(getAppFilesPath());
    }

    private static void applyFeatureFlags() {
        PacketHandler.setFeatureSupport(BleFeatureSupport.isSupported() ? 1 : 0);
    }
}

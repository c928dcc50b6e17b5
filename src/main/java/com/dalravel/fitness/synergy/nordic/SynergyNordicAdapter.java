/*
 * Thin facade over the Bluetooth manager and command singletons. It sends raw byte commands to the
 * connected device, routes incoming bytes to the parser that fits the device's platform, and
 * identifies the connected model from its name. Each call looks the singletons up at call time, so
 * the adapter holds no state. Subclasses can override the two protected getters, but isMTKDevice
 * and the name checks call getInstance directly.
 */
package com.dalravel.fitness.synergy.nordic;

import android.content.Context;

import com.valbelia.bluetooth.KCTBluetoothManager;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.callback.IConnectListener;
import com.valbelia.command.IReceiveListener;
import com.valbelia.command.KCTBluetoothCommand;

public class SynergyNordicAdapter {

    protected KCTBluetoothManager getKCTBluetoothManager() {
        return KCTBluetoothManager.getInstance();
    }

    protected KCTBluetoothCommand getKCTBluetoothCommand() {
        return KCTBluetoothCommand.getInstance();
    }

    public boolean isMTKDevice() {
        return (KCTBluetoothManager.getInstance().getDeviceType() == BluetoothLeDevice.TYPE_MTK);
    }

    public boolean sendCommand_a2d(final byte[] value) {
        return getKCTBluetoothManager().sendCommand_a2d(value);
    }

    /**
     * Picks the parser on every call from the current device type. MTK bytes go to
     * d2a_MTK_command, and all others go to d2a_command_Parse together with the Context.
     */
    public void parseCommand(final Context context, final byte[] value, final IReceiveListener listener) {
        if (isMTKDevice()) {
            getKCTBluetoothCommand().d2a_MTK_command(value, listener);
        } else {
            getKCTBluetoothCommand().d2a_command_Parse(context, value, listener);
        }
    }

    /**
     * Substring match on the connected device's name, so a name like "X-E1900" matches E1900. A
     * null name yields false.
     */
    public boolean deviceIsOfType(final SynergyNordicDeviceType deviceType) {
        String deviceName = KCTBluetoothManager.getInstance().getConnectLeDevice().getName();
        return (deviceName != null && deviceName.contains(deviceType.name()));
    }

    /**
     * Returns the first enum constant, in declaration order, whose name appears in the device
     * name. It throws RuntimeException when none matches or the name is null.
     */
    public SynergyNordicDeviceType getDeviceType() {

        for (final SynergyNordicDeviceType deviceType : SynergyNordicDeviceType.values()) {
            String deviceName = KCTBluetoothManager.getInstance().getConnectLeDevice().getName();
            if (deviceName != null && deviceName.contains(deviceType.name()))
                return deviceType;
        }

        throw new RuntimeException("Unknown device");
    }

    public void registerListener(IConnectListener listener) {
        getKCTBluetoothManager().registerListener(listener);
    }

    public void unregisterListener(IConnectListener listener) {
        getKCTBluetoothManager().unregisterListener(listener);
    }

    public void disConnect_a2d() {
        getKCTBluetoothManager().disConnect_a2d();
    }

}

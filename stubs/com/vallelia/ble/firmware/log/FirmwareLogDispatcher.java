// Stand-in for the Idoo watch SDK's firmware log dispatcher: frames starting 0xEE 0x01 are firmware log text.
package com.vallelia.ble.firmware.log;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import simulated.SimulatedWatch;

public class FirmwareLogDispatcher {
    private static final FirmwareLogDispatcher INSTANCE = new FirmwareLogDispatcher();

    public static FirmwareLogDispatcher getInstance() {
        return INSTANCE;
    }

    public boolean isFirmwareLog(byte[] data) {
        return data.length >= 2 && (data[0] & 0xff) == 0xEE && data[1] == 0x01;
    }

    /** Prints the log text that follows the two marker bytes. */
    public void dispatch(byte[] data) {
        SimulatedWatch.log("firmwareLog", new String(Arrays.copyOfRange(data, 2, data.length), StandardCharsets.UTF_8).trim());
    }
}

// Stands in for the KCT SDK's callback of a clock dial push (no caller pushes dials here).
package com.valbelia.bluetooth.callback;

public interface ClockDialPushCallback {
}

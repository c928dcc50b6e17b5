// Stands in for the KCT SDK's handle on a running clock dial push (no caller pushes dials here).
package com.valbelia.bluetooth.conn;

public class ClockDialPushController {
}

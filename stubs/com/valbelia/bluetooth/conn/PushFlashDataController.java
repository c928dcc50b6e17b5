// Stands in for the KCT SDK's handle on a running flash data push (no caller pushes flash data here).
package com.valbelia.bluetooth.conn;

public class PushFlashDataController {
}

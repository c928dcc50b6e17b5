// Stands in for the KCT SDK's callback of a flash data push (no caller pushes flash data here).
package com.valbelia.bluetooth.callback;

public interface PushFlashDataCallback {
}

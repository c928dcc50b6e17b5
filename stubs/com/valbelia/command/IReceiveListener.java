// Stands in for the KCT SDK's listener of parsed device replies (KCTBluetoothCommand's output).
package com.valbelia.command;

public interface IReceiveListener {
    void onReceive(int key, boolean result, Object... data);
}

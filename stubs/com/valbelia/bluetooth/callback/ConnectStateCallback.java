// Stands in for the KCT SDK's callback that hears whether a raw frame was sent.
package com.valbelia.bluetooth.callback;

public interface ConnectStateCallback {
    void onSendResult(boolean success);
}

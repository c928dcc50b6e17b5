// Stand-in for the Idoo watch SDK's file transfer listener (vendor SDK, not served).
package com.vallelia.ble.file.transfer;

public interface IFileTransferListener {
    void onStart();

    void onSuccess();

    void onFailed(String message);

    void onProgress(int progress);
}

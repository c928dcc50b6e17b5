/*
 * Works out what custom clock dial features a connected device offers by chaining up to three
 * requests on one BLE connection: firmware info first, then dial status, then either the
 * custom-dial info or the background info. Each request is enqueued only from the success handler
 * of the one before, so the requests run one after another. Each path through the chain ends in
 * one call to deliverResult, which writes the outcome into btHelper's shared compatInfoCache under
 * a lock on btHelper and then runs onDone. A failure at any step clears the cache. An unsupported
 * or empty reply stores a fallback that reports no dial features.
 */
package com.valbelia.bluetooth;

import com.obvelio.fundo.FunDoCallback;
import com.obvelio.fundo.FunDoManager;
import com.obvelio.fundo.bean.FirmwareInfo;
import com.obvelio.fundo.bean.customdial.CustomClockDialBackgroundResponse;
import com.obvelio.fundo.bean.customdial.CustomClockDialInfoResponse;
import com.obvelio.fundo.bean.customdial.CustomClockDialStatusResponse;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.bean.CustomClockDialCompatInfo;
import com.valbelia.bluetooth.conn.BleConnection;
import com.valbelia.bluetooth.conn.BleRequest;
import com.valbelia.bluetooth.pkt.BlePacket;
import com.valbelia.bluetooth.utils.Log;
import com.valbelia.bluetooth.utils.Utils;

import java.util.List;

class CustomClockDialCompatCallback extends FunDoCallback<FirmwareInfo> {
    /**
     * Owns the shared compatInfoCache, which deliverResult writes, and serves as the lock object
     * for it.
     */
    final BtHelper btHelper;
    /**
     * Every follow-up request in the chain is bound to this connection.
     */
    final BleConnection connection;
    /**
     * Run once after each result is stored, so it is the only completion signal the chain gives.
     */
    final Runnable onDone;

    CustomClockDialCompatCallback(BtHelper btHelper, BleConnection connection, Runnable onDone) {
        this.btHelper = btHelper;
        this.connection = connection;
        this.onDone = onDone;
    }

    /**
     * First step of the chain; the firmware's dialId is carried into every later result.
     */
    @Override
    public void onSuccess(BluetoothLeDevice device, BleConnection conn, BleRequest request, List<BlePacket> responses,
                             FirmwareInfo firmwareInfo) {
        Log.v("BtHelper", "customClockDialGetCompatInfo: getFirmwareInfo: " + firmwareInfo);
        if(firmwareInfo != null) {
            queryDialStatus(firmwareInfo);
        } else {
            Log.w("BtHelper", "customClockDialGetCompatInfo: getFirmwareInfo: device invalid response");
            // No firmware info means no dial id is known, so the no-arg constructor gives dialId
            // -1 and no features.
            deliverResult(new CustomClockDialCompatInfo());
        }
    }
    @Override
    public void onUnsupported(BluetoothLeDevice device, BleConnection conn, BleRequest request, List<BlePacket> responses) {
        Log.w("BtHelper", "customClockDialGetCompatInfo: getFirmwareInfo: onUnsupported");
        // Stores a "nothing supported" result with dialId -1, unlike onFailure, which clears the
        // cache instead.
        deliverResult(new CustomClockDialCompatInfo());
    }
    @Override
    public void onFailure(BluetoothLeDevice device, BleConnection conn, BleRequest request, Throwable t) {
        Log.w("BtHelper", "customClockDialGetCompatInfo: getFirmwareInfo: onFailure: " + Utils.describe(t));
        // A transport failure stores null, which removes any earlier cached result rather than
        // replacing it.
        deliverResult(null);
    }

    /**
     * Chooses the third request from the status flags, and a custom dial takes priority. Both
     * flags true runs only queryCompatInfo, with the background flag copied from the status. Only
     * supportChangeBackground true runs queryBackgroundCompatInfo. Both false falls through to the
     * fallback.
     */
    private void queryDialStatus(FirmwareInfo firmwareInfo) {
        FunDoManager.getInstance(this)
                .dialStatusRequest()
                .forConnection(connection)
                .enqueue(new FunDoCallback<CustomClockDialStatusResponse>() {
                    @Override
                    public void onSuccess(BluetoothLeDevice device, BleConnection conn, BleRequest request, List<BlePacket> responses,
                                             CustomClockDialStatusResponse statusResponse) {
                        Log.v("BtHelper", "customClockDialGetCompatInfo: customClockDialGetStatus: " + statusResponse);
                        if(statusResponse != null) {
                            if (statusResponse.supportCustomDial) {
                                queryCompatInfo(firmwareInfo, statusResponse);
                                // Without this return, the fallback below would also be delivered,
                                // overwriting the cache and running onDone a second time.
                                return;
                            } else if(statusResponse.supportChangeBackground) {
                                queryBackgroundCompatInfo(firmwareInfo, statusResponse);
                                return;
                            }
                        } else {
                            Log.w("BtHelper", "customClockDialGetCompatInfo: customClockDialGetStatus: device invalid response");
                        }
                        // Reached when the status reply is null or neither flag is set; keeps the
                        // known dialId but reports no features.
                        deliverResult(new CustomClockDialCompatInfo(firmwareInfo.dialId));
                    }
                    @Override
                    public void onUnsupported(BluetoothLeDevice device, BleConnection conn, BleRequest request, List<BlePacket> responses) {
                        Log.w("BtHelper", "customClockDialGetCompatInfo: customClockDialGetStatus: onUnsupported");
                        deliverResult(new CustomClockDialCompatInfo(firmwareInfo.dialId));
                    }
                    @Override
                    public void onFailure(BluetoothLeDevice device, BleConnection conn, BleRequest request, Throwable t) {
                        Log.w("BtHelper", "customClockDialGetCompatInfo: customClockDialGetStatus: onFailure: " + Utils.describe(t));
                        deliverResult(null);
                    }
                });
    }

    /**
     * Builds the full result: custom dial supported, background support taken from the earlier
     * status reply, plus screen size and the preview bytes that CustomClockDialCompatInfo reads
     * the screen shape from.
     */
    final void queryCompatInfo(final FirmwareInfo firmwareInfo, final CustomClockDialStatusResponse statusResponse) {
        FunDoManager.getInstance(btHelper)
                .compatInfoRequest()
                .forConnection(connection)
                .enqueue(new FunDoCallback<CustomClockDialInfoResponse>() {
                    @Override
                    public void onSuccess(BluetoothLeDevice device, BleConnection conn, BleRequest request, List<BlePacket> responses,
                                             CustomClockDialInfoResponse infoResponse) {
                        Log.v("BtHelper", "customClockDialGetCompatInfo: customClockDialGetCompatInfo: " + infoResponse);
                        if(infoResponse != null) {
                            deliverResult(new CustomClockDialCompatInfo(
                                    firmwareInfo.dialId, true, statusResponse.supportChangeBackground, infoResponse.screenWidth,
                                    infoResponse.screenHeight, infoResponse.previewData));
                        } else {
                            Log.w("BtHelper", "customClockDialGetCompatInfo: customClockDialGetCompatInfo: device invalid response");
                            // An empty reply still keeps the dialId, but it drops the feature
                            // flags that the status reply reported.
                            deliverResult(new CustomClockDialCompatInfo(firmwareInfo.dialId));
                        }
                    }
                    @Override
                    public void onUnsupported(BluetoothLeDevice device, BleConnection conn, BleRequest request, List<BlePacket> responses) {
                        Log.w("BtHelper", "customClockDialGetCompatInfo: customClockDialGetCompatInfo: onUnsupported");
                        deliverResult(new CustomClockDialCompatInfo(firmwareInfo.dialId));
                    }
                    @Override
                    public void onFailure(BluetoothLeDevice device, BleConnection conn, BleRequest request, Throwable t) {
                        Log.w("BtHelper", "customClockDialGetCompatInfo: customClockDialGetCompatInfo: onFailure: " + Utils.describe(t));
                        deliverResult(null);
                    }
                });
    }

    /**
     * The result has no preview data, so isCircleScreen on the stored object stays null.
     */
    final void queryBackgroundCompatInfo(final FirmwareInfo firmwareInfo, final CustomClockDialStatusResponse statusResponse) {
        FunDoManager.getInstance(btHelper)
                .backgroundInfoRequest()
                .forConnection(connection)
                .enqueue(new FunDoCallback<CustomClockDialBackgroundResponse>() {
                    @Override
                    public void onSuccess(BluetoothLeDevice device, BleConnection conn, BleRequest request, List<BlePacket> responses,
                                             CustomClockDialBackgroundResponse response) {
                        Log.v("BtHelper", "customClockDialGetCompatInfo: customClockDialGetBackgroundCompatInfo: " + response);
                        if(response != null) {
                            // only the background can be changed here, no custom dial
                            deliverResult(new CustomClockDialCompatInfo(
                                    firmwareInfo.dialId, false, true, response.screenWidth,
                                    response.screenHeight));
                        } else {
                            Log.w("BtHelper", "customClockDialGetCompatInfo: customClockDialGetBackgroundCompatInfo: device invalid response");
                            // As in queryCompatInfo, an empty reply falls back to the dialId
                            // alone.
                            deliverResult(new CustomClockDialCompatInfo(firmwareInfo.dialId));
                        }
                    }
                    @Override
                    public void onUnsupported(BluetoothLeDevice device, BleConnection conn, BleRequest request, List<BlePacket> responses) {
                        Log.w("BtHelper", "customClockDialGetCompatInfo: customClockDialGetBackgroundCompatInfo: onUnsupported");
                        deliverResult(new CustomClockDialCompatInfo(firmwareInfo.dialId));
                    }
                    @Override
                    public void onFailure(BluetoothLeDevice device, BleConnection conn, BleRequest request, Throwable t) {
                        Log.w("BtHelper", "customClockDialGetCompatInfo: customClockDialGetBackgroundCompatInfo: onFailure: " + Utils.describe(t));
                        deliverResult(null);
                    }
                });
    }

    // stores the result on the helper (null clears it), then signals completion
    private void deliverResult(CustomClockDialCompatInfo compatInfo) {
        // The cache is a one-element array created on first use. A non-null result replaces slot
        // 0, while null drops the whole array.
        synchronized (btHelper) {
            if(compatInfo == null) {
                btHelper.compatInfoCache = null;
            } else {
                if(btHelper.compatInfoCache == null) btHelper.compatInfoCache = new CustomClockDialCompatInfo[1];
                btHelper.compatInfoCache[0] = compatInfo;
            }
        }
        // Runs outside the lock and after the write, so anything onDone triggers can already read
        // the new cache value.
        onDone.run();
    }
}

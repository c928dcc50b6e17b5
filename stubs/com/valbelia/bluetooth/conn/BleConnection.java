// Stands in for the KCT SDK's GATT connection to a FunDo LE watch: a link to the simulated watch of the watch file.
// Each frame sent prints "watch ble:<CCKK> <hex>"; the watch's reply frames (replies."<CCKK>:<value hex>", else
// replies.<CCKK>; hex) come back through
// FunDoPkt's PktAssembler, carrying the request's sequence number; `watch <event>` lines bring the frames the watch
// starts by itself.
package com.valbelia.bluetooth.conn;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.valbelia.bluetooth.TaskQueue;
import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.callback.ClockDialPushCallback;
import com.valbelia.bluetooth.callback.PushFlashDataCallback;
import com.valbelia.bluetooth.pkt.BlePacket;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import simulated.SimulatedWatch;

public class BleConnection implements SimulatedWatch.Listener {
    public static final int DEFAULT_MAX_PACKET_SIZE = 20;

    private final BluetoothLeDevice leDevice;
    private final BleConnectionListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FunDoPkt.PktAssembler assembler = new FunDoPkt.PktAssembler();
    private boolean connected;
    private boolean closed;
    private int mtu = DEFAULT_MAX_PACKET_SIZE;

    public BleConnection(Context context, BluetoothLeDevice leDevice, TaskQueue<?> taskQueue, BleConnectionListener listener, boolean flag) {
        this.leDevice = leDevice;
        this.listener = listener;
    }

    public void connect() {
        if (closed) {
            return;
        }
        SimulatedWatch.log("connect", getDevice().getAddress());
        final JSONObject device = SimulatedKctWatch.device(getDevice().getAddress());
        handler.post(() -> {
            if (device == null) {
                listener.onConnectError(this, -1);
                return;
            }
            connected = true;
            SimulatedWatch.addListener(this);
            mtu = SimulatedKctWatch.data().optInt("mtu", 247) - 3;
            listener.onConnected(this, mtu);
        });
    }

    public void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        SimulatedWatch.removeListener(this);
        SimulatedWatch.log("disconnect", getDevice().getAddress());
        handler.post(() -> {
            listener.onDisconnected(this, 0);
            listener.onClosed(this, 0, 0);
        });
    }

    public void close() {
        closed = true;
        connected = false;
        SimulatedWatch.removeListener(this);
    }

    public BluetoothDevice getDevice() {
        return leDevice.getDevice();
    }

    public BluetoothLeDevice getLeDevice() {
        return leDevice;
    }

    public boolean isBondAuthEnabled() {
        return leDevice.isBoundAuthIfSupported();
    }

    public boolean isBonded() {
        return getDevice().getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public int getMtu() {
        return mtu;
    }

    public int getMaxPacketSize() {
        return mtu;
    }

    public void send(final BleRequest request) {
        final BleRequest.BleRequestCallback callback = request.getCallback();
        if (!connected) {
            if (callback != null) {
                handler.post(() -> callback.onFailure(this, request, new IOException("not connected yet")));
            }
            return;
        }
        byte[] frame = request.getPacket().toBytes();
        String key = SimulatedKctWatch.bleKey(frame);
        SimulatedKctWatch.log("ble:" + key, frame);
        List<String> frames = frame.length > 13 ? SimulatedKctWatch.replies(key + ":" + SimulatedKctWatch.hex(frame).substring(26)) : new ArrayList<>();
        if (frames.isEmpty()) {
            frames = SimulatedKctWatch.replies(key);
        }
        final List<byte[]> replies = new ArrayList<>();
        for (String hex : frames) {
            byte[] reply = SimulatedKctWatch.unhex(hex);
            if (reply.length >= 8) {
                reply[6] = frame[6];
                reply[7] = frame[7];
            }
            replies.add(reply);
        }
        handler.post(() -> {
            if (!connected) {
                return;
            }
            if (callback != null) {
                callback.onSent(this, request, true);
            }
            List<BlePacket> responses = new ArrayList<>();
            for (FunDoPkt pkt : assemble(replies)) {
                if (request.isNeedResponse() && pkt.matches(request.getPacket())) {
                    request.getReceivedPackets().add(pkt);
                    responses.add(pkt);
                } else {
                    listener.onPacket(this, pkt);
                }
            }
            if (request.isNeedResponse() && callback != null) {
                if (responses.isEmpty()) {
                    callback.onFailure(this, request, new TimeoutException("no reply from " + getDevice().getAddress()));
                } else {
                    callback.onDone(this, request, responses);
                }
            }
        });
    }

    private List<FunDoPkt> assemble(List<byte[]> frames) {
        List<FunDoPkt> packets = new ArrayList<>();
        for (byte[] frame : frames) {
            listener.onData(this, frame);
            FunDoPkt.PktAssembler.ParseResult r = assembler.feed(frame);
            while (r != null) {
                if (r.assembled != null) {
                    packets.add(r.assembled);
                } else if (r.partial != null) {
                    packets.add(r.partial);
                }
                r = assembler.feed(null);
            }
        }
        return packets;
    }

    @Override
    public void onWatchEvent(String event, JSONObject args) {
        List<byte[]> frames = new ArrayList<>();
        for (String hex : SimulatedKctWatch.eventFrames(event, args)) {
            frames.add(SimulatedKctWatch.unhex(hex));
        }
        if (connected) {
            for (FunDoPkt pkt : assemble(frames)) {
                listener.onPacket(this, pkt);
            }
        }
    }

    public PushFlashDataController pushFlashData(int cmd, int subcmd, InputStream source, boolean endGatt, long length, Integer dstLen,
                                                 Long unused, PushFlashDataCallback callback, boolean flag) throws IOException {
        throw new IOException("the simulated watch takes no flash data");
    }

    public ClockDialPushController pushClockDial(Integer dialId, InputStream zipped, boolean allowHd, Bitmap audioBitmap, Bitmap faceBitmap,
                                                 boolean overwrite, boolean background, ClockDialPushCallback callback, boolean flag,
                                                 String appKey, String appSecret) throws IOException {
        throw new IOException("the simulated watch takes no clock dials");
    }

    public interface BleConnectionListener {
        void onConnectError(BleConnection connection, int gattError);

        void onBondStateChanged(BleConnection connection, int bondState);

        void onConnected(BleConnection connection, int mtu);

        void onDisconnected(BleConnection connection, int status);

        void onClosed(BleConnection connection, int closeStatus, int uiState);

        void onData(BleConnection connection, byte[] data);

        void onPacket(BleConnection connection, BlePacket packet);
    }
}

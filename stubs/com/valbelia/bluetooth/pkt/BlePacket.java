// Stands in for the KCT SDK's base of packets sent and received over a BLE connection.
package com.valbelia.bluetooth.pkt;

import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BlePacket {
    public static final AtomicInteger SEQ_COUNTER = new AtomicInteger(1);

    protected byte[] fullBytes;
    protected final List<byte[]> chunks = new ArrayList<>();
    protected boolean expectResponse;
    protected Long timeout;

    protected BlePacket() {
    }

    protected BlePacket(byte[] data) {
        chunks.add(data);
    }

    public abstract byte[] toBytes();

    public boolean isUrgent() {
        return false;
    }

    /** True when this received packet answers the request req. */
    public abstract boolean matches(BlePacket req);

    public static class BlePacketCodec {
        /** Reads a whole frame built by the command builders; this stand-in sends no frame encrypted. */
        public static BlePacket parse(byte[] data, boolean encrypt) {
            return FunDoPkt.PktFactory.parse(data);
        }
    }
}

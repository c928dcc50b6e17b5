// Stands in for the KCT SDK's request over a BLE connection: one packet, whether a reply is awaited, and its callback.
package com.valbelia.bluetooth.conn;

import com.valbelia.bluetooth.pkt.BlePacket;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;

import java.util.ArrayList;
import java.util.List;

public class BleRequest {
    private final BlePacket packet;
    private final boolean needResponse;
    private final Long timeout;
    private final int priority;
    private final boolean multiPacket;
    private BleRequestCallback callback;
    private final List<BlePacket> receivedPackets = new ArrayList<>();

    private BleRequest(BleRequestBuilder b) {
        packet = b.packet != null ? b.packet : b.pktBuilder.build();
        needResponse = b.needResponse;
        timeout = b.timeout;
        priority = b.priority;
        multiPacket = b.multiPacket;
        callback = b.callback;
    }

    public static BleRequestBuilder builder(FunDoPkt.PktBuilder pktBuilder) {
        return new BleRequestBuilder(pktBuilder);
    }

    public static BleRequestBuilder dataBuilder(BlePacket packet) {
        BleRequestBuilder b = new BleRequestBuilder((FunDoPkt.PktBuilder) null);
        b.packet = packet;
        return b;
    }

    public BlePacket getPacket() {
        return packet;
    }

    public boolean isNeedResponse() {
        return needResponse;
    }

    public BleRequestCallback getCallback() {
        return callback;
    }

    public void setCallback(BleRequestCallback callback) {
        this.callback = callback;
    }

    public boolean isCallbackOnMainThread() {
        return true;
    }

    public List<BlePacket> getReceivedPackets() {
        return receivedPackets;
    }

    public interface BleRequestErrorHandler {
        void onFailure(BleConnection connection, BleRequest request, Throwable throwable);
    }

    public abstract static class BleRequestCallback implements BleRequestErrorHandler {
        public void onSent(BleConnection connection, BleRequest request, boolean success) {
        }

        public void onDone(BleConnection connection, BleRequest request, List<BlePacket> response) {
        }

        @Override
        public void onFailure(BleConnection connection, BleRequest request, Throwable throwable) {
        }
    }

    public static class BleRequestBuilder {
        private final FunDoPkt.PktBuilder pktBuilder;
        private BlePacket packet;
        private boolean needResponse;
        private Long timeout;
        private int priority;
        private boolean multiPacket;
        private BleRequestCallback callback;

        public BleRequestBuilder(FunDoPkt.PktBuilder pktBuilder) {
            this.pktBuilder = pktBuilder;
        }

        public BleRequestBuilder needResponse(boolean needResponse) {
            this.needResponse = needResponse;
            return this;
        }

        public BleRequestBuilder timeout(Long timeout) {
            this.timeout = timeout;
            return this;
        }

        public BleRequestBuilder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public BleRequestBuilder multiPacket(boolean multiPacket) {
            this.multiPacket = multiPacket;
            return this;
        }

        public BleRequestBuilder callback(BleRequestCallback callback) {
            this.callback = callback;
            return this;
        }

        public BleRequest build() {
            return new BleRequest(this);
        }
    }
}

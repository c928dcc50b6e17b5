// Stands in for the FunDo SDK's dial requests over a FunDo LE connection. Each is a dial-group packet (0x04) whose
// reply carries the command + 1 (big-endian payloads): 0x30 firmware info (dial id u32), 0x32 dial status (flags u8:
// bit 0 custom dials, bit 1 background; current dial id u32), 0x34 custom dial info (width u16, height u16, preview
// data), 0x36 background info (width u16, height u16), 0x38/0x3A switch to/delete dial (dial id u32 -> result u8),
// 0x3C delete background (-> result u8). An empty reply payload means the watch does not support the request; a short
// one is an invalid reply (null); no reply or a broken link is a failure.
package com.obvelio.fundo;

import com.obvelio.fundo.bean.CustomClockDialResponses;
import com.obvelio.fundo.bean.FirmwareInfo;
import com.obvelio.fundo.bean.customdial.CustomClockDialBackgroundResponse;
import com.obvelio.fundo.bean.customdial.CustomClockDialInfoResponse;
import com.obvelio.fundo.bean.customdial.CustomClockDialStatusResponse;
import com.valbelia.bluetooth.conn.BleConnection;
import com.valbelia.bluetooth.conn.BleRequest;
import com.valbelia.bluetooth.pkt.BlePacket;
import com.valbelia.bluetooth.pkt.FunDo.FunDoDialPacket;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;

import java.util.List;

public class FunDoManager {
    private static final FunDoManager INSTANCE = new FunDoManager();

    interface Parser<T> {
        T parse(byte[] payload);
    }

    public static FunDoManager of(Object owner) {
        return INSTANCE;
    }

    public static FunDoManager getInstance(Object owner) {
        return INSTANCE;
    }

    public Request<FirmwareInfo> getFirmwareInfo() {
        return new Request<>(0x30, null, p -> {
            if (p.length < 4) {
                return null;
            }
            FirmwareInfo info = new FirmwareInfo();
            info.dialId = u32(p, 0);
            return info;
        });
    }

    public Request<CustomClockDialResponses.CustomClockDialStatusResponse> getDialStatus() {
        return new Request<>(0x32, null, p -> {
            if (p.length < 5) {
                return null;
            }
            CustomClockDialResponses.CustomClockDialStatusResponse r = new CustomClockDialResponses.CustomClockDialStatusResponse();
            r.supportCustom = (p[0] & 1) != 0;
            r.hasBackground = (p[0] & 2) != 0;
            r.currentDialId = u32(p, 1);
            return r;
        });
    }

    public Request<CustomClockDialStatusResponse> dialStatusRequest() {
        return new Request<>(0x32, null, p -> {
            CustomClockDialStatusResponse r = new CustomClockDialStatusResponse();
            r.supportCustomDial = (p[0] & 1) != 0;
            r.supportChangeBackground = (p[0] & 2) != 0;
            return r;
        });
    }

    public Request<CustomClockDialInfoResponse> compatInfoRequest() {
        return new Request<>(0x34, null, p -> {
            if (p.length < 4) {
                return null;
            }
            CustomClockDialInfoResponse r = new CustomClockDialInfoResponse();
            r.screenWidth = u16(p, 0);
            r.screenHeight = u16(p, 2);
            r.previewData = new byte[p.length - 4];
            System.arraycopy(p, 4, r.previewData, 0, r.previewData.length);
            return r;
        });
    }

    public Request<CustomClockDialBackgroundResponse> backgroundInfoRequest() {
        return new Request<>(0x36, null, p -> {
            if (p.length < 4) {
                return null;
            }
            CustomClockDialBackgroundResponse r = new CustomClockDialBackgroundResponse();
            r.screenWidth = u16(p, 0);
            r.screenHeight = u16(p, 2);
            return r;
        });
    }

    public Request<Integer> switchDial(int dialId) {
        return new Request<>(0x38, dialIdBytes(dialId), p -> p[0] & 0xFF);
    }

    public Request<Integer> deleteDial(int dialId) {
        return new Request<>(0x3A, dialIdBytes(dialId), p -> p[0] & 0xFF);
    }

    public Request<Integer> deleteBackground() {
        return new Request<>(0x3C, null, p -> p[0] & 0xFF);
    }

    private static byte[] dialIdBytes(int dialId) {
        return new byte[]{(byte) (dialId >> 24), (byte) (dialId >> 16), (byte) (dialId >> 8), (byte) dialId};
    }

    private static int u16(byte[] p, int off) {
        return (p[off] & 0xFF) << 8 | (p[off + 1] & 0xFF);
    }

    private static int u32(byte[] p, int off) {
        return (p[off] & 0xFF) << 24 | (p[off + 1] & 0xFF) << 16 | (p[off + 2] & 0xFF) << 8 | (p[off + 3] & 0xFF);
    }

    public static class Request<T> {
        private final int cmd;
        private final byte[] payload;
        private final Parser<T> parser;
        private BleConnection connection;

        Request(int cmd, byte[] payload, Parser<T> parser) {
            this.cmd = cmd;
            this.payload = payload;
            this.parser = parser;
        }

        public Request<T> on(BleConnection connection) {
            this.connection = connection;
            return this;
        }

        public Request<T> forConnection(BleConnection connection) {
            return on(connection);
        }

        public void enqueue(FunDoCallback<T> callback) {
            execute(callback);
        }

        public void execute(final FunDoCallback<T> callback) {
            connection.send(BleRequest.builder(FunDoDialPacket.newBuilder().cmd(cmd).payload(payload))
                    .needResponse(true)
                    .callback(new BleRequest.BleRequestCallback() {
                        @Override
                        public void onDone(BleConnection c, BleRequest request, List<BlePacket> response) {
                            byte[] p = ((FunDoPkt) response.get(0)).getPayload();
                            if (p.length == 0) {
                                callback.onUnsupported(c.getLeDevice(), c, request, response);
                            } else {
                                callback.onDone(c.getLeDevice(), c, request, response, parser.parse(p));
                            }
                        }

                        @Override
                        public void onFailure(BleConnection c, BleRequest request, Throwable throwable) {
                            callback.onFailure(c == null ? null : c.getLeDevice(), c, request, throwable);
                        }
                    }).build());
        }
    }
}

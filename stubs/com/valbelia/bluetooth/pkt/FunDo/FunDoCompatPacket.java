// Stands in for the KCT SDK's FunDo packet of the compatibility query group (command 0x01); the rest is
// FunDoGroupPacket's.
package com.valbelia.bluetooth.pkt.FunDo;

public class FunDoCompatPacket extends FunDoGroupPacket {
    public static final int TYPE = 0x01;

    public FunDoCompatPacket(byte[] data) {
        super(data);
    }

    protected FunDoCompatPacket(int cmd, int param, boolean isAck, boolean isEncrypted, boolean isUrgent,
                    Integer seq, byte[] data, Boolean expectResp, Long timeoutMillis) {
        super(cmd, param, isAck, isEncrypted, isUrgent, seq, data, expectResp, timeoutMillis);
    }

    public static GroupBuilder newBuilder() {
        return new GroupBuilder(TYPE);
    }
}

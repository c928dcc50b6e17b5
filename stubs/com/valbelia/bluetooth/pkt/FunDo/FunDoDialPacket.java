// Stands in for the KCT SDK's FunDo packet of the dial and bond group (command 0x04); the rest is FunDoGroupPacket's.
package com.valbelia.bluetooth.pkt.FunDo;

public class FunDoDialPacket extends FunDoGroupPacket {
    public static final int TYPE = 0x04;

    public FunDoDialPacket(byte[] data) {
        super(data);
    }

    protected FunDoDialPacket(int cmd, int param, boolean isAck, boolean isEncrypted, boolean isUrgent,
                    Integer seq, byte[] data, Boolean expectResp, Long timeoutMillis) {
        super(cmd, param, isAck, isEncrypted, isUrgent, seq, data, expectResp, timeoutMillis);
    }

    public static GroupBuilder newBuilder() {
        return new GroupBuilder(TYPE);
    }
}

// Stands in for the KCT SDK's FunDo packet of command 0x19; it adds nothing to FunDoPkt.
package com.valbelia.bluetooth.pkt.FunDo;

public class Pkt25 extends FunDoPkt {
    public Pkt25(byte[] data) {
        super(data);
    }

    protected Pkt25(int cmd, int param, boolean isAck, boolean isEncrypted, boolean isUrgent,
                    Integer seq, byte[] data, Boolean expectResp, Long timeoutMillis) {
        super(cmd, param, isAck, isEncrypted, isUrgent, seq, data, expectResp, timeoutMillis);
    }
}

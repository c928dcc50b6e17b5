// Stands in for the KCT SDK's FunDo packet of command 0x12; it adds nothing to FunDoPkt.
package com.valbelia.bluetooth.pkt.FunDo;

public class Pkt18 extends FunDoPkt {
    public Pkt18(byte[] data) {
        super(data);
    }

    protected Pkt18(int cmd, int param, boolean isAck, boolean isEncrypted, boolean isUrgent,
                    Integer seq, byte[] data, Boolean expectResp, Long timeoutMillis) {
        super(cmd, param, isAck, isEncrypted, isUrgent, seq, data, expectResp, timeoutMillis);
    }
}

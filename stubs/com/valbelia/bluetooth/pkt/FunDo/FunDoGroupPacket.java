// Stands in for the KCT SDK's common part of its FunDo group packets (compatibility, dial and bond, notification): the
// packet's own command is the param byte, and a reply of the same group carries the request's command + 1.
package com.valbelia.bluetooth.pkt.FunDo;

abstract class FunDoGroupPacket extends FunDoPkt {
    FunDoGroupPacket(byte[] data) {
        super(data);
    }

    FunDoGroupPacket(int cmd, int param, boolean isAck, boolean isEncrypted, boolean isUrgent,
                    Integer seq, byte[] data, Boolean expectResp, Long timeoutMillis) {
        super(cmd, param, isAck, isEncrypted, isUrgent, seq, data, expectResp, timeoutMillis);
    }

    @Override
    public int getCmd() {
        return getParam();
    }

    @Override
    protected boolean matchesRequest(FunDoPkt req) {
        return req.getClass() == getClass() && req.getParam() + 1 == getParam();
    }
}

/*
 * Describes packets with command byte 0x08: param 0x81 defaults to an ack needing no reply, and a
 * response with param 0x80 answers requests with param 0x80 or 0x81. newBuilder presets the
 * command so PktFactory.create returns this class.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

public class FunDoSettingPkt extends FunDoPkt {
    public static final int SETTING_CMD = 0x8;

    public static final int CMD_128 = 0x80;
    public static final int CMD_129 = 0x81;

    private static final SparseArrayCompat<Boolean> ACK_CMDS=new SparseArrayCompat<Boolean>(){{
        put(CMD_129,true);
    }};
    private static final SparseArrayCompat<int[]> ACCEPT_MAP=new SparseArrayCompat<int[]>(){{
        put(CMD_128,new int[]{CMD_128,
                CMD_129
        });
    }};

    public FunDoSettingPkt(byte[] data) {
        super(data);
    }

    protected FunDoSettingPkt(int cmd, int param, boolean isAck,boolean isEncrypted,boolean isUrgent,
                      Integer seq, byte[] data, Boolean expectResp, Long timeoutMillis) {
        super(cmd, param, isAck, isEncrypted,isUrgent, seq, data, expectResp, timeoutMillis);
    }

    @Override
    protected boolean defaultAck() {
        return ACK_CMDS.get(getParam(),false);
    }

    @Override
    protected int[] getAcceptedParams() {
        // Null for params other than 0x80, so the base matchesRequest then requires equal params.
        return ACCEPT_MAP.get(getParam());
    }

    public static FunDoPkt.PktBuilder newBuilder() {
        return new FunDoPkt.PktBuilder().setCmd(SETTING_CMD);
    }
}

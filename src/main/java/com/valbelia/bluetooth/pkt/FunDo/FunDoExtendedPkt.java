/*
 * Describes packets whose command byte is 0x0a, keying ack defaults, one-way handling and response
 * matching on the param byte. For params 0xa0 and 0xa6 it also uses a sub-code taken from the
 * first payload byte. PktFactory builds this class for that command. The base constructors call
 * back into validate and defaultAck, and the base matches calls matchesRequest once the seq
 * numbers agree.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

public class FunDoExtendedPkt extends FunDoPkt {
    public static final int SUB_0 = 0;
    public static final int SUB_1 = 1;
    public static final int SUB_2 = 2;
    public static final int SUB_3 = 3;
    public static final int SUB_4 = 4;
    public static final int SUB_5 = 5;
    public static final int SUB_6 = 6;
    public static final int SUB_7 = 7;
    public static final int SUB_8 = 8;

    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    public static final int MODE_4 = 4;
    public static final int MODE_5 = 5;

    public static final int EXT_CMD = 0x0a;
    /**
     * Sentinel returned by getSubCode when there is no sub-code; it lies outside the 0..255 range
     * of a real payload byte.
     */
    public static final int NO_VALUE = -0x10000;
    public static final int NO_VALUE_2 = -0x10000;

    public static final int CMD_160 = 0xa0;
    public static final int CMD_161 = 0xa1;
    public static final int CMD_162 = 0xa2;
    public static final int CMD_163 = 0xa3;
    public static final int CMD_164 = 0xa4;
    public static final int CMD_165 = 0xa5;
    public static final int CMD_166 = 0xa6;
    public static final int CMD_167 = 0xa7;
    public static final int CMD_168 = 0xa8;
    public static final int CMD_169 = 0xa9;
    public static final int CMD_170 = 0xaa;
    public static final int CMD_171 = 0xab;
    public static final int CMD_172 = 0xac;
    public static final int CMD_177 = 0xb1;
    public static final int CMD_178 = 0xb2;
    public static final int CMD_179 = 0xb3;
    public static final int CMD_180 = 0xb4;
    public static final int CMD_181 = 0xb5;
    public static final int CMD_182 = 0xb6;
    public static final int CMD_174 = 0xae;
    public static final int CMD_175 = 0xaf;
    public static final int CMD_173 = 0xad;
    public static final int CMD_187 = 0xbb;
    public static final int CMD_182_B = 0xb6;
    public static final int CMD_183 = 0xb7;
    public static final int CMD_186 = 0xba;

    /**
     * Params listed here default to ack packets when no explicit expectation is given, so the base
     * validate clears expectResponse for them; params not listed read as false.
     */
    private static final SparseArrayCompat<Boolean> ACK_CMDS = new SparseArrayCompat<Boolean>() {{
        put(CMD_161, true);
        put(CMD_162, true);
        put(CMD_163, true);
        put(CMD_164, true);
        put(CMD_165, true);
        put(CMD_167, true);
        put(CMD_168, true);
        put(CMD_169, true);
        put(CMD_170, true);
        put(CMD_171, true);
        put(CMD_172, true);
        put(CMD_177, true);
        put(CMD_178, true);
        put(CMD_174, true);
        put(CMD_175, true);
        put(CMD_173, true);
        put(CMD_183, true);
        put(CMD_186, true);
    }};
    /**
     * Maps a response key to the request params it answers. A key is either a bare param or, for
     * sub-coded params, the param shifted left 8 bits OR the sub-code: param 0xa0 with first
     * payload byte 0x04 gives 0xa004, which accepts requests with params 0xa0, 0xa5, 0xb6, 0xb7 or
     * 0xba.
     */
    private static final SparseArrayCompat<int[]> ACCEPT_MAP = new SparseArrayCompat<int[]>() {{
        put(CMD_160, new int[]{CMD_160, CMD_161, CMD_162, CMD_164, CMD_163, CMD_165,
                CMD_182, CMD_183, CMD_173, CMD_186, CMD_173, CMD_174, CMD_175});
        put(0xa000, new int[]{CMD_160});
        put(0xa001, new int[]{CMD_160, CMD_162});
        put(0xa002, new int[]{CMD_160, CMD_164});
        put(0xa003, new int[]{CMD_160, CMD_163});
        put(0xa004, new int[]{CMD_160, CMD_165, CMD_182, CMD_183, CMD_186});
        put(0xa005, new int[]{CMD_160, CMD_173});
        put(0xa007, new int[]{CMD_160, CMD_174, CMD_175});
        put(0xa008, new int[]{CMD_160, CMD_187});

        put(CMD_166, new int[]{CMD_166, CMD_167, CMD_168, CMD_169, CMD_170, CMD_171, CMD_172, CMD_177, CMD_178});
        put(0xa601, new int[]{CMD_166, CMD_168});
        put(0xa602, new int[]{CMD_166, CMD_169, CMD_171});
        put(0xa603, new int[]{CMD_166, CMD_170, CMD_172});
        put(0xa605, new int[]{CMD_166, CMD_177});


        put(CMD_179, new int[]{CMD_179});
        put(CMD_181, new int[]{CMD_181});
    }};

    public FunDoExtendedPkt(byte[] data) {
        super(data);
    }

    protected FunDoExtendedPkt(int cmd, int param, boolean isAck, boolean isEncrypted,boolean isUrgent,
                               Integer seq, byte[] data, Boolean expectResp, Long timeoutMillis) {
        super(cmd, param, isAck, isEncrypted,isUrgent, seq, data, expectResp, timeoutMillis);
    }

    /**
     * Only params 0xa0 and 0xa6 carry a sub-code; an empty or still incomplete payload also yields
     * NO_VALUE.
     */
    public int getSubCode() {
        int p = getParam();
        if (p == CMD_160 || p == CMD_166) {
            byte[] payload = getPayload();
            // Masking with 0xff keeps byte values of 0x80 and above positive.
            if (payload.length > 0) return payload[0] & 0xff;
        }
        return NO_VALUE;
    }

    @Override
    protected void validate(Boolean ack) {
        switch (getParam()) {
            case CMD_180:
                this.ack = true;
                this.expectResponse = false;
                break;
            case CMD_179:
            case CMD_181:
                this.ack = false;
                this.expectResponse = false;
                break;
            default:
                super.validate(ack);
        }
    }

    @Override
    protected boolean defaultAck() {
        return ACK_CMDS.get(getParam(), false);
    }

    @Override
    protected boolean matchesRequest(FunDoPkt request) {
        // Requests with command 17 are matched before the command check, so an extended response
        // can answer them. Request param 5 accepts param 0xb6, or param 0xa0 with sub-code 6;
        // request param 10 accepts only param 0xa0 with sub-code 6.
        if (request.getCmd() == 17) {
            if (request.getParam() == 5)
                return getParam() == CMD_182 || getParam() == CMD_160 && getSubCode() == 6;
            if (request.getParam() == 10)
                return getParam() == CMD_160 && getSubCode() == 6;
        }

        if (request.getCmd() != getCmd()) return false;

        int[] accepted = null;
        // The sub-coded key is tried first, then the bare param. With neither mapped, any request
        // param with the same command matches, unlike the base class, which then demands equal
        // params.
        if (getSubCode() != NO_VALUE) accepted = ACCEPT_MAP.get(getParam() << 8 | getSubCode());
        if (accepted == null) accepted = ACCEPT_MAP.get(getParam());
        if (accepted == null || accepted.length == 0) return true;

        for (int p : accepted) {
            if (request.getParam() == p) return true;
        }

        return false;
    }

    /**
     * Presets the command so PktFactory.create returns a FunDoExtendedPkt.
     */
    public static FunDoPkt.PktBuilder newBuilder() {
        return new FunDoPkt.PktBuilder().setCmd(EXT_CMD);
    }
}

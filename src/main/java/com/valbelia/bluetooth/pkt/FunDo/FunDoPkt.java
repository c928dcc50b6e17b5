/*
 * Encodes, decodes and reassembles framed packets made of an 8-byte outer header, a 5-byte
 * sub-header and data. The building constructor writes every byte at once. The parsing constructor
 * reads only header fields, and toBytes, getFrame and getPayload later cut their results from the
 * chunk list that PktAssembler hands over through setChunks. PktAssembler queues incoming chunks,
 * parses the header via PktFactory, waits for the full frame, checks the CRC and returns the
 * packet. Subclasses chosen by command byte adjust ack defaults, timeouts and response matching,
 * which matches applies only to responses sharing the request's seq.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import androidx.collection.SparseArrayCompat;

import com.valbelia.bluetooth.pkt.BlePacket;
import com.valbelia.bluetooth.utils.ByteUtils.ByteReader;
import com.valbelia.bluetooth.utils.Crc16;
import com.valbelia.bluetooth.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 数据包格式
 * 字节0: 头 0xBA
 * 字节1: 低4位为类型，0x10/0x20/0x40 为标记位，最高位须为0
 * 字节2-3: 长度（子头 + 数据）
 * 字节4-5: 校验和
 * 字节6-7: 序列号
 * 字节8-12: 子头（命令、子类型、参数、数据长度）
 * 之后: 数据
 */

public class FunDoPkt extends BlePacket {
    public static final int HEADER_LEN = 8;

    public static final int SUB_HEADER_LEN = 5;

    // 包类型 (4-bits)
    private static final int NO_FLAG = 0;
    private static final int TYPE_MASK = 0b1111;

    // 包标记 (4-bits)
    private static final int FLAG_ACK_BIT = 0b00010000;
    private static final int FLAG_ENCRYPTED_BIT = 0b00100000;
    private static final int FLAG_URGENT_BIT = 0b01000000;
    private static final int ZERO_MASK = 0;

    private static final int LEN_MASK = 0b00111111;

    public static final byte SYNC_BYTE = (byte) 0xba;
    private final int type;
    protected boolean ack;
    private final boolean encrypted;
    private final boolean urgent;
    /**
     * Bytes after the outer header; for a consistent packet it equals dataLength + SUB_HEADER_LEN,
     * which isValid and PktAssembler both check.
     */
    private final int length;
    private final int checksum;
    private final int seq;
    private final int cmd;
    private final int subType;
    private final int param;
    private final int dataLength;
    /**
     * Views of the encoded bytes: outer header, sub-header, sub-header plus data, and data. The
     * building constructor fills them; for parsed packets the getters fill them once enough bytes
     * exist.
     */
    private byte[] headerBytes;
    private byte[] header;
    private byte[] frame;
    private byte[] payload;

    /**
     * Reads only the 13 header bytes, so the body can arrive later through setChunks. It throws
     * RuntimeException for fewer than 13 bytes or a wrong first byte.
     */
    public FunDoPkt(byte[] data) {
        super(data);

        if (data.length < 8 + 5 || data[0] != SYNC_BYTE)
            throw new RuntimeException("invalid Pkt data"); //$NON-NLS-1$

        int flag = data[1];
        this.type = flag & TYPE_MASK;
        this.ack = (flag & FLAG_ACK_BIT) != 0;
        this.encrypted = (flag & FLAG_ENCRYPTED_BIT) != 0;
        this.urgent = (flag & FLAG_URGENT_BIT) != 0;

        this.length = ByteReader.readUInt16(data, 2);
        this.checksum = ByteReader.readUInt16(data, 4);
        this.seq = ByteReader.readUInt16(data, 6);

        this.cmd = data[8] & 0xff;
        this.subType = data[9] & 0b00111111;
        this.param = data[10] & 0xff;
        this.dataLength = ByteReader.readUInt16(data, 11);

        // A received ack needs no reply; validate below may still replace both values from
        // defaultAck.
        this.expectResponse = !ack;
        if (this.timeout == null)
            this.timeout = defaultTimeout(this.param);
        // validate and defaultTimeout run inside this constructor, before any subclass constructor
        // body, so overrides may use only base fields and static state.
        validate(null);
    }

    /**
     * Example: cmd 0x08, param 0x81 and a 2-byte payload give a 7-byte frame, length 7 and 15
     * bytes in all.
     */
    protected FunDoPkt(int cmd, int param, boolean isAck, boolean isEncrypted,boolean isUrgent,
                       Integer seq, byte[] data, Boolean expectResp, Long timeoutMillis) {
        dataLength = data == null ? 0 : data.length;
        payload = new byte[dataLength];
        int index = 0;
        if (dataLength > 0) System.arraycopy(data, 0, payload, 0, payload.length);
        header = new byte[SUB_HEADER_LEN];
        this.cmd = cmd;
        header[index++] = (byte) (cmd & 0xff);
        subType = 0;
        header[index++] = (byte) (subType & 0xff);
        this.param = param;
        header[index++] = (byte) (param & 0xff);
        ByteReader.writeUInt16(header, index, payload.length);

        frame = new byte[header.length + payload.length];
        System.arraycopy(header, 0, frame, 0, header.length);
        System.arraycopy(payload, 0, frame, SUB_HEADER_LEN, payload.length);

        this.type = NO_FLAG;
        ack = isAck;
        encrypted = isEncrypted;
        urgent = isUrgent;
        length = frame.length;
        // A given seq is cut to 16 bits; otherwise the shared counter supplies the next value,
        // wrapping at 0x10000.
        if (seq != null)
            this.seq = (seq & 0xffff);
        else {
            this.seq = (SEQ_COUNTER.getAndIncrement() & 0xffff);
        }
        this.expectResponse = !isAck;
        if (expectResp != null) this.expectResponse = expectResp;
        if (timeoutMillis != null) this.timeout = timeoutMillis;

        headerBytes = new byte[HEADER_LEN];
        index = 0;
        headerBytes[index++] = SYNC_BYTE;
        headerBytes[index] = (byte) (type & TYPE_MASK);
        if (ack) headerBytes[index] |= FLAG_ACK_BIT;
        if (encrypted) headerBytes[index] |= FLAG_ENCRYPTED_BIT;
        if (urgent) headerBytes[index] |= FLAG_URGENT_BIT;
        index += 1;
        ByteReader.writeUInt16(headerBytes, index, frame.length);
        index += 2;
        // The CRC covers only the sub-header and data, the same range PktAssembler.computeChecksum
        // recomputes.
        checksum = Crc16.compute(frame);
        ByteReader.writeUInt16(headerBytes, index, checksum);
        index += 2;
        ByteReader.writeUInt16(headerBytes, index, this.seq);

        fullBytes = new byte[headerBytes.length + frame.length];
        System.arraycopy(headerBytes, 0, fullBytes, 0, headerBytes.length);// 复制头部
        System.arraycopy(frame, 0, fullBytes, headerBytes.length, frame.length);// 复制子头和数据
        chunks.add(fullBytes);

        if (this.timeout == null) this.timeout = defaultTimeout(param);
        // The flag byte is already written, so validate changes only the ack and expectResponse
        // fields. With expectResp null, defaultAck decides ack; otherwise the given values stand
        // unless a subclass override pins them.
        validate(expectResp);
    }

    public void setChunks(List<byte[]> collected) {
            chunks.clear();
            chunks.addAll(collected);
    }

    @Override
    public synchronized byte[] toBytes() {
        // ensure bytes completed
        if (fullBytes != null) return fullBytes;

        if (chunks.isEmpty()) return new byte[0];

        // ensure bytes completed
        int bytesLen = getDataLength() + HEADER_LEN + SUB_HEADER_LEN;
        int len = 0;
        for (byte[] chunk : chunks) len += chunk.length;

        byte[] data = new byte[Math.min(bytesLen, len)];
        len = 0;
        for (int i = 0; i < chunks.size() && len < data.length; i++) {
            byte[] chunk = chunks.get(i);
            int dataLen = Math.min(chunk.length, data.length - len);
            System.arraycopy(chunk, 0, data, len, dataLen);
            len += dataLen;
        }
        if (data.length >= bytesLen) fullBytes = data;
        return data;
    }

    protected boolean defaultAck() {
        return this.ack;
    }

    /**
     * A null argument sets ack from defaultAck and expectResponse to its opposite; a non-null
     * argument leaves both unchanged.
     */
    protected void validate(Boolean ack) {
        if(ack==null){
            if(defaultAck()){
                this.ack = true;
                this.expectResponse = false;
            } else {
                this.ack = false;
                this.expectResponse = true;
            }
        }
    }

    public boolean isAck() {
        return ack;
    }

    public boolean isNotAck() {
        return !isAck();
    }

    @Override
    public boolean isUrgent() {
        return urgent;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public int getLength() {
        return length;
    }

    public int getChecksum() {
        return checksum;
    }


    public int getSeq() {
        return seq;
    }

    public int getCmd() {
        return cmd;
    }

    public int getParam() { return param; }

    public int getDataLength() {
        return dataLength;
    }

    public synchronized byte[] getHeader() {
        if (headerBytes != null) return headerBytes;
        byte[] data = toBytes();
        if (data.length < HEADER_LEN) {
            headerBytes = new byte[0];
        } else {
            headerBytes = new byte[HEADER_LEN];
            System.arraycopy(data, 0, headerBytes, 0, headerBytes.length);
        }
        return headerBytes;
    }

    /**
     * Bytes 8 to 12; cached only when all five are present, so a short packet is re-read on the
     * next call.
     */
    public synchronized byte[] getHeaderPart() {
        // ensure bytes completed
        if (header != null) return header;
        byte[] data = toBytes();

        byte[] b = new byte[0];
        if (data.length < HEADER_LEN + SUB_HEADER_LEN) {
        } else {
            b = new byte[SUB_HEADER_LEN];

            System.arraycopy(data, HEADER_LEN, b, 0, b.length);
        }

        if (b.length == SUB_HEADER_LEN) header = b;

        return b;
    }

    public synchronized byte[] getFrame() {
        // ensure bytes completed
        if (frame != null) return frame;
        byte[] data = toBytes();

        byte[] b = new byte[0];
        if (data.length < HEADER_LEN) {
        } else {
            b = new byte[Math.min(data.length - HEADER_LEN, getLength())];

            System.arraycopy(data, HEADER_LEN, b, 0, b.length);
        }

        if (b.length >= getLength()) frame = b;

        return b;
    }

    /**
     * Bytes after both headers, cut at getDataLength() and cached once complete. Example:
     * dataLength 6 with 16 bytes available returns 3 uncached bytes.
     */
    public synchronized byte[] getPayload() {
        if (payload != null) return payload;
        byte[] data = toBytes();

        byte[] b = new byte[0];
        if (data.length < HEADER_LEN + SUB_HEADER_LEN) {
        } else {
            b = new byte[Math.min(data.length - HEADER_LEN - SUB_HEADER_LEN, getDataLength())];
            System.arraycopy(data, HEADER_LEN + SUB_HEADER_LEN, b, 0, b.length);
        }

        if (b.length >= getDataLength()) payload = b;

        return b;
    }

    @Override
    public boolean matches(BlePacket req) {
        if (req instanceof FunDoPkt) {
            if (this.isNotAck() && ((FunDoPkt) req).seq == this.seq) {
                return matchesRequest((FunDoPkt) req);
            }
        }
        return false;
    }

    /**
     * Null or empty accepted params mean the request param must equal this one.
     */
    protected boolean matchesRequest(FunDoPkt req) {
        if (req.getCmd() != this.getCmd()) return false;
        int[] params = getAcceptedParams();
        if (params == null || params.length == 0) return req.getParam() == this.getParam();
        for (int p : params) {
            if (req.getParam() == p) return true;
        }
        return false;
    }

    public static PktBuilder builder() {
        return new PktBuilder();
    }

    /**
     * Construction failures such as short input or a wrong sync byte return false, as do a nonzero
     * type, a set top flag bit, disagreeing length fields or an unlisted command. It builds the
     * base class, so subclass rules do not apply.
     */
    public static boolean isValid(byte[] data) {
        try {
            FunDoPkt pkt = new FunDoPkt(data);

            if (pkt.type != 0) return false;

            int flagsValue = data[1];
            // 最高位须为0
            if ((flagsValue & 0x80) != 0) return false;

            if (pkt.getLength() != pkt.getDataLength() + SUB_HEADER_LEN) return false;

            return PktFactory.TYPES.get(pkt.cmd) != null;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Null means no default timeout; subclasses may return one per param.
     */
    protected Long defaultTimeout(int subTag) {
        return null;
    }

    protected int[] getAcceptedParams() {
        return null;
    }

    /**
     * Reassembles packets from chunks of any size, keeping state across feed calls. chunks queues
     * unconsumed input and bufLen is its total size. buf and index hold the leading chunks merged
     * so far for header parsing, and pending is the packet parsed from a header while its body is
     * awaited.
     */
    public static class PktAssembler {
        private static final String TAG = PktAssembler.class.getSimpleName();

        private final List<byte[]> chunks = new ArrayList<byte[]>();
        private int bufLen;
        int index;

        private byte[] buf;
        private FunDoPkt pending;

        /**
         * try to process coming bluetooth data
         *
         * @param data 新收到的数据，可为 null
         * @return null -> 当前的数据无法解析（比如数据不完整），否则为解析结果
         */
        public synchronized ParseResult feed(byte[] data) {
            if (data != null) {
                chunks.add(data);
                bufLen += data.length;
            }
            // no data yet
            if (chunks.isEmpty()) return null;

            // parse the header first
            if (pending == null) {
                // While waiting for header bytes, buf and index keep their progress between calls.
                if (buf == null) {
                    index = 0;
                    buf = chunks.get(index++);
                }

                // The whole first chunk is dropped, not one byte, and returned as raw.
                if (buf[0] != SYNC_BYTE) {
                    Log.i(TAG, "try: invalid protocol");
                    return discardHead();
                }

                // If the queue runs out before 13 bytes are merged, null is returned and merging
                // resumes on the next feed.
                while (buf.length < HEADER_LEN + SUB_HEADER_LEN) {
                    if (chunks.size() <= index) return null;
                    byte[] data2 = chunks.get(index++);
                    byte[] b = new byte[buf.length + data2.length];
                    System.arraycopy(buf, 0, b, 0, buf.length);
                    System.arraycopy(data2, 0, b, buf.length, data2.length);
                    buf = b;
                }

                try {
                    pending = PktFactory.parse(buf);
                } catch (Exception e) {
                    Log.i(TAG, "try: invalid data", e);
                    return discardHead();
                }
            }
            FunDoPkt pkt = pending;

            // both length fields agree
            if (pkt.getLength() == pkt.getDataLength() + SUB_HEADER_LEN) {
                // not enough data yet. wait data
                int frameLen = pkt.getDataLength() + HEADER_LEN + SUB_HEADER_LEN;

                // Waits until the whole frame of dataLength + 13 bytes is queued.
                if (bufLen < frameLen) return null;

                // Example: dataLength 3 gives frameLen 16; with chunks of 10 and 10 queued, the
                // second is split into 6 and 4, the first 16 bytes form the packet and 4 bytes
                // stay queued.
                List<byte[]> chunks = peekChunks(frameLen);
                int c = computeChecksum(chunks, frameLen);

                // A zero checksum field skips verification; a mismatch drops only the first queued
                // chunk.
                if (c != pkt.getChecksum() && pkt.getChecksum() != 0) {
                    Log.i(TAG, "try: the c is error: getC=" + pkt.getChecksum() + ", c=" + c);

                    return discardHead();
                }

                // The packet gets its own copy before clearing the view removes those chunks from
                // the queue.
                pkt.setChunks(new ArrayList<byte[]>(chunks));
                clearChunks(chunks);

                ParseResult r = new ParseResult(pkt, null, null);

                buf = null;
                index = 0;
                pending = null;

                return r;
            }


            // length fields disagree
            ParseResult p = null;

            // With disagreeing length fields, the size comes from dataLength when that many bytes
            // are queued, else from length + 8. The size must be matched exactly and the checksum
            // must pass, and the result goes in partial. Example: dataLength 3 and length 12 try
            // 16 bytes once 16 are queued; with fewer, 20 are needed and null is returned.
            if (bufLen >= pkt.getDataLength() + HEADER_LEN + SUB_HEADER_LEN) {
                int frameLen = pkt.getDataLength() + HEADER_LEN + SUB_HEADER_LEN;
                List<byte[]> chunks = peekChunks(frameLen);

                if (isComplete(pkt, chunks, frameLen)) {
                    Log.w(TAG, "try: invalid len1 or len2: get h1 + h2 + len_of_v");
                    p = finish(pkt, chunks);
                }
            } else {
                if (bufLen < pkt.getLength() + HEADER_LEN) {
                    Log.i(TAG, "try: invalid len1 or len2: wait more");
                    return null;
                }
                int frameLen = pkt.getLength() + HEADER_LEN;
                List<byte[]> chunks = peekChunks(frameLen);

                if (isComplete(pkt, chunks, frameLen)) {
                    Log.w(TAG, "try: invalid len1 or len2: get h1 + len_of_h2AndV");
                    p = finish(pkt, chunks);
                }
            }

            if (p == null) Log.i(TAG, "try: invalid len1 or len2");

            return p == null ? discardHead() : p;
        }

        /**
         * Drops the first queued chunk and all header state, returning the dropped bytes in raw.
         */
        private ParseResult discardHead() {
            byte[] discard = chunks.remove(0);

            bufLen -= discard.length;
            buf = null;
            index = 0;
            pending = null;

            return new ParseResult(null, null, discard);
        }

        private boolean isComplete(FunDoPkt pkt, List<byte[]> chunks, int frameLen) {
            int len = 0;
            for (byte[] chunk : chunks) len += chunk.length;
            if (len != frameLen) return false;
            int c = computeChecksum(chunks, frameLen);
            return c == pkt.getChecksum() || pkt.getChecksum() == 0;
        }

        private ParseResult finish(FunDoPkt pkt, List<byte[]> chunks) {
            pkt.setChunks(new ArrayList<byte[]>(chunks));
            clearChunks(chunks);
            pending = null;
            buf = null;
            index = 0;

            return new ParseResult(null, pkt, null);
        }

        /**
         * Returns a live subList view of the queue covering frameLen bytes, or every chunk if
         * fewer are queued. A last chunk that runs past frameLen is split first, so the start of
         * the next packet stays queued. Clearing the view removes those chunks from the queue.
         */
        private List<byte[]> peekChunks(int frameLen) {
            int len = 0;
            int end = 0;
            while (end < chunks.size()) {
                len += chunks.get(end).length;
                ++end;
                if (len >= frameLen)
                    break;
            }
            if (len > frameLen) {
                byte[] last = chunks.get(end - 1);
                int keep = last.length - (len - frameLen);
                chunks.set(end - 1, Arrays.copyOf(last, keep));
                chunks.add(end, Arrays.copyOfRange(last, keep, last.length));
            }
            return chunks.subList(0, end);
        }

        private void clearChunks(List<byte[]> chunks) {
            chunks.clear();
            bufLen = 0;
            for (byte[] chunk : this.chunks) bufLen += chunk.length;
        }

        /**
         * CRC over frameLen - 8 bytes after the outer header, fed chunk by chunk; the first chunk
         * must hold at least the 8-byte outer header.
         */
        private int computeChecksum(List<byte[]> chunks, int frameLen) {
            int headerLen = frameLen - HEADER_LEN;

            byte[] data = chunks.get(0);
            int len = Math.min(headerLen, data.length - HEADER_LEN);
            Crc16 c = new Crc16(data, HEADER_LEN, len);
            int n = headerLen - len;
            for (int i = 1; i < chunks.size() && n >= 0; i++) {
                data = chunks.get(i);
                len = Math.min(n, data.length);
                c.update(data, 0, len);
                n -= len;
            }
            return c.getValue();
        }

        /**
         * get latest pending command message
         *
         * @return can be null, the packet parsed from the header
         */
        public synchronized FunDoPkt getPkt() {
            return pending;
        }

        public synchronized void reset() {
            buf = null;
            index = 0;
            pending = null;
            chunks.clear();
            bufLen = 0;
        }

        /**
         * Each result fills one field: assembled for a verified packet with agreeing lengths,
         * partial for one recovered despite disagreeing lengths, raw for a discarded chunk.
         */
        public class ParseResult {
            public final FunDoPkt assembled;
            public final FunDoPkt partial;
            public final byte[] raw;

            private ParseResult(FunDoPkt assembled, FunDoPkt incomplete, byte[] raw) {
                this.assembled = assembled;
                this.partial = incomplete;
                this.raw = raw;
            }
        }
    }

    /**
     * urgent defaults to true; seq, expectResponse and timeout stay null so the packet's defaults
     * apply. setCmd and setParam must precede build, since unboxing a null Integer throws
     * NullPointerException.
     */
    public static class PktBuilder {
        private boolean ack;
        private boolean urgent = true;
        private boolean encrypted;
        private Integer seqValue;
        private Integer cmdValue;
        private Integer paramValue;
        private byte[] data;
        private Boolean expectResponse;
        private Long timeout;

        public PktBuilder setAck(boolean a) {
            ack = a;
            return this;
        }

        private boolean getAck() {
            return ack;
        }

        public PktBuilder setUrgent(boolean a) {
            urgent = a;
            return this;
        }

        private boolean isAck() {
            return ack;
        }

        public PktBuilder setEncrypted(boolean e) {
            encrypted = e;
            return this;
        }

        private boolean getEncrypted() {
            return encrypted;
        }

        public PktBuilder setSeq(int seq) {
            seqValue = seq;
            return this;
        }

        private Integer getSeq() {
            return seqValue;
        }

        public PktBuilder setCmd(int cmd) {
            cmdValue = cmd;
            return this;
        }

        private Integer getCmd() {
            return cmdValue;
        }

        public PktBuilder setParam(int param) {
            paramValue = param;
            return this;
        }

        private Integer getParam() {
            return paramValue;
        }

        public PktBuilder setData(byte[] d) {
            data = d;
            return this;
        }

        private byte[] getData() {
            return data;
        }

        public PktBuilder setExpectResponse(boolean b) {
            expectResponse = b;
            return this;
        }

        public PktBuilder setTimeout(Long t) {
            timeout = t;
            return this;
        }

        public FunDoPkt build() {
            return PktFactory.create(cmdValue, paramValue, ack, encrypted, urgent, seqValue, data, expectResponse, timeout);
        }


        public byte[] buildBytes() {
            return build().toBytes();
        }
    }

    /**
     * Unlisted commands and any reflection failure fall back to the base FunDoPkt.
     */
    public static class PktFactory {
        private static final SparseArrayCompat<Class<? extends FunDoPkt>> TYPES = new SparseArrayCompat<Class<? extends FunDoPkt>>() {{
            put(0x01, FunDoCompatPacket.class);

            put(0x02, Pkt2.class);
            put(0x03, Pkt3.class);
            put(0x04, FunDoDialPacket.class);
            put(0x05, Pkt5.class);
            put(0x06, FunDoNotifyPacket.class);
            put(0x07, Pkt7.class);
            put(0x08, FunDoSettingPkt.class);
            put(0x09, Pkt9.class);
            put(0x0a, FunDoExtendedPkt.class);
            put(0x0c, Pkt12.class);
            put(0x0d, Pkt13.class);
            put(0x0e, Pkt14.class);
            put(0x0f, Pkt15.class);
            put(0x10, Pkt16.class);
            put(0x11, Pkt17.class);
            put(0x12, Pkt18.class);
            put(0x13, Pkt19.class);
            put(0x14, Pkt20.class);
            put(0x15, Pkt21.class);
            put(0x16, Pkt22.class);
            put(0x17, Pkt23.class);
            put(0x19, Pkt25.class);
            put(0xfd, Pkt253.class);
            put(0xfe, Pkt254.class);
            put(0xff, Pkt255.class);
        }};

        public static FunDoPkt parse(byte[] data) {
            return parseWithSeq(data, false);
        }

        /**
         * With renumberSeq set, the seq field is rewritten in the caller's array with the next
         * counter value before the parse.
         */
        public static FunDoPkt parseWithSeq(byte[] data, boolean renumberSeq) {
            int cmd = data[8] & 0xff;
            Class<? extends FunDoPkt> typeClass = TYPES.get(cmd);

            if (typeClass != null) {
                try {
                    if (renumberSeq) {
                        int seq = ByteReader.readUInt16(data, 6);
                        int newSeq = SEQ_COUNTER.getAndIncrement();
                        Log.v("FunDoPkt.Factory", "valueOf: seq change " + seq + " to " + newSeq);
                        ByteReader.writeUInt16(data, 6, newSeq);
                    }

                    // On any exception the base class parses the same data, and its constructor
                    // throws for short input or a wrong sync byte.
                    return typeClass.getConstructor(byte[].class).newInstance(data);
                } catch (Exception e) {
                    Log.w("Pkt", String.format("newInstance: 0x%02X", cmd), e);
                }
            }

            return new FunDoPkt(data);
        }

        public static FunDoPkt create(int cmd, int param, boolean ack, boolean encrypted, boolean urgent,
                                      Integer seq, byte[] data, Boolean expectResp, Long timeout) {
            Class<? extends FunDoPkt> typeClass = TYPES.get(cmd);
            if (typeClass != null) {
                try {
                    // getDeclaredConstructor reaches the protected constructor, which reflection
                    // may call from this same package.
                    return typeClass
                            .getDeclaredConstructor(int.class, int.class, boolean.class,
                                    boolean.class, boolean.class,
                                    Integer.class, byte[].class, Boolean.class, Long.class)
                            .newInstance(cmd, param, ack, encrypted, urgent, seq, data, expectResp, timeout);
                } catch (Exception e) {
                    Log.w("Pkt", String.format("newInstance: 0x%02X", cmd), e);
                }
            }

            return new FunDoPkt(cmd, param, ack, encrypted, urgent, seq, data, expectResp, timeout);
        }

        public static FunDoPkt parseRaw(byte[] data) {
            return createFromBytes(false, true, false, null, data, null, null);
        }

        public static FunDoPkt parseRaw(byte[] data, boolean expectResp) {
            return createFromBytes(false, true, false, null, data, expectResp, null);
        }

        public static FunDoPkt createFromParts(boolean ack, boolean urgent, int seq, byte[] data) {
            return createFromBytes(ack, urgent, false, seq, data, null, null);
        }

        /**
         * Takes a frame without the outer header and needs at least 3 bytes: command at byte 0,
         * param at byte 2, data from byte 5. The stored length bytes are recomputed, so a 7-byte
         * array yields a 2-byte payload.
         */
        public static FunDoPkt createFromBytes(boolean ack, boolean urgent, boolean encrypted, Integer seq, byte[] data,
                                               Boolean expectResp, Long timeout) {

            int cmd = data[0] & 0xff;
            int param = data[2] & 0xff;
            byte[] dataPayload = null;
            if (data.length > 5) {
                dataPayload = new byte[data.length - 5];
                System.arraycopy(data, 5, dataPayload, 0, dataPayload.length);
            }
            return create(cmd, param, ack, encrypted, urgent, seq, dataPayload, expectResp, timeout);
        }
    }
}

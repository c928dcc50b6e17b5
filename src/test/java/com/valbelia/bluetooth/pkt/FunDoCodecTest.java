/*
 * Checks the FunDo packet codec and FunDoRecordParser without a device. The packet tests build
 * frames with the builder or factory and parse them back, and feed split, joined or corrupted
 * chunks to PktAssembler, which keeps partial input between feed calls. The parser tests write
 * record payloads by hand into little-endian buffers, wrap them with record() and check the
 * entries, including records that complete only over several packets, since the parser keeps a
 * pending record between calls.
 */
package com.valbelia.bluetooth.pkt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvelio.fundo.FunDoRecordParser;
import com.obvelio.fundo.bean.DataBean;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FunDoCodecTest {
    private static final byte[] PAYLOAD = {1, 2, 3, 4, 5};

    @Test
    public void builtPacketParsesBackWithItsCommandParamFlagsAndPayload() {
        // Urgent true with encrypted false, so the parse must keep the two flags apart; isValid
        // accepts the same bytes.
        byte[] bytes = FunDoPkt.builder().setCmd(0x0A).setParam(0xA5).setData(PAYLOAD).setUrgent(true).setEncrypted(false).buildBytes();
        FunDoPkt pkt = FunDoPkt.PktFactory.parse(bytes);
        assertEquals(0x0A, pkt.getCmd());
        assertEquals(0xA5, pkt.getParam());
        assertTrue(pkt.isUrgent());
        assertFalse(pkt.isEncrypted());
        assertArrayEquals(PAYLOAD, pkt.getPayload());
        assertTrue(FunDoPkt.isValid(bytes));

        // The reverse flag pair, with no data, comes back reversed.
        FunDoPkt encrypted = FunDoPkt.PktFactory.parse(FunDoPkt.builder().setCmd(0x0A).setParam(1).setUrgent(false).setEncrypted(true).buildBytes());
        assertTrue(encrypted.isEncrypted());
        assertFalse(encrypted.isUrgent());
    }

    @Test
    public void packetFromPartsKeepsUrgentApartFromEncrypted() {
        // The true flag comes back as urgent and the false one as encrypted; of the six raw body
        // bytes the third returns as the param 0xA2 and only the last as payload.
        FunDoPkt pkt = FunDoPkt.PktFactory.createFromParts(false, true, 7, new byte[]{0x0A, 0, (byte) 0xA2, 0, 1, 9});
        FunDoPkt parsed = FunDoPkt.PktFactory.parse(pkt.toBytes());
        assertTrue(parsed.isUrgent());
        assertFalse(parsed.isEncrypted());
        assertEquals(7, parsed.getSeq());
        assertEquals(0xA2, parsed.getParam());
        assertArrayEquals(new byte[]{9}, parsed.getPayload());
    }

    @Test
    public void assemblerJoinsASplitFrameAndRefusesABadChecksum() {
        byte[] bytes = FunDoPkt.builder().setCmd(0x0A).setParam(0xA3).setData(PAYLOAD).buildBytes();
        FunDoPkt.PktAssembler assembler = new FunDoPkt.PktAssembler();
        // Ten bytes are not a whole frame, so feed returns null and buffers them until the rest
        // arrives.
        assertNull(assembler.feed(Arrays.copyOfRange(bytes, 0, 10)));
        FunDoPkt.PktAssembler.ParseResult r = assembler.feed(Arrays.copyOfRange(bytes, 10, bytes.length));
        assertNotNull(r.assembled);
        assertEquals(0xA3, r.assembled.getParam());
        assertArrayEquals(PAYLOAD, r.assembled.getPayload());

        // XOR with 0x55 flips bits of the last byte; the frame is then not assembled and its bytes
        // come back unchanged in raw.
        bytes[bytes.length - 1] ^= 0x55;
        r = assembler.feed(bytes);
        assertNull(r.assembled);
        assertArrayEquals(bytes, r.raw);
    }

    @Test
    public void assemblerKeepsTheStartOfTheNextPacketThatSharesAChunk() {
        byte[] a = FunDoPkt.builder().setCmd(0x0A).setParam(0xA3).setData(PAYLOAD).buildBytes();
        byte[] b = FunDoPkt.builder().setCmd(0x0A).setParam(0xA4).setData(PAYLOAD).buildBytes();
        // copyOfRange past the end pads with zeros, and those last ten slots are then filled with
        // the start of b, so joined is the tail of a followed by the head of b.
        byte[] joined = Arrays.copyOfRange(a, 10, a.length + 10);
        System.arraycopy(b, 0, joined, a.length - 10, 10);
        FunDoPkt.PktAssembler assembler = new FunDoPkt.PktAssembler();
        assertNull(assembler.feed(Arrays.copyOfRange(a, 0, 10)));
        assertEquals(0xA3, assembler.feed(joined).assembled.getParam());
        // A null chunk yields null and leaves the buffered head of b for the next feed.
        assertNull(assembler.feed(null));
        FunDoPkt.PktAssembler.ParseResult r = assembler.feed(Arrays.copyOfRange(b, 10, b.length));
        assertEquals(0xA4, r.assembled.getParam());
        assertArrayEquals(PAYLOAD, r.assembled.getPayload());
    }

    private static FunDoPkt record(int param, ByteBuffer p) {
        // Only bytes up to the buffer's position become the payload, so unwritten space at the end
        // is dropped while zero gaps skipped by position() are kept.
        return FunDoPkt.PktFactory.create(0x0A, param, false, false, false, 5, Arrays.copyOf(p.array(), p.position()), null, null);
    }

    private static ByteBuffer buffer() {
        // Little-endian, so putInt(3200) writes 0x80 0x0C 0x00 0x00.
        return ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void recordParserGoesOnWithAPendingRecordInItsNextPackets() {
        FunDoRecordParser parser = new FunDoRecordParser(1, new DataBean());
        ByteBuffer p = buffer().put((byte) 4).put(new byte[]{26, 12, 18, 7, 30, 0}).putInt(3200);
        p.position(38);
        p.putInt(2).position(49);
        p.put(new byte[]{26, 12, 18, 7, 31, 0}).putShort((short) 25).putInt(31_230_000).putInt(121_470_000);
        // The first 0xA5 packet leaves its record open and returns null; the continuation with one
        // more timed point completes it, giving one entry of type 4 with two locations.
        assertNull(parser.parsePacket(record(0xA5, p)));
        List<DataBean.Entry> entries = parser.parsePacket(record(0xA5,
                buffer().put(new byte[]{26, 12, 18, 7, 32, 0}).putShort((short) 30).putInt(31_240_000).putInt(121_480_000)));
        assertEquals(1, entries.size());
        assertEquals(4, entries.get(0).getType());
        assertEquals(2, entries.get(0).locations.size());
        // 31_240_000 read as millionths gives latitude 31.24.
        assertEquals(31.24, entries.get(0).locations.get(1).getLatitude(), 1e-6);

        p = buffer().put((byte) 4).put(new byte[]{26, 12, 18, 7, 30, 0}).putInt(3200);
        p.position(17);
        p.putShort((short) 2).position(29);
        p.put((byte) 2).position(34);
        p.put((byte) 0).putShort((short) 5).put((byte) 1).putShort((short) 6).putInt(100);
        // Two 0xB6 packets return null and an empty third closes the record; the shorts 5 and 6
        // become one detail's valueA and valueB, and the 200 from the second packet is the second
        // long entry.
        assertNull(parser.parsePacket(record(0xB6, p)));
        assertNull(parser.parsePacket(record(0xB6, buffer().putInt(200))));
        DataBean.Entry e = parser.parsePacket(record(0xB6, buffer())).get(0);
        assertEquals(1, e.details.size());
        assertEquals(Long.valueOf(5), e.details.get(0).valueA);
        assertEquals(Long.valueOf(6), e.details.get(0).valueB);
        assertEquals(2, e.longEntries.size());
        assertEquals(Long.valueOf(200), e.longEntries.get(1).value);
    }

    @Test
    public void recordParserReadsIntervalAndPositionRecordsAfterTheirTimes() {
        FunDoRecordParser parser = new FunDoRecordParser(1, new DataBean());
        // Ten time bytes come first; the asserted end minute 30 and second 15 match the 30 and 15
        // among the last four, and the float 2.5 comes back as distance 2500.0.
        ByteBuffer p = buffer().put(new byte[]{26, 12, 18, 7, 30, 0, 8, 30, 15, 4}).putInt(1800).putFloat(2.5f);
        DataBean.Entry e = parser.parsePacket(record(0xB7, p)).get(0);
        assertEquals(4, e.getType());
        assertEquals(Long.valueOf(1800), e.duration);
        assertEquals(2500.0, e.distance, 0.001);
        Calendar end = Calendar.getInstance();
        end.setTime(e.endTime);
        assertEquals(30, end.get(Calendar.MINUTE));
        assertEquals(15, end.get(Calendar.SECOND));

        p = buffer().put(new byte[]{(byte) 0xAA, 2}).putShort((short) 64).put((byte) 4).put(new byte[]{26, 12, 18, 7, 30, 0});
        // 68 is the four header bytes plus the 64 given in the short, so the sub-record starts
        // right after that span.
        p.position(68);
        // Its length 20 covers the five ints that follow at 4 bytes each; their coordinates and
        // the 60 come back as the one position and its duration.
        p.put((byte) 0xB1).putShort((short) 20).putInt(1_800_000_000)
                .putInt(1_800_000_060).putInt(31_230_000).putInt(121_470_000).putInt(60);
        e = parser.parsePacket(record(0xBA, p)).get(0);
        assertEquals(1, e.positions.size());
        assertEquals(31.23, e.positions.get(0).value.getLatitude(), 1e-6);
        assertEquals(121.47, e.positions.get(0).value.getLongitude(), 1e-6);
        assertEquals(Long.valueOf(60), e.positions.get(0).duration);
    }

    @Test
    public void recordParserTurnsAnActivityRecordIntoAnEntry() {
        ByteBuffer p = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        p.put(new byte[]{26, 12, 18, 7, 30, 0}).put((byte) 4).putInt(3200).putFloat(180.5f).putInt(1800).putFloat(2.5f)
                .putShort((short) 0).putShort((short) 0).put(new byte[]{0, 0, 0})
                .putShort((short) 1).put((byte) 96).putShort((short) 40).putFloat(3.5f)
                .putShort((short) 0)
                .putShort((short) 1).putInt(31_230_000).putInt(121_470_000).putShort((short) 25);
        // Built and parsed as a real 0x07 frame rather than through record(), so the parser sees
        // the packet the codec produced.
        byte[] bytes = FunDoPkt.builder().setCmd(0x07).setParam(0x71).setData(Arrays.copyOf(p.array(), p.position())).buildBytes();

        List<DataBean.Entry> entries = new FunDoRecordParser(1, new DataBean()).parsePacket(FunDoPkt.PktFactory.parse(bytes));
        assertEquals(1, entries.size());
        DataBean.Entry e = entries.get(0);
        assertEquals(4, e.getType());
        Calendar start = Calendar.getInstance();
        start.setTime(e.startTime);
        // The time bytes 26 and 7 read back as year 2026 and hour 7.
        assertEquals(2026, start.get(Calendar.YEAR));
        assertEquals(7, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(Long.valueOf(3200), e.steps);
        assertEquals(180.5, e.calories, 0.001);
        assertEquals(Long.valueOf(1800), e.duration);
        assertEquals(2500.0, e.distance, 0.001);
        assertEquals(Integer.valueOf(96), e.hrSamples.get(0).value);
        assertEquals(Long.valueOf(40), e.sampleSteps.get(0).value);
        assertEquals(1, e.locations.size());
        assertEquals(31.23, e.locations.get(0).getLatitude(), 1e-6);
        assertEquals(121.47, e.locations.get(0).getLongitude(), 1e-6);
        assertEquals(2.5, e.speeds.get(0).value, 0.001);
    }
}

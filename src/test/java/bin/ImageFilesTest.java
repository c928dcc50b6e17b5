/*
 * Robolectric tests that build binary files byte by byte and check how the stream classes in
 * package bin decode them. Headers are packed into little-endian buffers from le, written to
 * temporary files by write, and read back through the header, secure, flash and merged-file
 * streams. MpHeaderEntry.parse is checked on raw byte arrays. The put order in each buffer
 * therefore records the layout each reader expects.
 */
package bin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Writes the parts back to back into a new file in the rule's temporary folder, which JUnit
     * deletes after each test.
     */
    private File write(byte[]... parts) throws IOException {
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            for (byte[] p : parts) {
                out.write(p);
            }
        }
        return f;
    }

    @Test
    public void headerStreamsDecodeTheImageHeaderOfAFile() throws IOException {
        // Plain layout, 12 bytes: icType byte, wf byte, shorts of, qf and xf, then int rf; 16 body
        // bytes follow.
        byte[] bin = le(12).put((byte) 5).put((byte) 1).putShort((short) 0x2790).putShort((short) 0x0102)
                .putShort((short) 0x1234).putInt(0x1000).array();
        BinHeaderInputStream b = new BinHeaderInputStream(new FileInputStream(write(bin, new byte[16])));
        assertArrayEquals(new int[]{5, 1, 0x2790, 0x0102, 0x1234, 0x1000}, new int[]{b.icType, b.wf, b.of, b.qf, b.xf, b.rf});

        // Secure layout: icType byte, secureVersion byte, an unchecked short written as 0, shorts
        // of and xf, then int rf.
        byte[] secure = le(12).put((byte) 4).put((byte) 7).putShort((short) 0).putShort((short) 0x2793)
                .putShort((short) 0x0ABC).putInt(0x800).array();
        SecureBinInputStream s = new SecureBinInputStream(new FileInputStream(write(secure)));
        assertArrayEquals(new int[]{4, 7, 0x2793, 0x0ABC, 0x800}, new int[]{s.icType, s.secureVersion, s.of, s.xf, s.rf});

        // Flash layout: shorts vf, of, qf, xf and rf, then byte wf and a zero byte. vf 0x8000 must
        // come back as 32768 rather than a negative value, so that short is read unsigned. icType
        // is expected as 3, equal to qf.
        byte[] flash = le(12).putShort((short) 0x8000).putShort((short) 0x2795).putShort((short) 3)
                .putShort((short) 0x0F0F).putShort((short) 0x0100).put((byte) 2).put((byte) 0).array();
        FlashBinInputStream f = new FlashBinInputStream(new FileInputStream(write(flash, new byte[1024])));
        assertArrayEquals(new int[]{3, 0x8000, 0x2795, 3, 0x0F0F, 0x0100, 2},
                new int[]{f.icType, f.vf, f.of, f.qf, f.xf, f.rf, f.wf});
        // remainSizeInBytes counts only the 1024 bytes after the header and drops with each read:
        // 1024 - 100 = 924.
        assertEquals(1024, f.remainSizeInBytes());
        assertEquals(100, f.read(new byte[100]));
        assertEquals(924, f.remainSizeInBytes());
    }

    @Test
    public void laterOtaVersionsKeepASetImageIdAndSkipVersionAndSize() throws IOException {
        byte[] first = le(12).put((byte) 5).put((byte) 1).putShort((short) 0x2790).putShort((short) 9)
                .putShort((short) 0x11).putInt(0x1000).array();
        byte[] second = le(12).put((byte) 6).put((byte) 2).putShort((short) 0x3333).putShort((short) 10)
                .putShort((short) 0x22).putInt(0x2000).array();
        BinHeaderInputStream b = new BinHeaderInputStream(new ByteArrayInputStream(ByteBuffer.allocate(24).put(first).put(second).array()));
        // With otaVersion 1 and pf set, J reads the next 12-byte header into the same object.
        b.otaVersion = 1;
        b.pf = true;
        b.J();
        // Only icType, wf and xf come from the second header; of, qf and rf keep 0x2790, 9 and
        // 0x1000 from the first.
        assertArrayEquals(new int[]{6, 2, 0x2790, 9, 0x22, 0x1000}, new int[]{b.icType, b.wf, b.of, b.qf, b.xf, b.rf});

        byte[] secure = le(12).put((byte) 4).put((byte) 7).putShort((short) 0).putShort((short) 0x2793)
                .putShort((short) 0x0ABC).putInt(0x800).array();
        SecureBinInputStream s = new SecureBinInputStream(new ByteArrayInputStream(ByteBuffer.allocate(24).put(secure).put(secure).array()));
        s.otaVersion = 1;
        s.pf = true;
        // An of set beforehand survives J, although the header read holds 0x2793.
        s.of = 0x1111;
        s.J();
        assertArrayEquals(new int[]{4, 0x1111, 0x0ABC}, new int[]{s.icType, s.of, s.xf});
    }

    /**
     * 44-byte merged header: short signature, int size, 32 zero bytes, short extension, int bitmap
     * (2+4+32+2+4 = 44).
     */
    private static byte[] mergedHeader(int signature, int extension, int indicator) {
        ByteBuffer h = le(44).putShort((short) signature).putInt(0x1234);
        h.put(new byte[32]);
        return h.putShort((short) extension).putInt(indicator).array();
    }

    private static byte[] subHeader(int address, int size) {
        return le(12).putInt(address).putInt(size).putInt(0).array();
    }

    @Test
    public void mergedFileListsOneSubFilePerSetBit() throws IOException {
        // Bitmap 0x80000005 sets bits 0, 2 and 31, so three 12-byte sub-headers follow.
        File f = write(mergedHeader(0x4D47, 0x0305, 0x80000005), subHeader(0x800000, 0x100), subHeader(0x900000, 0x40),
                subHeader(0, 0x20));
        MergedFileInputStream m = MergedFileInputStream.open(f.getPath());
        assertEquals(3, m.getIcType());
        // Extension 0x0305 splits into icType 3 from its high byte and extensionType 5 from its
        // low byte.
        assertEquals(5, m.extensionType);
        assertEquals(0x1234, m.sizeOfMergedFile);
        // the top bit counts too: the bitmap is read unsigned
        assertEquals(0x80000005L, m.subFileIndicator);
        assertEquals(3, m.getSubFiles().size());
        // Data starts after the 44-byte header and 3 x 12 = 36 bytes of sub-headers, at offset 80.
        assertEquals(44 + 36, m.getSubFile(0).offset);
        assertEquals(0x100, m.getSubFile(0).size);
        assertNull(m.getSubFile(1));
        assertEquals(44 + 36 + 0x100, m.getSubFile(2).offset);
        assertEquals(0x40, m.getSubFile(2).size);
        // Each offset adds the earlier sizes: 80 + 0x100 + 0x40 for sub-file 31; bit 1 is clear,
        // so sub-file 1 is null.
        assertEquals(44 + 36 + 0x140, m.getSubFile(31).offset);
    }

    @Test
    public void badOrShortMergedFilesGiveNull() throws IOException {
        // A signature one off from 0x4D47, a file shorter than 44 bytes, and a path with no file
        // each make open return null.
        assertNull(MergedFileInputStream.open(write(mergedHeader(0x4D48, 0x0301, 1), subHeader(0, 1)).getPath()));
        assertNull(MergedFileInputStream.open(write(new byte[43]).getPath()));
        assertNull(MergedFileInputStream.open(new File(tmp.getRoot(), "missing.bin").getPath()));
    }

    @Test
    public void mpHeaderEntriesUpToTheEndMarker() {
        // Each entry is a little-endian short id, one length byte and that many data bytes. The
        // zero-length id 2 entry is not listed, and parsing ends at the 0x0000 id, so the bytes
        // after it are never read.
        byte[] data = {0x01, 0x00, 0x02, (byte) 0xAA, (byte) 0xBB, 0x02, 0x00, 0x00, 0x03, 0x00, 0x01, (byte) 0xCC,
                0x00, 0x00, 0x04, 0x00, 0x01, 0x7F};
        List<MpHeaderEntry> entries = MpHeaderEntry.parse(data);
        assertEquals(2, entries.size());
        assertEquals(1, entries.get(0).getDefinedId());
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xBB}, entries.get(0).getData());
        assertEquals(3, entries.get(1).getDefinedId());
        assertArrayEquals(new byte[]{(byte) 0xCC}, entries.get(1).getData());
        assertEquals(0, MpHeaderEntry.parse(new byte[]{(byte) 0xFF, 0x00, 0x01, 0x01}).size());
        // a length byte of 0x80 or more is read unsigned
        byte[] longEntry = new byte[3 + 0x90];
        longEntry[0] = 0x05;
        longEntry[2] = (byte) 0x90;
        assertEquals(0x90, MpHeaderEntry.parse(longEntry).get(0).getData().length);
    }

    @Test
    public void mpHeaderOverrunGivesNull() {
        // The second entry claims 5 data bytes when only 1 remains, so the whole parse returns
        // null rather than the first entry.
        assertNull(MpHeaderEntry.parse(new byte[]{0x01, 0x00, 0x01, 0x11, 0x02, 0x00, 0x05, 0x01}));
    }
}

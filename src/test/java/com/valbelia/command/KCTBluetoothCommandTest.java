/*
 * Drives the KCTBluetoothCommand singleton with hand-built device data and checks what its
 * listener hears. Binary frames are packed by frame through the FunDo packet builder and fed to
 * d2a_command_Parse; text replies go as UTF-8 bytes to d2a_MTK_command. Every callback lands in
 * heard as a pair of key and copied data. parse clears heard first and demands exactly one
 * callback, while parseMtk returns null when none came. One test stores a user profile through
 * BLEBluetoothManager, which changes later step results, so that test checks the default values
 * first.
 */
package com.valbelia.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KCTBluetoothCommandTest {
    /**
     * Robolectric application context, handed both to the parser and to the profile store.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each entry is {key, data copy}; the tests read index 0 as the key and index 1 as the data
     * array.
     */
    private final List<Object[]> heard = new ArrayList<>();
    // The parser reuses its lists after the call, so they are copied as the app's callbacks do.
    private final IReceiveListener listener = (key, result, data) -> {
        Object[] copy = data.clone();
        for (int i = 0; i < copy.length; i++) {
            if (copy[i] instanceof List) {
                copy[i] = new ArrayList<>((List<?>) copy[i]);
            }
        }
        heard.add(new Object[]{key, copy});
    };

    /**
     * Packs the values into a FunDo frame, with cmd as the command and key as the param; each int
     * keeps only its low 8 bits, so 0xE8 (232) is sent as byte -24.
     */
    private static byte[] frame(int cmd, int key, int... value) {
        byte[] v = new byte[value.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = (byte) value[i];
        }
        return FunDoPkt.builder().setCmd(cmd).setParam(key).setData(v).setUrgent(false).buildBytes();
    }

    private Object[] parse(byte[] frame) {
        heard.clear();
        KCTBluetoothCommand.getInstance().d2a_command_Parse(context, frame, listener);
        // Exactly one callback per frame, so a frame that yields none or several fails here rather
        // than at a later cast.
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    private Object[] parseMtk(String text) {
        heard.clear();
        KCTBluetoothCommand.getInstance().d2a_MTK_command(text.getBytes(StandardCharsets.UTF_8), listener);
        // null means no callback was made, which the malformed-header case relies on.
        return heard.isEmpty() ? null : heard.get(0);
    }

    @Test
    public void settingsBlobGivesTheThirteenSettings() {
        int[] v = new int[86];
        v[0] = 7;
        v[1] = 30;
        // Mask 0b0011111 sets bits 0 to 4, and the parser writes bit 0 first, which gives
        // "1111100".
        v[2] = 0b0011111;
        v[4] = 1;
        // Offset 35 of the 86-byte blob is read back as height 178.
        v[35] = 178;
        Object[] r = parse(frame(2, 0x2F, v));
        // 0x2F is 47, which is positive as a signed byte, so the key equals the param.
        assertEquals(47, r[0]);
        Object[] data = (Object[]) r[1];
        assertEquals(13, data.length);
        Map<?, ?> alarm = (Map<?, ?>) ((List<?>) data[0]).get(0);
        assertEquals(7, alarm.get("hour"));
        assertEquals("1111100", alarm.get("repeat"));
        assertEquals(true, alarm.get("enable"));
        assertEquals(178, ((Map<?, ?>) data[2]).get("height"));
    }

    @Test
    public void hourlyStepsUseTheStoredProfileElseTheDefaults() {
        // Four header bytes (year 26, month 12, day 17, then a zero), followed by 24 four-byte
        // records, one per hour.
        int[] v = new int[4 + 24 * 4];
        v[0] = 26;
        v[1] = 12;
        v[2] = 17;
        // Hour 8's record starts at 4 + 8*4 = 36; its bytes 2 and 3 are 0x03 and 0xE8, which read
        // unsigned and big-endian give 3*256 + 232 = 1000 steps.
        v[4 + 8 * 4 + 2] = 0x03;
        v[4 + 8 * 4 + 3] = 0xE8;
        List<?> hours = (List<?>) ((Object[]) parse(frame(0x0A, 0xA3, v))[1])[0];
        assertEquals(24, hours.size());
        Map<?, ?> eight = (Map<?, ?>) hours.get(8);
        assertEquals(1000, eight.get("step"));
        assertEquals(2026, eight.get("year"));
        // With no stored profile, calorie and distance are computed with weight 60 and height 170.
        assertEquals(Utils.calcCalorie(1000, 60), eight.get("calorie"));
        assertEquals(Utils.calcDistance(1000, 170), eight.get("distance"));

        HashMap<String, Object> profile = new HashMap<>();
        profile.put("height", 180);
        profile.put("weight", 80);
        // Stores height 180 and weight 80, and the next parse of the same frame must use them.
        BLEBluetoothManager.BLE_COMMAND_a2d_setInformation_pack(context, profile);
        eight = (Map<?, ?>) ((List<?>) ((Object[]) parse(frame(0x0A, 0xA3, v))[1])[0]).get(8);
        assertEquals(Utils.calcCalorie(1000, 80), eight.get("calorie"));
        assertEquals(Utils.calcDistance(1000, 180), eight.get("distance"));

        // Six value bytes are too few for the hourly records, and the parser then reports an empty
        // string in place of the list.
        assertEquals("", ((Object[]) parse(frame(0x0A, 0xA3, 26, 12, 17, 0, 0, 0))[1])[0]);
    }

    @Test
    public void sleepWindowsCrossingMidnightEndOnTheNextDay() {
        // Date 26-12-17, then three entries of three bytes whose last two are hour and minute:
        // 23:10, 01:40 and 06:50.
        Object[] data = (Object[]) parse(frame(0x0A, 0xA2, 26, 12, 17, 1, 23, 10, 2, 1, 40, 3, 6, 50))[1];
        // 0xA2 is 162, which as a signed byte is 162 - 256 = -94, the form in which these keys
        // come back.
        assertEquals(-94, (int) (byte) 0xA2);
        assertEquals(2026, data[0]);
        assertEquals(3, ((List<?>) data[3]).size());
        List<?> windows = (List<?>) data[4];
        assertEquals(2, windows.size());
        Map<?, ?> first = (Map<?, ?>) windows.get(0);
        // Windows span consecutive entries: 23:10 to 01:40 the next day is 150 minutes, so the
        // 9000 difference shows that times are in seconds.
        assertEquals(150 * 60L, (long) first.get("endTime") - (long) first.get("beginTime"));
        Map<?, ?> second = (Map<?, ?>) windows.get(1);
        // The second window, 01:40 to 06:50, begins where the first one ends.
        assertEquals(first.get("endTime"), second.get("beginTime"));
    }

    @Test
    public void heartRateAndMusicKeysAndBadFrames() {
        // Two seven-byte records, each a date, an hour (8 or 12), two zeros and a heart rate (72
        // or 88).
        Object[] r = parse(frame(0x0A, 0xA4, 26, 12, 17, 8, 0, 0, 72, 26, 12, 17, 12, 0, 0, 88));
        // Param 0xA4 (164) comes back as the signed byte -92.
        assertEquals(-92, r[0]);
        List<?> list = (List<?>) ((Object[]) r[1])[0];
        assertEquals(88, ((Map<?, ?>) list.get(1)).get("heart"));

        // The frame with cmd 0x0D and param 0x04 reports the fixed key 0x010D0400 instead of a
        // signed param byte.
        assertEquals(0x010D0400, parse(frame(0x0D, 0x04))[0]);

        heard.clear();
        // A 3-byte array and, below, a real frame cut to 12 bytes; the final check shows that
        // neither reaches the listener.
        KCTBluetoothCommand.getInstance().d2a_command_Parse(context, new byte[]{1, 2, 3}, listener);
        byte[] shortL2 = frame(0x0A, 0xA4);
        KCTBluetoothCommand.getInstance().d2a_command_Parse(context, java.util.Arrays.copyOf(shortL2, 12), listener);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void mtkDeviceInfoAndBindReplies() {
        // The comma fields after GET,0 are read by position and kept as strings, for example
        // battery "85" and version "2.1".
        Object[] r = parseMtk("kct 0 0 64 GET,0,S2400-C3D4,2.1,0,0,0,0,0,0,0,0,85,C0:11:22:33:44:66,MT2502_V1.3");
        assertEquals(0, r[0]);
        Map<?, ?> info = (Map<?, ?>) ((Object[]) r[1])[0];
        assertEquals("85", info.get("battery"));
        assertEquals("2.1", info.get("version"));
        assertEquals("MT2502_V1.3", info.get("software_version"));

        r = parseMtk("kct 0 0 13 RET,SET,52,1");
        // In RET,SET replies, a trailing 1 becomes Boolean true and a trailing 0 becomes false.
        assertEquals(3211316, r[0]);
        assertEquals(true, ((Object[]) r[1])[0]);
        assertEquals(false, ((Object[]) parseMtk("kct 0 0 13 RET,SET,52,0")[1])[0]);

        // Too few space-separated header fields, so no callback is made.
        assertEquals(null, parseMtk("kct 0 GET,0"));
    }

    @Test
    public void mtkSingleSwSportRecordKeepsItsTimesAndSteps() {
        Object[] r = parseMtk("kct 0 0 80 GET,18,5,1|0|0|1797580800|1797582600|1800|3000|4200|310|5,8|1797580860|120|80|5|300|130|40");
        assertEquals(18, r[0]);
        Map<?, ?> sport = (Map<?, ?>) ((Object[]) r[1])[0];
        SimpleDateFormat format = new SimpleDateFormat("yyyy|M|d|H|m|s", Locale.ENGLISH);
        // Start and end are Unix seconds, formatted in the default time zone, so the expected text
        // is built with the same pattern rather than written out.
        assertEquals(format.format(new Date(1797580800000L)), sport.get("startTime"));
        assertEquals(format.format(new Date(1797582600000L)), sport.get("endTime"));
        // The incremental step 120 comes back as a Long, while the total steps "3000" stays a
        // String.
        assertEquals(120L, ((Map<?, ?>) ((List<?>) sport.get("incrementalData")).get(0)).get("step"));
        assertEquals("3000", sport.get("steps"));
    }

    @Test
    public void mtkSleepBlocksAndPsGetFields() {
        Object[] r = parseMtk("kct 0 0 50 GET,1,1|202612172300|420|35|2,1|202612180600|60|5");
        List<?> blocks = (List<?>) ((Object[]) r[1])[0];
        // Two comma groups are given, but only one block is returned.
        assertEquals(1, blocks.size());
        assertEquals(420L, ((Map<?, ?>) blocks.get(0)).get("duration"));
        assertEquals(35L, ((Map<?, ?>) blocks.get(0)).get("shock"));

        r = parseMtk("kct 0 0 16 PS,GET,3600,4,7");
        assertEquals(4194304, r[0]);
        // The types are mixed: 3600 is a Long and 4 and 7 are Integers, so a list of plain ints
        // would not be equal.
        assertEquals(java.util.Arrays.asList(3600L, 4, 7), java.util.Arrays.asList((Object[]) r[1]));
    }
}

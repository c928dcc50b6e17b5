/*
 * Decodes messages from a paired device into IReceiveListener callbacks. Binary frames enter
 * through d2a_command_Parse and are wrapped in CommandPacket. They are routed on the group byte
 * l2[0] and the key byte l2[2], either inline or through helper methods. Text lines enter through
 * d2a_MTK_command and are routed by their comma-separated command tokens to handlers inside the
 * nested MtkParser. Transfers that span several packets (GPS points, swim details, temperature and
 * sport sessions, paged text buffers) keep partial state in instance fields between calls, so the
 * packets of one transfer have to reach the same instance in order. Some replies also press
 * Android media keys or change the music stream volume before the listener is told.
 */
package com.valbelia.command;

import android.content.Context;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All decoding state lives in plain instance fields, and only the creation of the shared instance
 * is synchronized. Binary packets from two sources parsed at once on one instance would interleave
 * their partial transfers in the same fields. Results handed to the listener are often the same
 * list or map objects that are cleared or refilled later, so a listener that keeps data beyond the
 * call has to copy it.
 */
public class KCTBluetoothCommand {
    private static final String TAG = KCTBluetoothCommand.class.getSimpleName();

    private static KCTBluetoothCommand instance;

    /**
     * Creates the shared instance lazily on the first call, holding the class lock so that two
     * threads racing on first use both get one object. Every later call returns that same object.
     * The class declares no constructor, so other code can still create separate instances with
     * new.
     */
    public static KCTBluetoothCommand getInstance() {
        synchronized (KCTBluetoothCommand.class) {
            if (instance == null) {
                instance = new KCTBluetoothCommand();
            }
            return instance;
        }
    }

    /**
     * Scratch list shared by several reply branches. Each branch fills it, passes it to the
     * listener, then clears it. The listener therefore receives the same ArrayList object every
     * time, and that object is emptied as soon as the callback returns.
     */
    private ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
    /**
     * True from the moment an 0xA5 summary announces a positive number of GPS points until
     * gpsCount reaches gpsTotal. While it is set, 0xA5 packets whose length is a multiple of 16
     * are read as GPS points instead of sport records.
     */
    private boolean gpsPending = false;
    /**
     * Number of GPS points announced by the latest 0xA5 summary. It is reset to 0 when all points
     * have arrived or when the summary announces none.
     */
    private int gpsTotal = 0;
    /**
     * Number of GPS points collected so far for the current summary. When it equals gpsTotal, the
     * summary is delivered and this counter and gpsTotal go back to 0.
     */
    private int gpsCount = 0;
    /**
     * Set when a swim transfer (0xA0 group, key 0xB6) announced more postures or swim numbers than
     * one packet carried, so the next 0xB6 packet is read as a continuation instead of a new
     * header.
     */
    private boolean swimPending = false;
    /**
     * Swim postures read so far. They are compared with swimPostureTotal to decide whether the
     * swim record is complete.
     */
    private int swimPostureCount = 0;
    /**
     * Posture count announced in the swim header at byte 34.
     */
    private int swimPostureTotal = 0;
    /**
     * Swim numbers read so far. They are compared with swimNumberTotal.
     */
    private int swimNumberCount = 0;
    /**
     * Swim-number count announced in the swim header at bytes 22..23.
     */
    private int swimNumberTotal = 0;
    /**
     * Swim record being assembled. A new header clears it and refills it, so the map given to the
     * listener earlier changes when the next swim transfer starts.
     */
    private HashMap<String, Object> swimData = new HashMap<String, Object>();
    /**
     * Formatted GPS point strings for the pending sport summary. The list itself is put into
     * sportSummary under "gpsList" and then cleared after the callback, so the listener sees it
     * empty once the call returns unless it copies it.
     */
    private ArrayList<String> gpsStrings = new ArrayList<String>();
    /**
     * Parser for the temperature session in progress. It is replaced when a packet carries a
     * different session id and set to null once the last packet of a session has been handled.
     */
    private TemperatureParser temperatureParser;
    /**
     * Temperature records collected across the packets of one session. It stays null until the
     * first packet yields records, so a session with none is delivered as a null result.
     */
    private List<TemperatureRecord> temperatureRecords;
    /**
     * Sport records being collected for the current 0xBA session. It is shared with sportParser,
     * which is built around it.
     */
    private SportResult sportData;
    private SportParser sportParser;
    /**
     * Summary from the latest 0xA5 header packet that announced GPS points. It waits here until
     * all points arrive and is set back to null after delivery.
     */
    HashMap<String, Object> sportSummary = null;
    /**
     * Packets of the current 0xBA session that carried value bytes. Only its emptiness is used at
     * the end, to decide whether an extra empty reply goes out before the result list.
     */
    private List<CommandPacket> rawPackets = new LinkedList<>();

    /**
     * Same as the four-argument form with music control enabled, so media-key replies reach the
     * audio system.
     */
    public void d2a_command_Parse(Context context, byte[] data, IReceiveListener listener) {
        d2a_command_Parse(context, true, data, listener);
    }

    /**
     * Public entry for binary frames. When enableMusicControl is false, the media-key replies of
     * group 0x0d still reach the listener but press no key.
     */
    public void d2a_command_Parse(Context context, boolean enableMusicControl, byte[] data, IReceiveListener listener) {
        dispatchCommand(context, enableMusicControl, data, listener);
    }

    /**
     * Splits one raw frame into a CommandPacket and its l2 bytes, then branches on l2[0] and, in
     * most groups, on l2[2]. In every branch the first five bytes of l2 act as a header: l2[0] is
     * the group, l2[2] the key, and l2[3..4] a 16-bit payload length, with the payload starting at
     * index 5. Some helpers receive the raw frame instead of l2 and read it at their own fixed
     * offsets.
     */
    private void dispatchCommand(Context context, boolean enableMusicControl, byte[] data, IReceiveListener listener) {
        CommandPacket packet;
        byte[] l2;
        // Anything thrown while building the packet or extracting l2 ends the call after a debug
        // log, and the listener is not called.
        try {
            packet = new CommandPacket(data);
            l2 = packet.getL2Data();
        } catch (Throwable ignored) {
            Logger.debug(TAG, "d2a_command_Parse: wrong data: " + Utils.bytesToHex(data));
            return;
        }
        // Five bytes are the least that holds the header. Shorter l2 data is logged and dropped
        // without a callback.
        if (l2.length < 5) {
            Logger.debug(TAG, "d2a_command_Parse: wrong l2 data: " + Utils.bytesToHex(l2));
            return;
        }
        switch (l2[0]) {
            case (byte) 0xFE: {
                // The reply code packs 0x01 in the top byte, the group in bits 16..23 and the key
                // in bits 8..15. The masks are needed because a byte shifted left keeps its sign:
                // (byte)0xFE << 16 is negative, and masking with 0x00FF0000 keeps only the wanted
                // byte. For group 0xFE and key 0xF2 this gives 0x01FEF200.
                int cmd = 0x01000000 | (l2[0] << 16 & 0x00FF0000) | (l2[2] << 8 & 0x0000FF00);
                switch (l2[2]) {
                    case (byte) 0xF1:
                        // Key 0xF1 is answered under the code built with key 0xF2, with a plain
                        // true as its argument.
                        listener.onReceive(0x01000000 | (l2[0] << 16 & 0x00FF0000) | 0xF200, true, true);
                        break;
                    case (byte) 0xF2:
                        // The boolean is true only when a sixth byte exists and equals zero, so a
                        // five-byte reply reports false.
                        listener.onReceive(cmd, true, l2.length > 5 && l2[5] == 0);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 1: {
                // parseDeviceInfo reads the same l2 array, so its offsets match the ones used
                // here.
                parseDeviceInfo(l2, listener);
                break;
            }
            case 2: {
                int cmd = 0x01000000 | (l2[0] << 16 & 0x00FF0000) | (l2[2] << 8 & 0x0000FF00);
                switch (l2[2]) {
                    case 1: {
                        listener.onReceive(cmd, true, "");
                        break;
                    }
                    // Key 47 returns a full settings snapshot at fixed payload offsets. Bytes
                    // 5..29 hold five alarms, 30..37 the sedentary reminder, 38..45 the profile,
                    // 46 a sync byte, 47..51 and 52..57 two time windows, 58..61 screen settings,
                    // 62..69 another window, 72..75 the distance goal and 76..78 gesture flags.
                    // The copies below assume l2 holds at least 79 bytes.
                    case 47: {
                        byte[] bytes0 = new byte[25];
                        byte[] bytes1 = new byte[8];
                        byte[] bytes2 = new byte[8];
                        byte[] bytes3 = new byte[1];
                        byte[] bytes4 = new byte[5];
                        byte[] bytes5 = new byte[6];
                        byte[] bytes6 = new byte[4];
                        byte[] bytes7 = new byte[8];
                        byte[] bytes8 = new byte[2];
                        byte[] bytes9 = new byte[4];
                        byte[] bytes10 = new byte[3];
                        System.arraycopy(l2, 5,  bytes0, 0, bytes0.length);
                        System.arraycopy(l2, 30, bytes1, 0, bytes1.length);
                        System.arraycopy(l2, 38, bytes2, 0, bytes2.length);
                        System.arraycopy(l2, 46, bytes3, 0, bytes3.length);
                        System.arraycopy(l2, 47, bytes4, 0, bytes4.length);
                        System.arraycopy(l2, 52, bytes5, 0, bytes5.length);
                        System.arraycopy(l2, 58, bytes6, 0, bytes6.length);
                        System.arraycopy(l2, 62, bytes7, 0, bytes7.length);
                        System.arraycopy(l2, 70, bytes8, 0, bytes8.length);
                        System.arraycopy(l2, 72, bytes9, 0, bytes9.length);
                        System.arraycopy(l2, 76, bytes10,0, bytes10.length);
                        HashMap<String, Object> additional = null;
                        // Later sections are optional and depend on the length. At 80 bytes the
                        // map with byte 79 appears, at 86 the map with bytes 80..85, and at 91 the
                        // one with bytes 86..90. A missing section reaches the listener as null.
                        if (l2.length >= 80) {
                            additional = new HashMap<>();
                            additional.put("mins", l2[79] & 0xFF);
                        }
                        HashMap<String, Object> additional2 = null;
                        if (l2.length >= 86) {
                            additional2 = new HashMap<>();
                            additional2.put("spStartHour", l2[80] & 0xFF);
                            additional2.put("spStartMin", l2[81] & 0xFF);
                            additional2.put("spStartSec", l2[82] & 0xFF);
                            additional2.put("spEndHour", l2[83] & 0xFF);
                            additional2.put("spEndMin", l2[84] & 0xFF);
                            additional2.put("spEndSec", l2[85] & 0xFF);
                        }
                        HashMap<String, Object> additional3 = null;
                        if (l2.length >= 91) {
                            additional3 = new HashMap<>();
                            additional3.put("enable", l2[86] != 0);
                            additional3.put("startHour", l2[87] & 0xFF);
                            additional3.put("startMin", l2[88] & 0xFF);
                            additional3.put("endHour", l2[89] & 0xFF);
                            additional3.put("endMin", l2[90] & 0xFF);
                        }
                        // 25 bytes divided by 5 gives five alarm entries. Each entry is hour,
                        // minute, repeat mask, type and enable flag, where any non-zero enable
                        // byte counts as enabled.
                        for (int i = 0; i < bytes0.length / 5; i++) {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("hour", bytes0[i * 5 ] & 0xFF);
                            map.put("minute", bytes0[i * 5 + 1] & 0xFF);
                            map.put("repeat", Utils.parseRepeat(bytes0[i * 5 + 2]));
                            map.put("type", bytes0[i * 5 + 3] & 0xFF);
                            map.put("enable", bytes0[i * 5 + 4] != 0);
                            dataList.add(map);
                        }
                        HashMap<String, Object> sedentary = new HashMap<>();
                        sedentary.put("enable", bytes1[0] != 0);
                        sedentary.put("start", bytes1[1] & 0xFF);
                        sedentary.put("end", bytes1[2] & 0xFF);
                        sedentary.put("repeat", Utils.parseRepeat(bytes1[3]));
                        // Two bytes combine high byte first. For example 0x01 and 0x2C give 256 +
                        // 44 = 300. The mask removes the sign that shifting a negative byte would
                        // carry.
                        sedentary.put("time", (bytes1[4] << 8 & 0x0000FF00) | (bytes1[5] & 0xFF));
                        sedentary.put("threshold", (bytes1[6] << 8 & 0x0000FF00) | (bytes1[7] & 0xFF));
                        HashMap<String, Object> profile = new HashMap<>();
                        profile.put("sex", bytes2[0] & 0xFF);
                        profile.put("age", bytes2[1] & 0xFF);
                        profile.put("height", bytes2[2] & 0xFF);
                        profile.put("weight", bytes2[3] & 0xFF);
                        // A three-byte goal with the high byte first. For example 0x00, 0x27, 0x10
                        // give 0x002710 = 10000.
                        int goal = (bytes2[4] << 16 & 0x00FF0000) | (bytes2[5] << 8 & 0x0000FF00) | (bytes2[6] & 0xFF);
                        profile.put("goal", goal);
                        // The sync byte is not masked, so values 0x80..0xFF reach the listener as
                        // negative ints.
                        int sync = bytes3[0];
                        HashMap<String, Object> quietHours = new HashMap<>();
                        quietHours.put("enable", bytes4[0] != 0);
                        quietHours.put("startHour", bytes4[1] & 0xFF);
                        quietHours.put("startMin", bytes4[2] & 0xFF);
                        quietHours.put("endHour", bytes4[3] & 0xFF);
                        quietHours.put("endMin", bytes4[4] & 0xFF);
                        HashMap<String, Object> displayQuiet = new HashMap<>();
                        displayQuiet.put("enable", bytes5[0] != 0);
                        displayQuiet.put("startHour", bytes5[1] & 0xFF);
                        displayQuiet.put("startMin", bytes5[2] & 0xFF);
                        displayQuiet.put("endHour", bytes5[3] & 0xFF);
                        displayQuiet.put("endMin", bytes5[4] & 0xFF);
                        displayQuiet.put("interval", bytes5[5] & 0xFF);
                        HashMap<String, Object> screenSettings = new HashMap<>();
                        screenSettings.put("language",  bytes6[0] & 0xFF);
                        screenSettings.put("hour",      bytes6[1] & 0xFF);
                        screenSettings.put("screen",    bytes6[2] & 0xFF);
                        screenSettings.put("pair",      bytes6[3] & 0xFF);
                        HashMap<String, Object> durationQuiet = new HashMap<>();
                        durationQuiet.put("enable", bytes7[0] != 0);
                        durationQuiet.put("startHour", bytes7[1] & 0xFF);
                        durationQuiet.put("startMin", bytes7[2] & 0xFF);
                        durationQuiet.put("endHour", bytes7[3] & 0xFF);
                        durationQuiet.put("endMin", bytes7[4] & 0xFF);
                        durationQuiet.put("repeat", Utils.parseRepeat(bytes7[5]));
                        durationQuiet.put("interval", (bytes7[6] << 8 & 0x0000FF00) | (bytes7[7] & 0xFF));
                        // Only the first three of the four copied bytes form the goal, as a 24-bit
                        // value with the high byte first.
                        int deviceDistanceGoal = (bytes9[0] << 16 & 0x00FF0000) | (bytes9[1] << 8 & 0x0000FF00) | (bytes9[2] & 0xFF);
                        HashMap<String, Object> gesture = new HashMap<>();
                        gesture.put("hand", bytes10[0] & 0xFF);
                        gesture.put("raise", bytes10[1] != 0);
                        gesture.put("wrist", bytes10[2] != 0);
                        // This reply passes the raw key byte (47) instead of a composed code, with
                        // fifteen arguments in a fixed order that the listener has to match.
                        listener.onReceive(l2[2], true, dataList, sedentary, profile, sync, quietHours, displayQuiet, screenSettings, durationQuiet, deviceDistanceGoal, gesture, additional, additional2, additional3);
                        dataList.clear();
                        break;
                    }
                    case 51: {
                        listener.onReceive(cmd, true, "");
                        break;
                    }
                    case 55: {
                        // Key 55 is answered under the code that key 0x38 would produce.
                        listener.onReceive(0x01000000 | (l2[0] << 16 & 0x00FF0000) | 0x3800, true, "");
                        break;
                    }
                    case 56: {
                        // True only when a payload byte exists and equals 1. Any other value, or
                        // no payload, gives false.
                        listener.onReceive(cmd, true, l2.length > 5 && l2[5] == 1);
                        break;
                    }
                    case 59: {
                        // This key is answered under a fixed numeric code instead of one derived
                        // from l2.
                        listener.onReceive(16923904, true, "");
                        break;
                    }
                    case 61: {
                        // Two callbacks go out for this key, first the boolean read from byte 5
                        // and then an empty-string reply under the same code.
                        listener.onReceive(cmd, true, l2.length > 5 && l2[5] == 1);
                        listener.onReceive(cmd, true, "");
                        break;
                    }
                    default: {
                        listener.onReceive(cmd, true, "");
                        break;
                    }
                }
                break;
            }
            case 3: {
                // In group 3 only key 0x30 produces a callback. Other keys are dropped silently.
                switch (l2[2]) {
                    case 0x30:
                        listener.onReceive(l2[2], true, "");
                        break;

                    default:
                }
                break;
            }
            case 4: {
                // parseStatus receives the whole raw frame, not l2, and reads it at offsets 8, 10
                // and 13 onward.
                parseStatus(data, listener);
                break;
            }
            case 5: {
                // Groups 5, 7, 0x0e and 0x0f answer with the raw key byte and an empty string,
                // whatever the payload holds.
                listener.onReceive(l2[2], true, "");
                break;
            }
            case 6: {
                // Both branches send the same reply, so every key in group 6 is acknowledged the
                // same way.
                switch (l2[2]) {
                    case 0x66:
                        listener.onReceive(l2[2], true, "");
                        break;

                    default:
                        listener.onReceive(l2[2], true, "");
                        break;
                }
                break;
            }
            case 7: {
                listener.onReceive(l2[2], true, "");
                break;
            }
            case 8: {
                // Only key 0x81 carries sleep data. Any other key is acknowledged with its raw key
                // and the method returns.
                switch (l2[2]) {
                    case (byte) 0x81:
                        break;

                    default:
                        listener.onReceive(l2[2], true, "");
                        return;
                }

                // The payload must hold year, month, day and an entry count (indices 5..8) before
                // any triple can be read. Shorter frames get an empty reply under 0xA2.
                if (l2.length > 8) {
                    int year = 2000 + (l2[5] & 0xFF);
                    int month = l2[6] & 0xFF;
                    int day = l2[7] & 0xFF;
                    int packSum = l2[8] & 0xFF;
                    // The 16-bit header length has to be four bytes of date and count plus whole
                    // three-byte entries. For example, a length of 13 leaves 9, which is three
                    // entries, while 14 fails the check and gets an empty reply.
                    int len = (l2[3] << 8 & 0xFF00) | (l2[4] & 0xFF);
                    if ((len - 4) % 3 != 0) {
                        listener.onReceive((byte) 0xA2, true, "");
                        break;
                    }
                    // The announced count is capped by the triples actually present after index 9.
                    // For example, with packSum 5 and l2 length 15, (15 - 9) / 3 = 2 entries are
                    // read.
                    packSum = Math.min(packSum, (l2.length - 9) / 3);
                    for (int i = 0; i < packSum; i++) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("sleepMode", l2[9 + i * 3] & 0xFF);
                        map.put("sleepHour", l2[10 + i * 3] & 0xFF);
                        map.put("sleepMinute", l2[11 + i * 3] & 0xFF);
                        dataList.add(map);
                    }
                    // The byte 0xA2 is widened with its sign, so the listener receives -94. This
                    // is the same value the 0x0a group's sleep replies pass through l2[2].
                    listener.onReceive((byte) 0xA2, true, year, month, day, dataList);
                    dataList.clear();
                }
                else {
                    listener.onReceive((byte) 0xA2, true, "");
                }
                break;
            }
            case 9: {
                // handleWatchAck routes on the packet key and reports under fixed codes.
                handleWatchAck(packet, listener);
                break;
            }
            // Group 0x0a carries history and measurement uploads. Most keys check the header
            // length against the bytes present and cap record counts, so a short packet yields
            // fewer records instead of reading past the end.
            case 0x0a: {
                switch (l2[2]) {
                    // Sleep history: the payload is year, month, day, then triples of mode, hour
                    // and minute. Each triple is returned as a raw map, and consecutive triples
                    // are also turned into timed sleep windows.
                    case (byte) 0xA2: {
                        if (l2.length <= 5) {
                            listener.onReceive(l2[2], true, "");
                            break;
                        }
                        int len = (l2[3] << 8 & 0xFF00) | (l2[4] & 0xFF);
                        // The length has to cover the three date bytes and l2 has to reach index
                        // 7, or only an empty reply is sent.
                        if (len < 3 || l2.length < 8) {
                            listener.onReceive(l2[2], true, "");
                            break;
                        }
                        int year = 2000 + (l2[5] & 0xFF);
                        int month = l2[6] & 0xFF;
                        int day = l2[7] & 0xFF;
                        // After removing the date bytes, the rest must be whole triples. For
                        // example, a length of 12 leaves 9, so three entries are announced. If l2
                        // has only 14 bytes, (14 - 8) / 3 caps it at two.
                        len -= 3;
                        if (len % 3 != 0) {
                            listener.onReceive(l2[2], true, "");
                            break;
                        }
                        len /= 3;
                        len = Math.min(len, (l2.length - 8) / 3);
                        ArrayList<SleepWindow> sleepWindows = new ArrayList<>();
                        SleepWindow currentSleepWindow = null;
                        // Each entry opens a window at its own time, and the next entry's time
                        // closes it. So N entries give N - 1 windows and the last entry only ends
                        // the one before it. For example, 22:30 mode 1, 01:15 mode 2 and 06:00
                        // mode 0 give the windows 22:30 to 01:15 (mode 1) and 01:15 to 06:00 (mode
                        // 2).
                        for (int i = 0; i < len; i++) {
                            int sleepMode = l2[8 + i * 3] & 0xFF;
                            int sleepHour = l2[9 + i * 3] & 0xFF;
                            int sleepMinute = l2[10 + i * 3] & 0xFF;
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("sleepMode", sleepMode);
                            map.put("sleepHour", sleepHour);
                            map.put("sleepMinute", sleepMinute);
                            dataList.add(map);
                            SleepWindow nextSleepWindow = new SleepWindow(year, month, day, sleepMode, sleepHour, sleepMinute);
                            if (currentSleepWindow != null) {
                                currentSleepWindow.setEnd(sleepHour, sleepMinute);
                                sleepWindows.add(currentSleepWindow);
                            }
                            currentSleepWindow = nextSleepWindow;
                        }
                        ArrayList<HashMap> sleepArray = new ArrayList<>();
                        Calendar lastEnd = null;
                        // Windows after a midnight crossing are moved onto the date of that
                        // crossing's end. lastEnd is set only when a window ends before it starts,
                        // so windows before the first crossing keep the upload's date.
                        for (SleepWindow sw : sleepWindows) {
                            if (lastEnd != null) {
                                sw.alignStart(lastEnd);
                                sw.alignEnd(lastEnd);
                            }
                            // An end earlier than its start means the window ran past midnight, so
                            // the end moves one day forward. Tracing the example: 22:30 to 01:15
                            // on day D becomes 01:15 on D+1. The next window, 01:15 to 06:00, is
                            // then aligned to D+1 at both ends.
                            if (sw.end.before(sw.start)) {
                                sw.end.add(Calendar.DATE, 1);
                                lastEnd = sw.end;
                            }
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("mode", sw.mode);
                            // Times are whole seconds since the epoch, computed in the default
                            // time zone that Calendar.getInstance uses.
                            map.put("beginTime", sw.start.getTimeInMillis() / 1000);
                            map.put("endTime", sw.end.getTimeInMillis() / 1000);
                            sleepArray.add(map);
                        }
                        // The listener gets both the raw triples and the derived windows. Only the
                        // raw list is cleared afterwards, and sleepArray is a new list on each
                        // call.
                        listener.onReceive(l2[2], true, year, month, day, dataList, sleepArray);
                        dataList.clear();
                        break;
                    }
                    // Hourly steps: the payload is a date plus one more byte, then 4-byte step
                    // counts from index 9, where the position i becomes the "hour" value. For
                    // example, a length of 100 leaves 96 after the four leading bytes, which is 24
                    // hourly counts.
                    case (byte) 0xA3: {
                        if (l2.length <= 5) {
                            listener.onReceive(l2[2], true, "");
                            break;
                        }
                        // A zero header length is answered with an empty reply before any division
                        // is done.
                        if (((l2[3] << 8 & 0xFF00) | (l2[4] & 0xFF)) == 0) {
                            listener.onReceive(l2[2], true, "");
                            break;
                        }
                        int len = ((l2[3] << 8 & 0xFF00) | (l2[4] & 0xFF)) - 4;
                        if (len % 4 != 0) {
                            listener.onReceive(l2[2], true, "");
                            break;
                        }
                        len = len / 4;
                        // The count is capped by the 4-byte values actually present after index 9,
                        // so a truncated packet yields fewer hours.
                        len = Math.min(len, (l2.length - 9) / 4);
                        // Height and weight come from stored values and default to 170 and 60 when
                        // nothing is stored. They feed the calorie and distance estimates for each
                        // hour.
                        int height = Utils.getStoredValue(context, "height") == null ? 170 : (Integer) Utils.getStoredValue(context, "height");
                        int weight = Utils.getStoredValue(context, "weight") == null ? 60 : (Integer) Utils.getStoredValue(context, "weight");
                        for (int i = 0; i < len; i++) {
                            HashMap<String, Object> map = new HashMap<>();
                            int step = Utils.readInt(l2, 9 + i * 4);
                            // segStep is set to the same value as step, so the segmentation fields
                            // equal the totals.
                            int segStep = step;
                            map.put("year", 2000 + (l2[5] & 0xFF));
                            map.put("month", l2[6] & 0xFF);
                            map.put("day", l2[7] & 0xFF);
                            map.put("hour", i);
                            map.put("step", step);
                            map.put("segmentationSteps", segStep);
                            map.put("calorie", Utils.calcCalorie(step, weight));
                            map.put("distance", Utils.calcDistance(step, height));
                            map.put("segmentationCalorie", Utils.calcCalorie(segStep, weight));
                            map.put("segmentationDistance", Utils.calcDistance(segStep, height));
                            dataList.add(map);
                        }
                        listener.onReceive(l2[2], true, dataList);
                        dataList.clear();
                        break;
                    }
                    // Heart-rate history is in 7-byte records of year, month, day, hour, minute,
                    // second and rate, starting at index 5. For example, a length of 21 gives
                    // three records. A length that is not a multiple of 7 gets an empty reply.
                    case (byte) 0xA4: {
                        if (l2.length <= 5) {
                            listener.onReceive(l2[2], true, "");
                            break;
                        }
                        if (((l2[3] << 8 & 0xFF00) | (l2[4] & 0xFF)) == 0) {
                            listener.onReceive(l2[2], true, "");
                            break;
                        }
                        int len = (l2[3] << 8 & 0xFF00) | (l2[4] & 0xFF);
                        if (len % 7 != 0) {
                            listener.onReceive(l2[2], true, "");
                            break;
                        }
                        len = len / 7;
                        len = Math.min(len, (l2.length - 5) / 7);
                        for (int i = 0; i < len; i++) {
                            HashMap<String, Object> map = new HashMap<>();
                            int base = i * 7;
                            map.put("year", 2000 + (l2[5 + base] & 0xFF));
                            map.put("month", l2[6 + base] & 0xFF);
                            map.put("day", l2[7 + base] & 0xFF);
                            map.put("hour", l2[8 + base] & 0xFF);
                            map.put("minute", l2[9 + base] & 0xFF);
                            map.put("second", l2[10 + base] & 0xFF);
                            map.put("heart", l2[11 + base] & 0xFF);
                            dataList.add(map);
                        }
                        listener.onReceive(l2[2], true, dataList);
                        dataList.clear();
                        break;
                    }
                    // Key 0xA5 has two payload shapes. A length that is a multiple of 16 holds
                    // either 16-byte sport records or, while gpsPending is set, GPS points for an
                    // earlier summary. Any other length of at least 49 is a sport summary whose
                    // GPS points may follow in this and later packets.
                    case (byte) 0xA5: {
                        if (l2.length <= 5) {
                            listener.onReceive(l2[2], true, "");
                            break;
                        }
                        int len = (l2[3] << 8 & 0xFF00) | (l2[4] & 0xFF);
                        if (len == 0) {
                            listener.onReceive(l2[2], true, "");
                            break;
                        }
                        if (len % 16 == 0) {
                            // With no GPS transfer pending, each 16-byte record has the date at
                            // 5..7, start and end times at 8..11, the type at 12, a step count at
                            // 13 and a calorie float at 17.
                            if (!gpsPending) {
                                len = len / 16;
                                len = Math.min(len, (l2.length - 5) / 16);
                                for (int j = 0; j < len; j++) {
                                    HashMap<String, Object> map = new HashMap<>();
                                    int base = j * 16;
                                    map.put("year", 2000 + (l2[5 + base] & 0xFF));
                                    map.put("month", l2[6 + base] & 0xFF);
                                    map.put("day", l2[7 + base] & 0xFF);
                                    map.put("startHour", l2[8 + base] & 0xFF);
                                    map.put("startMin", l2[9 + base] & 0xFF);
                                    map.put("endHour", l2[10 + base] & 0xFF);
                                    map.put("endMin", l2[11 + base] & 0xFF);
                                    map.put("type", l2[12 + base] & 0xFF);
                                    map.put("step", Utils.readInt(l2, 13 + base));
                                    float calorie = Utils.readFloatValue(l2, 17 + base);
                                    // Calories are rounded to two decimals. For example, 12.3456
                                    // times 100 is 1234.56, which rounds to 1235 and then becomes
                                    // 12.35.
                                    map.put("calorie", Math.round(calorie * 100) / 100f);
                                    dataList.add(map);
                                }
                                listener.onReceive(l2[2], true, dataList);
                                dataList.clear();
                            } else {
                                byte[] eb = new byte[4];
                                int base;
                                len = len / 16;
                                len = Math.min(len, (l2.length - 5) / 16);
                                if (len > 0) {
                                    for (int i = 0; i < len; i++) {
                                        base = i * 16;
                                        System.arraycopy(l2, 13 + base, eb, 0, eb.length);
                                        // Coordinates are stored as integers in millionths of a
                                        // degree. For example, 31230000 becomes 31.23.
                                        double latitude = Utils.bytesToInt(eb) / (1E6);
                                        System.arraycopy(l2, 17 + base, eb, 0, eb.length);
                                        double longitude = Utils.bytesToInt(eb) / (1E6);
                                        // Locale.ENGLISH keeps '.' as the decimal mark in the
                                        // latitude and longitude, so the pipe-separated string
                                        // reads the same on every device locale. The seventh field
                                        // is the 16-bit value at offsets 11..12.
                                        String gpsString = String.format(
                                                Locale.ENGLISH,
                                                "%04d|%02d|%02d|%02d|%02d|%02d|%d|%f|%f",
                                                (l2[5 + base] & 0xFF) + 2000,
                                                l2[6 + base] & 0xFF,
                                                l2[7 + base] & 0xFF,
                                                l2[8 + base] & 0xFF,
                                                l2[9 + base] & 0xFF,
                                                l2[10 + base] & 0xFF,
                                                (l2[11 + base] << 8 & 0xFF00) | (l2[12 + base] & 0xFF),
                                                latitude,
                                                longitude);
                                        gpsStrings.add(gpsString);
                                        gpsCount++;
                                        // Once the last announced point arrives, the counters
                                        // reset and the summary is delivered with its point list.
                                        // The summary is sent only if one is still held, so points
                                        // with no summary are collected and then discarded.
                                        if (gpsCount == gpsTotal) {
                                            gpsCount = 0;
                                            gpsTotal = 0;
                                            gpsPending = false;
                                            if (sportSummary != null) {
                                                sportSummary.put("gpsList", gpsStrings);
                                                listener.onReceive(l2[2], true, sportSummary);
                                            }
                                            // The summary map holds this same list, so clearing it
                                            // here empties the list that the listener just
                                            // received.
                                            gpsStrings.clear();
                                            sportSummary = null;
                                        }
                                    }
                                }
                            }
                        } else if (len >= 49 && l2.length >= 47) {
                            sportSummary = new HashMap<>();
                            sportSummary.put("type", l2[5] & 0xFF);
                            sportSummary.put("year", 2000 + (l2[6] & 0xFF));
                            sportSummary.put("month", l2[7] & 0xFF);
                            sportSummary.put("day", l2[8] & 0xFF);
                            sportSummary.put("hour", l2[9] & 0xFF);
                            sportSummary.put("minute", l2[10] & 0xFF);
                            sportSummary.put("second", l2[11] & 0xFF);
                            sportSummary.put("sportTime", Utils.readInt(l2, 12));
                            sportSummary.put("sportDistance", Utils.readInt(l2, 16));
                            sportSummary.put("sportCalorie", Utils.readInt(l2, 20));
                            sportSummary.put("sportStep", Utils.readInt(l2, 24));
                            sportSummary.put("maxHeart", l2[28] & 0xFF);
                            sportSummary.put("avgHeart", l2[29] & 0xFF);
                            sportSummary.put("minHeart", l2[30] & 0xFF);
                            sportSummary.put("maxFrequency", (l2[31] << 8 & 0xFF00) | (l2[32] & 0xFF));
                            sportSummary.put("avgFrequency", (l2[33] << 8 & 0xFF00) | (l2[34] & 0xFF));
                            sportSummary.put("minFrequency", (l2[35] << 8 & 0xFF00) | (l2[36] & 0xFF));
                            sportSummary.put("maxPace", (l2[37] << 8 & 0xFF00) | (l2[38] & 0xFF));
                            sportSummary.put("avgPace", (l2[39] << 8 & 0xFF00) | (l2[40] & 0xFF));
                            sportSummary.put("minPace", (l2[41] << 8 & 0xFF00) | (l2[42] & 0xFF));
                            sportSummary.put("gpsNumber", Utils.readInt(l2, 43));
                            // The GPS count from the summary decides the next step. Zero or a
                            // negative count delivers the summary at once and clears all GPS
                            // state. A positive count keeps the summary until its points arrive.
                            gpsTotal = Utils.readInt(l2, 43);
                            if (gpsTotal <= 0) {
                                listener.onReceive(l2[2], true, sportSummary);
                                gpsCount = 0;
                                gpsTotal = 0;
                                gpsPending = false;
                                gpsStrings.clear();
                                sportSummary = null;
                            } else {
                                gpsPending = true;
                                // GPS points can follow the 49 summary bytes in the same packet.
                                // Their count is what remains of the length in 16-byte steps,
                                // capped by the bytes present. For example, a length of 81 leaves
                                // 32, which is two points, and l2 of 86 bytes allows (86 - 54) /
                                // 16 = 2.
                                len = len - 49;
                                len = len / 16;
                                len = Math.min(len, (l2.length - 54) / 16);
                                if (len > 0) {
                                    byte[] eb = new byte[4];
                                    int base;
                                    for (int i = 0; i < len; i++) {
                                        // Point offsets are shifted by the 49 summary bytes, so
                                        // the first point's date is at 54 and its latitude at 62.
                                        base = 49 + i * 16;
                                        System.arraycopy(l2, 13 + base, eb, 0, eb.length);
                                        double latitude = Utils.bytesToInt(eb) / (1E6);
                                        System.arraycopy(l2, 17 + base, eb, 0, eb.length);
                                        double longitude = Utils.bytesToInt(eb) / (1E6);
                                        String gpsString = String.format(Locale.ENGLISH,
                                                "%04d|%02d|%02d|%02d|%02d|%02d|%d|%f|%f",
                                                (l2[5 + base] & 0xFF) + 2000,
                                                l2[6 + base] & 0xFF,
                                                l2[7 + base] & 0xFF,
                                                l2[8 + base] & 0xFF,
                                                l2[9 + base] & 0xFF,
                                                l2[10 + base] & 0xFF,
                                                (l2[11 + base] << 8 & 0xFF00) | (l2[12 + base] & 0xFF),
                                                latitude,
                                                longitude);
                                        gpsStrings.add(gpsString);
                                        gpsCount++;
                                        if (gpsCount == gpsTotal) {
                                            gpsCount = 0;
                                            gpsTotal = 0;
                                            gpsPending = false;
                                            if (sportSummary != null) {
                                                sportSummary.put("gpsList", gpsStrings);
                                                listener.onReceive(l2[2], true, sportSummary);
                                            }
                                            gpsStrings.clear();
                                            sportSummary = null;
                                            // Leaving the loop once the total is reached stops any
                                            // extra records in this packet from being added after
                                            // the state was reset.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // Key 0xAB returns up to three values, depending on how far l2 reaches: byte
                    // 5, byte 6, and a timestamp in seconds read by Utils.readCalendar from index
                    // 7 when l2 has at least 13 bytes.
                    case (byte) 0xAB: {
                        List<Object> list = new ArrayList<>();
                        if (l2.length >= 6) {
                            list.add(Integer.valueOf(l2[5] & 0xFF));
                        }
                        if (l2.length >= 7) {
                            list.add(Integer.valueOf(l2[6] & 0xFF));
                        }
                        if (l2.length >= 13) {
                            list.add(Long.valueOf(Utils.readCalendar(l2, 7).getTimeInMillis() / 1000L));
                        }
                        if (list.isEmpty()) {
                            listener.onReceive(l2[2], true, "");
                            break;
                        }
                        // The array is passed as the varargs array itself, so each collected value
                        // arrives as a separate argument.
                        listener.onReceive(l2[2], true, list.toArray());
                        break;
                    }
                    case (byte) 0xAC: {
                        // An int at 5 and floats at 9 and 13 need 17 bytes. A shorter packet gets
                        // the empty reply.
                        if (l2.length >= 17) {
                            int first = Utils.readInt(l2, 5);
                            float second = Utils.readFloat(l2, 9);
                            float third = Utils.readFloat(l2, 13);
                            listener.onReceive(l2[2], true, first, second, third);
                        } else {
                            listener.onReceive(l2[2], true, "");
                        }
                        break;
                    }
                    // Blood-pressure history is in 8-byte records: date and time at the first six
                    // bytes, then two pressure bytes. Only 7 of the 8 bytes per record are read
                    // (offsets 5..12 for the first record).
                    case (byte) 0xAD: {
                        if (l2.length <= 5) {
                            listener.onReceive(l2[2], true, "");
                            break;
                        }
                        int len = (l2[3] << 8 & 0xFF00) | (l2[4] & 0xFF);
                        if (len == 0) {
                            listener.onReceive(l2[2], true, "");
                            break;
                        }
                        // Integer division drops any partial record, and the cap prevents reading
                        // past the end of l2. For example, a length of 24 gives three records, or
                        // two if l2 holds only 21 bytes.
                        len = len / 8;
                        len = Math.min(len, (l2.length - 5) / 8);
                        for (int i = 0; i < len; i++) {
                            HashMap<String, Object> map = new HashMap<>();
                            int year = 2000 + (l2[5 + i * 8] & 0xFF);
                            int month = l2[6 + i * 8] & 0xFF;
                            int day = l2[7 + i * 8] & 0xFF;
                            int hour = l2[8 + i * 8] & 0xFF;
                            int minute = l2[9 + i * 8] & 0xFF;
                            int second = l2[10 + i * 8] & 0xFF;
                            int shrinkBloodPressure = l2[11 + i * 8] & 0xFF;
                            // Converting the number to a string and parsing it again leaves the
                            // value unchanged.
                            shrinkBloodPressure = Integer.parseInt(shrinkBloodPressure + "");
                            int diastolicBloodPressure = l2[12 + i * 8] & 0xFF;
                            diastolicBloodPressure = Integer.parseInt(diastolicBloodPressure + "");
                            map.put("year", year);
                            map.put("month", month);
                            map.put("day", day);
                            map.put("hour", hour);
                            map.put("minute", minute);
                            map.put("second", second);
                            map.put("heightBlood", shrinkBloodPressure);
                            map.put("minBlood", diastolicBloodPressure);
                            dataList.add(map);
                        }
                        // If no full record was read, no callback is made at all. That differs
                        // from the zero-length case above, which sends an empty reply.
                        if (dataList.size() > 0) {
                            listener.onReceive(l2[2], true, dataList);
                            dataList.clear();
                        }
                        break;
                    }
                    case (byte) 0xAE: {
                        // Key 0xAE is always answered with a new, empty list under a fixed code.
                        listener.onReceive(17477376, true, new ArrayList<HashMap<String, Object>>());
                        break;
                    }
                    case (byte) 0xAF: {
                        // Oxygen records are read from the packet's value data instead of l2
                        // offsets. Each 7-byte record is date, time and a saturation byte, and a
                        // trailing partial record is ignored.
                        byte[] value = packet.getValueData();
                        int count = value.length / 7;
                        for (int i = 0; i < count; i++) {
                            HashMap<String, Object> map = new HashMap<>();
                            int base = i * 7;
                            int year = (value[base] & 0xFF) + 2000;
                            int month = value[base + 1] & 0xFF;
                            int day = value[base + 2] & 0xFF;
                            int hour = value[base + 3] & 0xFF;
                            int minute = value[base + 4] & 0xFF;
                            int second = value[base + 5] & 0xFF;
                            int oxygen = value[base + 6] & 0xFF;
                            map.put("year", year);
                            map.put("month", month);
                            map.put("day", day);
                            map.put("hour", hour);
                            map.put("minute", minute);
                            map.put("second", second);
                            // The timestamp is whole seconds computed by Utils.toCalendar from the
                            // six date and time fields.
                            map.put("timestamp", Utils.toCalendar(year, month, day, hour, minute, second).getTimeInMillis() / 1000L);
                            map.put("oxygen", oxygen);
                            dataList.add(map);
                        }
                        if (!dataList.isEmpty()) {
                            // Unlike most keys in this group, oxygen data is reported under the
                            // composed code, group in bits 16..23 and key in bits 8..15.
                            listener.onReceive(0x01000000 | (l2[0] << 16 & 0x00FF0000) | (l2[2] << 8 & 0x0000FF00), true, dataList);
                            dataList.clear();
                        }
                        break;
                    }
                    case (byte) 0xB1: {
                        // Both values are single unsigned bytes. Fewer than 7 bytes gets the empty
                        // reply.
                        if (l2.length >= 7) {
                            int step = l2[5] & 0xFF;
                            int sleep = l2[6] & 0xFF;
                            listener.onReceive(l2[2], true, step, sleep);
                        } else {
                            listener.onReceive(l2[2], true, "");
                        }
                        break;
                    }
                    case (byte) 0xB2: {
                        if (l2.length >= 6) {
                            int heartRate = l2[5] & 0xFF;
                            listener.onReceive(l2[2], true, heartRate);
                        } else {
                            listener.onReceive(l2[2], true, "");
                        }
                        break;
                    }
                    case (byte) 0xB3: {
                        listener.onReceive(l2[2], true, "");
                        break;
                    }
                    case (byte) 0xB4: {
                        if (l2.length >= 7) {
                            // The year is the raw byte, with no 2000 added, unlike the date fields
                            // elsewhere in this group.
                            int year = l2[5] & 0xFF;
                            int month = l2[6] & 0xFF;
                            listener.onReceive(l2[2], true, year, month);
                        } else {
                            listener.onReceive(l2[2], true, "");
                        }
                        break;
                    }
                    // Swim records can span packets. A header packet (at least 35 bytes) holds the
                    // summary and announces how many posture entries (3 bytes each, from index 39)
                    // and swim numbers (4 bytes each, after the postures) follow. Whatever does
                    // not fit sets swimPending, and the next 0xB6 packet continues from payload
                    // index 5.
                    case (byte) 0xB6: {
                        if (l2.length <= 5) {
                            listener.onReceive(l2[2], true, "");
                            break;
                        }
                        int len = (l2[3] << 8 & 0xFF00) | (l2[4] & 0xFF);
                        if (len == 0) {
                            listener.onReceive(l2[2], true, "");
                            break;
                        }
                        if (swimPending) {
                            // If everything announced is already present, the stored record is
                            // delivered and no bytes of this packet are read.
                            if (swimNumberCount == swimNumberTotal && swimPostureCount == swimPostureTotal) {
                                listener.onReceive(l2[2], true, swimData);
                                swimPending = false;
                                break;
                            }
                            int add = 0;
                            // A continuation first reads the postures still missing, as 3-byte
                            // entries from index 5, adding them to the list already in swimData.
                            if (swimPostureCount < swimPostureTotal) {
                                add = swimPostureTotal - swimPostureCount;
                                List<HashMap<String, Object>> poses = new ArrayList<>();
                                if (swimData.containsKey("swimPostureList")) {
                                    poses = (List<HashMap<String, Object>>) swimData.get("swimPostureList");
                                }
                                for (int i = 0; i < add; i++) {
                                    // An entry is taken only if all three of its bytes are inside
                                    // l2. Otherwise the transfer stays pending.
                                    if ((5 + i * 3) < l2.length && ((6 + i * 3) < l2.length && (7 + i * 3) < l2.length)) {
                                        HashMap<String, Object> map = new HashMap<>();
                                        int posture = l2[5 + i * 3] & 0xFF;
                                        int paddlingNumber = (l2[6 + i * 3] << 8 & 0xFF00) | (l2[7 + i * 3] & 0xFF);
                                        map.put("posture", posture);
                                        map.put("paddlingNumber", paddlingNumber);
                                        poses.add(map);
                                        swimData.put("swimPostureList", poses);
                                        swimPostureCount++;
                                    } else {
                                        swimPending = true;
                                    }
                                }
                            }
                            // Swim numbers in a continuation start right after the postures this
                            // packet was expected to hold. For example, with 2 postures missing,
                            // add is 2, so the numbers begin at 5 + 6 = 11.
                            if (swimNumberCount < swimNumberTotal) {
                                int count = swimNumberTotal - swimNumberCount;
                                List<Integer> counts = new ArrayList<>();
                                if (swimData.containsKey("swimNumberList")) {
                                    counts = (List<Integer>) swimData.get("swimNumberList");
                                }
                                for (int i = 0; i < count; i++) {
                                    // The check requires the fourth byte of the value to lie
                                    // inside l2.
                                    if ((5 + add * 3 + i * 4 + 3) < l2.length) {
                                        int swimNumber = Utils.readInt(l2, 5 + add * 3 + i * 4);
                                        counts.add(swimNumber);
                                        swimData.put("swimNumberList", counts);
                                        swimNumberCount++;
                                    } else {
                                        swimPending = true;
                                    }
                                }
                            }
                            if (swimNumberCount == swimNumberTotal && swimPostureCount == swimPostureTotal) {
                                listener.onReceive(l2[2], true, swimData);
                                swimPending = false;
                                break;
                            }
                        } else {
                            // A header needs bytes up to index 34, the posture count. A shorter
                            // header packet gets the empty reply and the old swim state is left as
                            // it was.
                            if (l2.length < 35) {
                                listener.onReceive(l2[2], true, "");
                                break;
                            }
                            // A new header discards any earlier swim record and counters before
                            // the summary fields are read.
                            swimData.clear();
                            swimPostureTotal = 0;
                            swimNumberTotal = 0;
                            swimPostureCount = 0;
                            swimNumberCount = 0;
                            int swimType = l2[5] & 0xFF;
                            swimData.put("swimType", swimType);
                            // The year is the raw byte, with no 2000 added.
                            int swimYear = l2[6] & 0xFF;
                            swimData.put("swimYear", swimYear);
                            int swimMonth = l2[7] & 0xFF;
                            swimData.put("swimMonth", swimMonth);
                            int swimDay = l2[8] & 0xFF;
                            swimData.put("swimDay", swimDay);
                            int swimHour = l2[9] & 0xFF;
                            swimData.put("swimHour", swimHour);
                            int swimMinute = l2[10] & 0xFF;
                            swimData.put("swimMinute", swimMinute);
                            int swimSecond = l2[11] & 0xFF;
                            swimData.put("swimSecond", swimSecond);
                            // Time, calorie and SWOLF values are 4-byte reads, while length, count
                            // and paces are 16-bit values with the high byte first.
                            int swimTime = Utils.readInt(l2, 12);
                            swimData.put("swimTime", swimTime);
                            int swimCalorie = Utils.readInt(l2, 16);
                            swimData.put("swimCalorie", swimCalorie);
                            int swimLength = (l2[20] << 8 & 0xFF00) | (l2[21] & 0xFF);
                            swimData.put("swimLength", swimLength);
                            int swimNumber = (l2[22] << 8 & 0xFF00) | (l2[23] & 0xFF);
                            swimData.put("swimNumber", swimNumber);
                            swimNumberTotal = swimNumber;
                            int swimSwolf = Utils.readInt(l2, 24);
                            swimData.put("swimSwolf", swimSwolf);
                            int swimMaxPace = (l2[28] << 8 & 0xFF00) | (l2[29] & 0xFF);
                            swimData.put("swimMaxPace", swimMaxPace);
                            int swimAvgPace = (l2[30] << 8 & 0xFF00) | (l2[31] & 0xFF);
                            swimData.put("swimAvgPace", swimAvgPace);
                            int swimMinPace = (l2[32] << 8 & 0xFF00) | (l2[33] & 0xFF);
                            swimData.put("swimMinPace", swimMinPace);
                            int swimPosture = l2[34] & 0xFF;
                            swimData.put("swimPosture", swimPosture);
                            swimPostureTotal = swimPosture;
                            List<HashMap<String, Object>> poses = new ArrayList<>();
                            // Postures in a header start at index 39, right after the count byte
                            // at 34. The posture byte is not masked, so values above 0x7F become
                            // negative.
                            for (int i = 0; i < swimPosture; i++) {
                                HashMap<String, Object> map = new HashMap<>();
                                if ((34 + 5 + i * 3) < l2.length && ((35 + 5 + i * 3) < l2.length && (36 + 5 + i * 3) < l2.length)) {
                                    int posture = l2[34 + 5 + i * 3];
                                    int paddlingNumber = (l2[35 + 5 + i * 3] << 8 & 0xFF00) | (l2[36 + 5 + i * 3] & 0xFF);
                                    map.put("posture", posture);
                                    map.put("paddlingNumber", paddlingNumber);
                                    poses.add(map);
                                    swimData.put("swimPostureList", poses);
                                    swimPostureCount++;
                                } else {
                                    swimPending = true;
                                }
                            }
                            List<Integer> counts = new ArrayList<>();
                            for (int i = 0; i < swimNumber; i++) {
                                // Swim numbers follow the postures. For example, with 2 postures
                                // they start at 39 + 6 = 45, and each 4-byte value is read only if
                                // its last byte is inside l2.
                                if ((34 + 5 + swimPosture * 3 + i * 4 + 3) < l2.length) {
                                    counts.add(Utils.readInt(l2, 34 + 5 + swimPosture * 3 + i * 4));
                                    swimData.put("swimNumberList", counts);
                                    swimNumberCount++;
                                } else {
                                    swimPending = true;
                                }
                            }
                            // The record is delivered as soon as both counts match. Otherwise it
                            // waits in swimData for continuation packets.
                            if (swimNumberCount == swimNumberTotal && swimPostureCount == swimPostureTotal) {
                                listener.onReceive(l2[2], true, swimData);
                                swimPending = false;
                                break;
                            }
                        }
                        break;
                    }
                    // Key 0xB7 sends 18-byte sport records that include start and end seconds.
                    // They are reported under -0x5B, the same int that byte 0xA5 widens to, so
                    // they reach the listener under the same code as the 0xA5 sport records.
                    case (byte) 0xB7: {
                        if (l2.length <= 5) {
                            listener.onReceive(-0x5B, true, "");
                            break;
                        }
                        int len = (l2[3] << 8 & 0xFF00) | (l2[4] & 0xFF);
                        if (len == 0) {
                            listener.onReceive(-0x5B, true, "");
                            break;
                        }
                        // The record count is capped by the bytes present. For example, a length
                        // of 36 gives two records, or one if l2 has only 30 bytes.
                        len = len / 18;
                        len = Math.min(len, (l2.length - 5) / 18);
                        for (int i = 0; i < len; i++) {
                            HashMap<String, Object> map = new HashMap<>();
                            int base = i * 18;
                            map.put("year", 2000 + (l2[5 + base] & 0xFF));
                            map.put("month", l2[6 + base] & 0xFF);
                            map.put("day", l2[7 + base] & 0xFF);
                            map.put("startHour", l2[8 + base] & 0xFF);
                            map.put("startMin", l2[9 + base] & 0xFF);
                            map.put("startSec", l2[10 + base] & 0xFF);
                            map.put("endHour", l2[11 + base] & 0xFF);
                            map.put("endMin", l2[12 + base] & 0xFF);
                            map.put("endSec", l2[13 + base] & 0xFF);
                            map.put("type", l2[14 + base] & 0xFF);
                            map.put("step", Utils.readInt(l2, 15 + base));
                            float calorie = Utils.readFloatValue(l2, 19 + base);
                            map.put("calorie", Math.round(calorie * 100) / 100f);
                            dataList.add(map);
                        }
                        listener.onReceive(-0x5B, true, dataList);
                        dataList.clear();
                        break;
                    }
                    case (byte) 0xBA: {
                        // handleGpsPacket gathers the whole session, possibly over several
                        // packets, and reports once the last packet arrives.
                        handleGpsPacket(packet, listener);
                        break;
                    }
                    case (byte) 0xBB: {
                        // The code for key 0xBB is built from the raw frame at offsets 8 and 10,
                        // not from l2.
                        int cmd = 0x01000000 | (data[8] << 16 & 0x00FF0000) | (data[10] << 8 & 0x0000FF00);
                        if (l2.length >= 8) {
                            int year = 2000 + (l2[5] & 0xFF);
                            int month = l2[6] & 0xFF;
                            int day = l2[7] & 0xFF;
                            // The 48 value bytes from index 8 need l2 of at least 56 bytes. With
                            // less, the date is still reported and the value array is null.
                            if (l2.length >= 56) {
                                byte[] values = new byte[48];
                                System.arraycopy(l2, 8, values, 0, values.length);
                                listener.onReceive(cmd, true, year, month, day, values);
                            } else {
                                listener.onReceive(cmd, true, year, month, day, null);
                            }
                        } else {
                            // A packet too short for the date gets four null arguments.
                            listener.onReceive(cmd, true, null, null, null, null);
                        }
                        break;
                    }
                    // Keys in group 0x0a not handled above are dropped without a callback.
                    default: {
                        break;
                    }
                }
                break;
            }
            case 0x0b: {
                // Key 0xB1 here gives two unsigned bytes and key 0xB2 gives one. A packet too
                // short for them gets no callback, unlike the same keys in group 0x0a, which send
                // an empty reply.
                switch (l2[2]) {
                    case (byte) 0xB1: {
                        if (l2.length >= 7) {
                            int step = l2[5] & 0xFF;
                            int sleep = l2[6] & 0xFF;
                            listener.onReceive(l2[2], true, step, sleep);
                        }
                        break;
                    }
                    case (byte) 0xB2: {
                        if (l2.length >= 6) {
                            int day = l2[5] & 0xFF;
                            listener.onReceive(l2[2], true, day);
                        }
                        break;
                    }
                    default: {
                        listener.onReceive(l2[2], true, "");
                        break;
                    }
                }
                break;
            }
            case 0x0c: {
                switch (l2[2]) {
                    case (byte) 0xC7: {
                        listener.onReceive(l2[2], true, "");
                        break;
                    }
                    case (byte) 0xCC: {
                        listener.onReceive(l2[2], true, "");
                        break;
                    }
                    // The boolean is true for any non-zero byte 5. Without it the listener gets
                    // one null argument, because the explicit array stands in as the varargs
                    // array.
                    case (byte) 0xCE: {
                        int cmd = 0x01000000 | (l2[0] << 16 & 0x00FF0000) | (l2[2] << 8 & 0x0000FF00);
                        if (l2.length >= 6) {
                            listener.onReceive(cmd, true, l2[5] != 0);
                        } else {
                            listener.onReceive(cmd, true, new Object[] {null});
                        }
                        break;
                    }
                    default:{
                        int cmd = 0x01000000 | (l2[0] << 16 & 0x00FF0000) | (l2[2] << 8 & 0x0000FF00);
                        listener.onReceive(cmd, true, "");
                        break;
                    }
                }
                break;
            }
            case 0x0d: {
                // Group 0x0d carries remote-control buttons. Keys 0x04 to 0x09 press media or
                // volume keys on the phone before the acknowledgement is sent, and keys 0x01 to
                // 0x03, 0x0a and 0x0b are only acknowledged under their composed codes.
                switch (l2[2]) {
                    case 0x01: {
                        int cmd = 0x01000000 | (l2[0] << 16 & 0x00FF0000) | (l2[2] << 8 & 0x0000FF00);
                        listener.onReceive(cmd, true, "");
                        break;
                    }
                    case 0x02: {
                        int cmd = 0x01000000 | (l2[0] << 16 & 0x00FF0000) | (l2[2] << 8 & 0x0000FF00);
                        listener.onReceive(cmd, true, "");
                        break;
                    }
                    case 0x03: {
                        int cmd = 0x01000000 | (l2[0] << 16 & 0x00FF0000) | (l2[2] << 8 & 0x0000FF00);
                        listener.onReceive(cmd, true, "");
                        break;
                    }
                    case 0x04: {
                        // Keys 0x04 and 0x05 both send PLAY_PAUSE, so both toggle playback.
                        sendMediaKey(context, enableMusicControl, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                        int cmd = 0x01000000 | (l2[0] << 16 & 0x00FF0000) | (l2[2] << 8 & 0x0000FF00);
                        listener.onReceive(cmd, true, "");
                        break;
                    }
                    case 0x05: {
                        sendMediaKey(context, enableMusicControl, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                        int cmd = 0x01000000 | (l2[0] << 16 & 0x00FF0000) | (l2[2] << 8 & 0x0000FF00);
                        listener.onReceive(cmd, true, "");
                        break;
                    }
                    case 0x06: {
                        sendMediaKey(context, enableMusicControl, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                        int cmd = 0x01000000 | (l2[0] << 16 & 0x00FF0000) | (l2[2] << 8 & 0x0000FF00);
                        listener.onReceive(cmd, true, "");
                        break;
                    }
                    case 0x07: {
                        sendMediaKey(context, enableMusicControl, KeyEvent.KEYCODE_MEDIA_NEXT);
                        int cmd = 0x01000000 | (l2[0] << 16 & 0x00FF0000) | (l2[2] << 8 & 0x0000FF00);
                        listener.onReceive(cmd, true, "");
                        break;
                    }
                    case 0x08: {
                        // Volume keys are handled by controlMusic through AudioManager instead of
                        // being sent as media key events.
                        sendMediaKey(context, enableMusicControl, KeyEvent.KEYCODE_VOLUME_UP);
                        int cmd = 0x01000000 | (l2[0] << 16 & 0x00FF0000) | (l2[2] << 8 & 0x0000FF00);
                        listener.onReceive(cmd, true, "");
                        break;
                    }
                    case 0x09: {
                        sendMediaKey(context, enableMusicControl, KeyEvent.KEYCODE_VOLUME_DOWN);
                        int cmd = 0x01000000 | (l2[0] << 16 & 0x00FF0000) | (l2[2] << 8 & 0x0000FF00);
                        listener.onReceive(cmd, true, "");
                        break;
                    }
                    case 0x0a: {
                        int cmd = 0x01000000 | (l2[0] << 16 & 0x00FF0000) | (l2[2] << 8 & 0x0000FF00);
                        listener.onReceive(cmd, true, "");
                        break;
                    }
                    case 0x0b: {
                        int cmd = 0x01000000 | (l2[0] << 16 & 0x00FF0000) | (l2[2] << 8 & 0x0000FF00);
                        listener.onReceive(cmd, true, "");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 0x0e: {
                listener.onReceive(l2[2], true, "");
                break;
            }
            case 0x0f: {
                listener.onReceive(l2[2], true, "");
                break;
            }
            case 0x12: {
                // handleTemperaturePacket routes on the packet key and may keep state across
                // packets of one session.
                handleTemperaturePacket(packet, listener);
                break;
            }
            case 0x14: {
                switch (l2[2]) {
                    // Key 0x02 reads a signed status byte, an int at 6 and a flag at 10. Each
                    // further value is appended only when l2 reaches it: an unsigned 32-bit value
                    // at 11 (needs 15 bytes), one byte at 15 (needs 16) and a 24-bit value at 16
                    // (needs 19).
                    case 0x02:
                        if (l2.length >= 11) {
                            byte status = l2[5];
                            int valid = DataCodec.ByteReader.readInt(l2, 6);
                            boolean hasGps = l2[10] == 1;
                            List<Object> params = new ArrayList<>();
                            params.add((int) status);
                            params.add(valid);
                            params.add(hasGps);
                            if (l2.length >= 15) {
                                long utc = DataCodec.ByteReader.readUnsignedInt(l2, 11);
                                params.add(utc);
                            }
                            if (l2.length >= 16) {
                                int utcOffset = l2[15] & 0xFF;
                                params.add(utcOffset);
                            }
                            if (l2.length >= 19) {
                                int speed = DataCodec.ByteReader.readInt24(l2, 16);
                                params.add(speed);
                            }
                            // The list becomes the varargs array, so the listener sees three to
                            // six separate arguments depending on the packet length.
                            listener.onReceive(l2[2], true, params.toArray());
                        } else {
                            listener.onReceive(l2[2], true, "");
                        }
                        break;
                    case 0x04:
                        if (l2.length >= 10) {
                            // Two 16-bit values with the high byte first, plus a flag that is true
                            // only for the value 1.
                            int status = (l2[5] << 8 & 0xFF00) | (l2[6] & 0xFF);
                            int interval = (l2[7] << 8 & 0xFF00) | (l2[8] & 0xFF);
                            boolean enable = l2[9] == 1;
                            listener.onReceive(l2[2], true, status, interval, enable);
                        } else {
                            listener.onReceive(l2[2], true, "");
                        }
                        break;
                    case 0x06: {
                        if (l2.length >= 10) {
                            byte status = l2[5];
                            // Four bytes combine into a 32-bit value with the high byte first. For
                            // example, 00 00 0E 10 gives 3600. A top byte of 0x80 or more makes it
                            // negative.
                            int interval = (l2[6] << 24 & 0xFF000000) | (l2[7] << 16 & 0x00FF0000) | (l2[8] << 8 & 0x0000FF00) | (l2[9] & 0xFF);
                            listener.onReceive(l2[2], true, (int) status, interval);
                        } else {
                            listener.onReceive(l2[2], true, "");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 0x15: {
                switch (l2[2]) {
                    // In group 0x15 only key 1 is acknowledged. Every other key is dropped.
                    case 1: {
                        listener.onReceive(l2[2], true, "");
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 0x16: {
                // handleDialPacket reads l2 and replies under codes that carry a sub-command in
                // the low byte.
                handleDialPacket(l2, listener);
                break;
            }
            case 0x19: {
                // handleDeviceState receives the raw frame and reads it at offsets 8, 10 and 13
                // onward.
                handleDeviceState(data, listener);
                break;
            }
            default: {
                // For any other group, the payload after the five header bytes is copied and
                // passed as a single byte[] argument, or an empty string when there is no payload.
                if (l2.length > 5) {
                    byte[] bytes = new byte[l2.length - 5];
                    System.arraycopy(l2, 5, bytes, 0, bytes.length);
                    listener.onReceive(l2[2], true, new Object[] {bytes});
                } else {
                    listener.onReceive(l2[2], true, "");
                }
                break;
            }
        }
    }

    /**
     * Handles group 1 replies using the same l2 array, routing on the key byte at index 2. Several
     * keys update process-wide settings in Utils instead of, or as well as, calling the listener.
     */
    private void parseDeviceInfo(byte[] data, IReceiveListener listener) {
        switch (data[2]) {
            case 20: {
                // Key 20 sends no callback and only resets the four transport settings to -1.
                Utils.setDefaultMtu(-1);
                Utils.setGpsType(-1);
                Utils.setWeatherProtocol(-1);
                Utils.setFlashTransmitMode(-1);
                break;
            }
            case 19: {
                if (data.length >= 12) {
                    // The display string uses the signed bytes, so a part of 0x80 or more prints
                    // as negative, while deviceVersionInt masks them. For example, bytes 1, 2, 3
                    // give "v1.2.3" and 0x010203 = 66051.
                    String deviceVersion = "v" + data[5] + "." + data[6] + "." + data[7];
                    int buildVersion = data[8];
                    // '&' binds tighter than '|', so each shifted byte is masked before the three
                    // are combined into a 24-bit value.
                    int hardwareVersion = 0x00FF0000 & (data[9] << 16) | 0x0000FF00 & (data[10] << 8) | data[11] & 0xFF;
                    int deviceVersionInt = (data[5] & 0xFF) << 16 | (data[6] & 0xFF) << 8 | (data[7] & 0xFF);
                    Utils.setFirmwareVersion(deviceVersionInt, buildVersion, hardwareVersion);
                    // A four-part resource version needs bytes 12..15. Without it the stored
                    // resource version becomes -1 and the listener gets one argument fewer.
                    if (data.length >= 16) {
                        String resourceVersion = "v" + data[12] + "." + data[13] + "." + data[14] + "." + data[15];
                        int resourceVersionInt = (data[12] & 0xFF) << 24 | (data[13] & 0xFF) << 16 | (data[14] & 0xFF) << 8 | (data[15] & 0xFF);
                        Utils.setResourceVersion(resourceVersionInt);
                        listener.onReceive(data[2], true, deviceVersion, buildVersion, hardwareVersion, resourceVersion);
                    } else {
                        Utils.setResourceVersion(-1L);
                        listener.onReceive(data[2], true, deviceVersion, buildVersion, hardwareVersion);
                    }
                } else {
                    // A reply too short for the firmware fields clears the stored versions to -1
                    // and sends an empty reply.
                    Utils.setFirmwareVersion(-1, -1, -1);
                    listener.onReceive(data[2], true, "");
                }
                break;
            }
            case 21: {
                // Each setting is read only if l2 reaches its index and is -1 otherwise. Byte 5 is
                // not read, and the MTU is a 16-bit value from bytes 6..7.
                int defaultMtu = data.length > 7 ? (data[6] & 0xFF) << 8 | (data[7] & 0xFF) : -1;
                int gpsType = data.length > 8 ? data[8] & 0xFF : -1;
                int weatherProto = data.length > 9 ? data[9] & 0xFF : -1;
                int transmitMode = data.length > 10 ? data[10] & 0xFF : -1;
                Utils.setDefaultMtu(defaultMtu);
                Utils.setGpsType(gpsType);
                Utils.setWeatherProtocol(weatherProto);
                Utils.setFlashTransmitMode(transmitMode);
                Logger.verbose("KCT", "DeviceDefaultMtu=" + defaultMtu + ", GPS Type=" + gpsType + ", WeatherProto=" + weatherProto + ", FlashTransmitMode=" + transmitMode);
                break;
            }
            case 25: {
                // These replies start with only the group in the code and add the key byte as bits
                // 8..15 when calling the listener.
                int cmd = 0x01000000 | (data[0] << 16 & 0x00FF0000);
                int battery = -1;
                short bt = -1;
                short temperature = -1;
                // The three values are read only when l2 has at least nine bytes. Otherwise all
                // three stay -1.
                if (data.length >= (5 + 4)) {
                    battery = DataCodec.ByteReader.readUnsignedShort(data, 5);
                    bt = DataCodec.ByteReader.readShort(data, 6);
                    temperature = DataCodec.ByteReader.readShort(data, 7);
                }
                listener.onReceive(cmd | (data[2] << 8 & 0x0000FF00), true, battery, (int) bt, (int) temperature);
                break;
            }
            case 29: {
                int cmd = 0x01000000 | (data[0] << 16 & 0x00FF0000);
                boolean success = false;
                if (data.length > 5) {
                    // Only a byte value of exactly 1 counts as success, and a missing byte counts
                    // as failure.
                    success = data[5] == 1;
                }
                listener.onReceive(cmd | (data[2] << 8 & 0x0000FF00), true, success);
                break;
            }
            case 27: {
                int cmd = 0x01000000 | (data[0] << 16 & 0x00FF0000);
                boolean success = false;
                if (data.length > 5) {
                    success = data[5] == 1;
                }
                listener.onReceive(cmd | (data[2] << 8 & 0x0000FF00), true, success);
                break;
            }
            case 17:
                if (data.length >= 6) {
                    // The status byte is passed signed, so values above 0x7F arrive negative.
                    byte status = data[5];
                    listener.onReceive(data[2], true, (int) status);
                } else {
                    listener.onReceive(data[2], true, "");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Does nothing unless music control is enabled. Otherwise it sends a key press as a DOWN event
     * followed by an UP event with the same timestamps, built from the current uptime the way a
     * hardware button would report it.
     */
    private void sendMediaKey(Context context, boolean enableMusicControl, int keyCode) {
        if (!enableMusicControl) {
            return;
        }
        long time = SystemClock.uptimeMillis();
        KeyEvent keyEvent = new KeyEvent(time, time, KeyEvent.ACTION_DOWN, keyCode, 0);
        controlMusic(context, keyEvent);
        // changeAction copies the DOWN event with only the action changed, so both halves carry
        // the same key code and times.
        controlMusic(context, KeyEvent.changeAction(keyEvent, KeyEvent.ACTION_UP));
    }

    /**
     * Sends the key through AudioManager. Volume up and down act only on the DOWN event, so a
     * press-and-release pair changes the music volume exactly one step, and mute acts only on UP.
     * Other keys are dispatched as media key events. A missing audio service is logged and the key
     * is dropped.
     */
    private void controlMusic(Context context, KeyEvent event) {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager == null) {
            Logger.warn(TAG, "controlMusic failure: getSystemService(Context.AUDIO_SERVICE) return null");
            return;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_SHOW_UI);
                }
                break;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI);
                }
                break;
            }
            case KeyEvent.KEYCODE_VOLUME_MUTE: {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // ADJUST_MUTE needs API 23, so older systems only log a warning and leave the
                    // volume alone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_MUTE,
                                AudioManager.FLAG_SHOW_UI);
                    } else {
                        Logger.warn(TAG, "controlMusic: adjustStreamVolume ADJUST_MUTE failure: android api < 23 not supported");
                    }
                }
                break;
            }
            default: {
                // dispatchMediaKeyEvent needs API 19. Older systems log and drop the key.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mAudioManager.dispatchMediaKeyEvent(event);
                } else {
                    Logger.warn(TAG, "controlMusic: dispatchMediaKeyToAudioService failure: android api 18 not supported");
                }
                break;
            }
        }
    }

    /**
     * Reads the raw frame: byte 10 is the key used for routing, byte 8 goes into bits 16..23 of
     * the composed code, and payload bytes start at 13. Some keys answer with the raw byte from
     * offset 10, others with the composed code.
     */
    private void parseStatus(byte[] data, IReceiveListener listener) {
        int status = data[10] & 0xFF;
        int cmd = 0x01000000 | (data[8] << 16 & 0x00FF0000) | (data[10] << 8 & 0x0000FF00);
        switch (status) {
            case 0x15: {
                listener.onReceive(cmd, true, "");
                break;
            }

            case 0x41: {
                if (data.length >= 15) {
                    int delayedBt = data[13];
                    int useLightSleep = data[14];
                    // Both values are passed as signed bytes, without masking.
                    listener.onReceive(data[10], true, delayedBt, useLightSleep);
                } else {
                    listener.onReceive(data[10], true, "");
                }
                break;
            }

            case 0x43:
            case 0x45: {
                if (data.length >= 14) {
                    // Keys 0x43 and 0x45 report one unsigned byte from offset 13, or an empty
                    // reply when the frame is shorter than 14 bytes.
                    int gEnable = data[13] & 0xFF;
                    listener.onReceive(data[10], true, gEnable);
                } else {
                    listener.onReceive(data[10], true, "");
                }
                break;
            }

            case 0x46:
            case 0x47:
            case 0x48: {
                listener.onReceive(data[10], true, "");
                break;
            }

            case 0x49:
            case 0x4A:
            case 0x4B:
            case 0x4C:
            case 0x4D:
            {
                listener.onReceive(data[10], true, "");
                break;
            }

            case 0x4E: {
                listener.onReceive(data[10], true, "");
                break;
            }

            case 0x4F:
            case 0x50:
            {
                listener.onReceive(data[10], true, "");
                break;
            }

            case 0x51: {
                // The key byte of the code is cleared and replaced with 0x52, so for example
                // 0x01xx5100 becomes 0x01xx5200 with the other bytes unchanged.
                listener.onReceive(cmd & ~0xFF00 | 0x5200, true, "");
                break;
            }

            case 0x52: {
                if (data.length > 13) {
                    // Everything from offset 13 to the end is passed as one byte[] argument. A
                    // frame without it passes one null argument.
                    byte[] status0 = new byte[data.length - 13];
                    System.arraycopy(data, 13, status0, 0, status0.length);
                    listener.onReceive(cmd, true, new Object[] {status0});
                } else {
                    listener.onReceive(cmd, true, new Object[] {null});
                }
                break;
            }

            case 0x53: {
                listener.onReceive(cmd & ~0xFF00 | 0x5400, true, "");
                break;
            }

            case 0x54: {
                if (data.length > 17) {
                    int total = data[13] & 0xFF;
                    // The version is three unsigned bytes joined with dots. For example 1, 0, 12
                    // give "1.0.12". The frame must have more than 17 bytes.
                    String alarmVer = (data[14] & 0xFF) + "." + (data[15] & 0xFF) + "." + (data[16] & 0xFF);
                    listener.onReceive(cmd, true, total, alarmVer);
                } else {
                    listener.onReceive(cmd, true, "");
                }
                break;
            }

            case 0x55: {
                // Key 0x55 is answered under key 0x56, with the fixed value true.
                listener.onReceive(cmd & ~0xFF00 | 0x5600, true, true);
                break;
            }

            case 0x56: {
                if (data.length >= 14) {
                    // True for any non-zero byte at offset 13, and one null argument when the
                    // frame is too short.
                    listener.onReceive(cmd, true, data[13] != 0);
                } else {
                    listener.onReceive(cmd, true, new Object[] {null});
                }
                break;
            }

            default: {
                listener.onReceive(cmd, true, "");
                break;
            }
        }
    }

    /**
     * One sleep interval built from a date and a clock time. start and end begin as copies of base
     * and are adjusted separately as the next entry and any midnight crossing are known.
     */
    private class SleepWindow {
        private Calendar base;
        private Calendar start;
        private Calendar end;
        private int mode;

        public SleepWindow(int year, int month, int date, int mode, int hour, int minute) {
            base = Calendar.getInstance();
            base.set(Calendar.YEAR, year);
            // Calendar months count from 0, so the month byte is lowered by one. Seconds and
            // milliseconds are zeroed so timestamps fall on whole minutes.
            base.set(Calendar.MONTH, month - 1);
            base.set(Calendar.DAY_OF_MONTH, date);
            base.set(Calendar.HOUR_OF_DAY, hour);
            base.set(Calendar.MINUTE, minute);
            base.set(Calendar.SECOND, 0);
            base.set(Calendar.MILLISECOND, 0);
            this.mode = mode;
            setStart(hour, minute);
            setEnd(hour, minute);
        }

        /**
         * Clones base the first time, then changes only the hour and minute, so the date part
         * stays as base or as last aligned.
         */
        private void setStart(int hour, int minute) {
            if (start == null) {
                start = (Calendar) base.clone();
            }
            start.set(Calendar.HOUR_OF_DAY, hour);
            start.set(Calendar.MINUTE, minute);
        }

        private void setEnd(int hour, int minute) {
            if (end == null) {
                end = (Calendar) base.clone();
            }
            end.set(Calendar.HOUR_OF_DAY, hour);
            end.set(Calendar.MINUTE, minute);
        }

        /**
         * Copies year and day of year from c while keeping hour and minute. This moves the window
         * onto the date of an earlier window that crossed midnight.
         */
        private void alignStart(Calendar c) {
            start.set(Calendar.YEAR, c.get(Calendar.YEAR));
            start.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR));
        }

        private void alignEnd(Calendar c) {
            end.set(Calendar.YEAR, c.get(Calendar.YEAR));
            end.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR));
        }
    }

    /**
     * Maps packet keys to fixed reply codes. -0x6F and -0x6E are the ints that bytes 0x91 and 0x92
     * widen to. Keys 0x90 and 0x91 share -0x6F: 0x90 sends an empty string and 0x91 sends one null
     * argument. Other keys are dropped.
     */
    private void handleWatchAck(CommandPacket packet, IReceiveListener listener) {
        switch (packet.getKey()) {
            case 0x90: {
                listener.onReceive(-0x6F, true, "");
                break;
            }
            case 0x91: {
                listener.onReceive(-0x6F, true, new Object[] {null});
                break;
            }
            case 0x92: {
                listener.onReceive(-0x6E, true, "");
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Routes temperature packets by key. Keys 2 and 4 collect records over several packets of one
     * session and report on the last one. Keys 3 and 5 report a single reading from one packet,
     * and the rest are acknowledgements or small settings replies under fixed codes.
     */
    private void handleTemperaturePacket(CommandPacket packet, IReceiveListener listener) {
        switch (packet.getKey()) {
            case 1: {
                listener.onReceive(17957376, true, "");
                break;
            }
            case 2:
            case 4: {
                // A packet from a different session starts over, discarding anything collected for
                // the earlier one.
                if (temperatureParser == null || temperatureParser.getSessionId() != packet.getSessionId()) {
                    temperatureParser = new TemperatureParser(packet.getSessionId());
                    temperatureRecords = null;
                }
                List<TemperatureRecord> temperatureList = temperatureParser.parse(packet);
                if (temperatureList != null) {
                    if (temperatureRecords == null) {
                        temperatureRecords = new ArrayList<>();
                    }
                    temperatureRecords.addAll(temperatureList);
                }
                // While more packets are announced, records are only stored, and the listener is
                // called after the final packet.
                if (packet.hasMore()) {
                    break;
                }
                List<HashMap<String, Object>> result = null;
                if (temperatureRecords != null) {
                    result = new ArrayList<>();
                    for (TemperatureRecord r: temperatureRecords) {
                        // Each record becomes an anonymous HashMap subclass filled in its
                        // initializer, with the timestamp in whole seconds.
                        result.add(new HashMap<String, Object>() {{
                            put("temperature", r.temperature);
                            put("timestamp", r.timestamp.getTime() / 1000);
                            put("mode", r.mode);
                            put("surfaceTemperature", r.surfaceTemperature);
                            put("ambientTemperature", r.ambientTemperature);
                        }});
                    }
                }
                // State is cleared before the callback, so the next session starts clean even if
                // the listener throws.
                temperatureParser = null;
                temperatureRecords = null;
                listener.onReceive(17957376, true, result);
                break;
            }
            case 3:
            case 5: {
                TemperatureParser p = new TemperatureParser(packet.getSessionId());
                List<TemperatureRecord> temperatureList = p.parse(packet);
                if (temperatureList != null) {
                    // Only the first parsed record is reported. A null parse result sends five
                    // null arguments instead.
                    TemperatureRecord r = temperatureList.get(0);
                    listener.onReceive(17957632, true, r.temperature, r.timestamp.getTime() / 1000, r.mode, r.surfaceTemperature, r.ambientTemperature);
                }
                else {
                    listener.onReceive(17957632, true, null, null, null, null, null);
                }
                break;
            }
            case 6: {
                listener.onReceive(17958656, true, "");
                break;
            }
            case 7: {
                byte[] value = packet.getValueData();
                // An empty value counts as enabled. Otherwise only a first byte of 0x01 does.
                listener.onReceive(17958656, true, value.length > 0 ? value[0] == 0x01 : true);
                break;
            }
            case 8: {
                listener.onReceive(17959168, true, "");
                break;
            }
            case 9: {
                byte[] value = packet.getValueData();
                HashMap<String, Object> map = null;
                // The six bytes are an enable flag, start hour and minute, end hour and minute,
                // and an interval. Fewer bytes send a null map.
                if (value.length >= 6) {
                    boolean enabled = value[0] != 0;
                    int startHour = value[1] & 0xFF;
                    int startMinute = value[2] & 0xFF;
                    int endHour = value[3] & 0xFF;
                    int endMinute = value[4] & 0xFF;
                    int interval = value[5] & 0xFF;
                    map = new HashMap<String, Object>();
                    map.put("enable", enabled);
                    map.put("startHour", startHour);
                    map.put("startMin", startMinute);
                    map.put("endHour", endHour);
                    map.put("endMin", endMinute);
                    map.put("interval", interval);
                }
                listener.onReceive(17959168, true, map);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Gathers sport records for one session id over as many packets as the device sends. On the
     * last packet it checks each record's announced list sizes, converts the valid records to
     * maps, resets the session state and reports the list.
     */
    private void handleGpsPacket(CommandPacket packet, IReceiveListener listener) {
        // A new session id starts a fresh result and parser and forgets the packets counted for
        // the earlier session.
        if (sportParser == null || sportParser.getSessionId() != packet.getSessionId()) {
            sportData = new SportResult();
            sportParser = new SportParser(packet.getSessionId(), sportData);
            rawPackets.clear();
        }
        if (packet.getValueData().length > 0) {
            rawPackets.add(packet);
        }
        List<SportResult.SportRecord> sportRecords = sportParser.parse(packet);
        if (sportRecords != null) {
            sportData.records.addAll(sportRecords);
        }
        if (packet.hasMore()) {
            return;
        }
        ArrayList<HashMap<String, Object>> result = new ArrayList<>();
        for (SportResult.SportRecord record : sportData.records) {
            // Each detail list must match its announced count, with a null count or list counting
            // as 0. The first mismatch logs a warning and skips the whole record, so the listener
            // never sees partly filled details.
            if ((record.gpsNumber == null ? 0 : record.gpsNumber) != (record.gpsList == null ? 0 : record.gpsList.size())) {
                Logger.warn(TAG, "GPS array number not correct: head: " + (record.gpsNumber == null ? 0 : record.gpsNumber) + " list: " + (record.gpsList == null ? "null" : record.gpsList.size()));
                continue;
            }
            if ((record.kilometerSignNumber == null ? 0 : record.kilometerSignNumber) != (record.kilometerSignList == null ? 0 : record.kilometerSignList.size())) {
                Logger.warn(TAG, "kilometerSign array number not correct: head: " + (record.kilometerSignNumber == null ? 0 : record.kilometerSignNumber) + " list: " + (record.kilometerSignList == null ? "null" : record.kilometerSignList.size()));
                continue;
            }
            if ((record.stepsNumber == null ? 0 : record.stepsNumber) != (record.stepsList == null ? 0 : record.stepsList.size())) {
                Logger.warn(TAG, "stepDetail array number not correct: head: " + (record.stepsNumber == null ? 0 : record.stepsNumber) + " list: " + (record.stepsList == null ? "null" : record.stepsList.size()));
                continue;
            }
            if ((record.heartRateNumber == null ? 0 : record.heartRateNumber) != (record.heartRateList == null ? 0 : record.heartRateList.size())) {
                Logger.warn(TAG, "hearRate array number not correct: head: " + (record.heartRateNumber == null ? 0 : record.heartRateNumber) + " list: " + (record.heartRateList == null ? "null" : record.heartRateList.size()));
                continue;
            }
            if ((record.swimDetailNumber == null ? 0 : record.swimDetailNumber) != (record.swimDetailList == null ? 0 : record.swimDetailList.size())) {
                Logger.warn(TAG, "swimDetail array number not correct: head: " + (record.swimDetailNumber == null ? 0 : record.swimDetailNumber) + " list: " + (record.swimDetailList == null ? "null" : record.swimDetailList.size()));
                continue;
            }
            if ((record.frequencyNumber == null ? 0 : record.frequencyNumber) != (record.frequencyList == null ? 0 : record.frequencyList.size())) {
                Logger.warn(TAG, "frequency array number not correct: head: " + (record.frequencyNumber == null ? 0 : record.frequencyNumber) + " list: " + (record.frequencyList == null ? "null" : record.frequencyList.size()));
                continue;
            }
            if ((record.paceNumber == null ? 0 : record.paceNumber) != (record.paceList == null ? 0 : record.paceList.size())) {
                Logger.warn(TAG, "pace array number not correct: head: " + (record.paceNumber == null ? 0 : record.paceNumber) + " list: " + (record.paceList == null ? "null" : record.paceList.size()));
                continue;
            }
            // Any Throwable while building one item, for example a null boxed field being unboxed,
            // is logged and drops only that record.
            try {
                HashMap<String, Object> item = new HashMap<>();
                item.put("type", record.type);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(record.startTime);
                item.put("year", calendar.get(Calendar.YEAR));
                item.put("month", calendar.get(Calendar.MONTH) + 1);
                item.put("day", calendar.get(Calendar.DAY_OF_MONTH));
                item.put("hour", calendar.get(Calendar.HOUR_OF_DAY));
                item.put("minute", calendar.get(Calendar.MINUTE));
                item.put("second", calendar.get(Calendar.SECOND));
                item.put("timestamp", record.startTime.getTime() / 1000);
                item.put("sportTime", record.sportTime);
                item.put("sportDistance", record.distance.longValue());
                item.put("sportCalorie", record.calorie.longValue());
                // Running and swimming records share map keys. Steps fall back to paddlingNumber,
                // and the frequency fields below fall back to swim length, SWOLF and posture. The
                // swim keys further down fall back the other way.
                item.put("sportStep", record.steps != null ? record.steps : record.paddlingNumber);
                item.put("maxHeart", record.maxHeart);
                if (record.maxHeartTime != null) {
                    item.put("maxHeartTimestamp", record.maxHeartTime.getTime() / 1000);
                }
                item.put("avgHeart", record.avgHeart);
                item.put("minHeart", record.minHeart);
                if (record.minHeartTime != null) {
                    item.put("minHeartTimestamp", record.minHeartTime.getTime() / 1000);
                }
                item.put("maxFrequency", (record.maxFrequency != null ? record.maxFrequency : record.swimLength).intValue());
                item.put("avgFrequency", (record.avgFrequency != null ? record.avgFrequency : record.swolf).intValue());
                item.put("minFrequency", (record.minFrequency != null ? record.minFrequency : record.posture).intValue());
                item.put("maxPace", record.maxPace.intValue());
                item.put("avgPace", record.avgPace.intValue());
                item.put("minPace", record.minPace.intValue());

                // Altitude is also given in tenths, cut to 16 bits. For example, 123.4 m becomes
                // 1234, and -5.0 m becomes -50 & 0xFFFF = 65486. The "New" keys carry the plain
                // double.
                item.put("startAltitude", (int) (record.startAltitude * 10.0) & 0xFFFF);
                item.put("startAltitudeNew", record.startAltitude);
                item.put("endAltitude", (int) (record.endAltitude * 10.0) & 0xFFFF);
                item.put("endAltitudeNew", record.endAltitude);
                item.put("gpsNumber", record.gpsNumber);
                item.put("kilometerSignNumber", record.kilometerSignNumber);
                item.put("stepsNumber", record.stepsNumber);
                item.put("heartRateNumber", record.heartRateNumber);
                item.put("swimDetailNumber", record.swimDetailNumber);

                item.put("paddlingNumber", record.paddlingNumber != null ? record.paddlingNumber : record.steps);
                item.put("swimLength", (record.swimLength != null ? record.swimLength : record.maxFrequency).intValue());
                item.put("swimSwolf", (record.swolf != null ? record.swolf : record.avgFrequency).intValue());
                item.put("posture", (record.posture != null ? record.posture : record.minFrequency).intValue());
                item.put("swimDetailNumber", record.swimDetailNumber);

                if (record.frequencyNumber != null) {
                    item.put("frequencyDetailNumber", record.frequencyNumber);
                }
                if (record.paceNumber != null) {
                    item.put("paceDetailNumber", record.paceNumber);
                }

                if (record.gpsList != null) {
                    ArrayList<HashMap<String, Object>> gpsList = new ArrayList<>();
                    for (Location l : record.gpsList) {
                        HashMap<String, Object> loc = new HashMap<>();
                        loc.put("timestamp", l.getTime() / 1000);
                        loc.put("latitude", l.getLatitude());
                        loc.put("longitude", l.getLongitude());
                        loc.put("altitude", (int) (l.getAltitude() * 10.0) & 0xFFFF);
                        loc.put("altitudeNew", l.getAltitude());
                        gpsList.add(loc);
                    }
                    item.put("gpsList", gpsList);
                } else if (record.gpsNumber != null) {
                    item.put("gpsList", null);
                }

                if (record.kilometerSignList != null) {
                    ArrayList<HashMap<String, Object>> kilometerSignList = new ArrayList<>();
                    for (SportResult.SportRecord.KilometerPoint p : record.kilometerSignList) {
                        HashMap<String, Object> sign = new HashMap<>();
                        sign.put("timestamp", p.time.getTime() / 1000);
                        sign.put("latitude", p.location.getLatitude());
                        sign.put("longitude", p.location.getLongitude());
                        sign.put("steps", p.steps);
                        kilometerSignList.add(sign);
                    }
                    item.put("kilometerSignList", kilometerSignList);
                } else if (record.kilometerSignNumber != null) {
                    item.put("kilometerSignList", null);
                }

                if (record.stepsList != null) {
                    ArrayList<HashMap<String, Object>> stepsList = new ArrayList<>();
                    for (SportResult.SportRecord.StepPoint p : record.stepsList) {
                        HashMap<String, Object> step = new HashMap<>();
                        step.put("timestamp", p.time.getTime() / 1000);
                        step.put("steps", p.steps);
                        step.put("distance", p.distance.longValue());
                        stepsList.add(step);
                    }
                    item.put("stepsList", stepsList);
                } else if (record.stepsNumber != null) {
                    item.put("stepsList", null);
                }

                if (record.heartRateList != null) {
                    ArrayList<HashMap<String, Object>> heartList = new ArrayList<>();
                    for (SportResult.SportRecord.HeartPoint p : record.heartRateList) {
                        HashMap<String, Object> heart = new HashMap<>();
                        heart.put("timestamp", p.time.getTime() / 1000);
                        heart.put("hearRate", p.heartRate);
                        heartList.add(heart);
                    }
                    item.put("hearRateList", heartList);
                } else if (record.heartRateNumber != null) {
                    item.put("hearRateList", null);
                }

                if (record.swimDetailList != null) {
                    ArrayList<HashMap<String, Object>> swimDetailList = new ArrayList<>();
                    for (SportResult.SportRecord.SwimPoint p : record.swimDetailList) {
                        HashMap<String, Object> swim = new HashMap<>();
                        swim.put("timestamp", p.time.getTime() / 1000);
                        swim.put("backPaddleNumber", p.backPaddleNumber.intValue());
                        swim.put("breastPaddleNumber", p.breastPaddleNumber.intValue());
                        swim.put("butterflyPaddleNumber", p.butterflyPaddleNumber.intValue());
                        swim.put("freestylePaddleNumber", p.freestylePaddleNumber.intValue());
                        swim.put("medleyPaddleNumber", p.medleyPaddleNumber.intValue());
                        swimDetailList.add(swim);
                    }
                    item.put("swimDetailList", swimDetailList);
                } else if (record.swimDetailNumber != null) {
                    item.put("swimDetailList", null);
                }

                if (record.frequencyList != null) {
                    ArrayList<HashMap<String, Object>> frequencyList = new ArrayList<>();
                    for (SportResult.SportRecord.FrequencyPoint p : record.frequencyList) {
                        HashMap<String, Object> frequency = new HashMap<>();
                        frequency.put("timestamp", p.time.getTime() / 1000);
                        frequency.put("frequency", p.frequency.intValue());
                        frequencyList.add(frequency);
                    }
                    item.put("frequencyList", frequencyList);
                } else if (record.frequencyNumber != null) {
                    item.put("frequencyList", null);
                }

                if (record.paceList != null) {
                    ArrayList<HashMap<String, Object>> paceList = new ArrayList<>();
                    for (SportResult.SportRecord.PacePoint p : record.paceList) {
                        HashMap<String, Object> pace = new HashMap<>();
                        pace.put("timestamp", p.time.getTime() / 1000);
                        pace.put("pace", p.pace.intValue());
                        paceList.add(pace);
                    }
                    item.put("paceList", paceList);
                } else if (record.paceNumber != null) {
                    item.put("paceList", null);
                }

                result.add(item);
            } catch (Throwable t) {
                Logger.warn(TAG, "sport data to map error: " + t);
            }
        }
        sportParser = null;
        sportData = null;
        // A session whose packets carried value bytes but produced no valid records sends an extra
        // empty-string reply before the empty list. The list reply is sent in every case.
        boolean isParseSuccess = !rawPackets.isEmpty();
        rawPackets.clear();
        // The code is built from the packet's command id and key, with the same layout as
        // elsewhere: 0x01, then the id, then the key.
        int cmd = 0x01000000 | (packet.getCommandId() << 16 & 0x00FF0000) | (packet.getKey() << 8 & 0x0000FF00);
        if (result.isEmpty() && isParseSuccess) {
            listener.onReceive(cmd, true, "");
        }
        listener.onReceive(cmd, true, result);
    }

    /**
     * Handles dial replies. Keys 0x02 and 0x04 carry a sub-command at index 6, and the reply code
     * is the composed group and key code with that sub-command in the low byte. For example, group
     * 0x16, key 0x02 and sub-command 0x01 give 0x01160201.
     */
    private void handleDialPacket(byte[] l2, IReceiveListener listener) {
        int cmd = 0x01000000 | (l2[0] << 16 & 0x00FF0000) | (l2[2] << 8 & 0x0000FF00);
        byte controlType;
        byte subCmd;
        switch (l2[2]) {
            case 0x02:
                if (l2.length > 6) {
                    int replyType = cmd | l2[6] & 0xFF;
                    controlType = l2[5];
                    subCmd = l2[6];
                    switch (subCmd) {
                        case 0x02:
                            if (l2.length > 21) {
                                // An id of four bytes, high byte first, then three 16-bit values,
                                // a single byte and a final four-byte value, which is passed
                                // widened to long with its sign. The bytes run to index 21, hence
                                // the length check of more than 21.
                                int dialId = (l2[7] & 0xFF) << 24 | (l2[8] & 0xFF) << 16 | (l2[9] & 0xFF) << 8 | (l2[10] & 0xFF);
                                int maxSize = (l2[11] & 0xFF) << 8 | (l2[12] & 0xFF);
                                int maxCount = (l2[13] & 0xFF) << 8 | (l2[14] & 0xFF);
                                int usedCount = (l2[15] & 0xFF) << 8 | (l2[16] & 0xFF);
                                int defId = l2[17] & 0xFF;
                                int unused1 = (l2[18] & 0xFF) << 24 | (l2[19] & 0xFF) << 16 | (l2[20] & 0xFF) << 8 | (l2[21] & 0xFF);
                                long unused2 = unused1;
                                listener.onReceive(replyType, true, dialId, maxSize, maxCount, usedCount, defId, unused2);
                            } else {
                                Logger.error(TAG, "custom clock dial \u8868\u76d8\u517c\u5bb9\u4fe1\u606f invalid");
                                listener.onReceive(replyType, true, "");
                            }
                            break;
                        case 0x01:
                            if (l2.length > 9) {
                                int dialId = l2[7] & 0xFF;
                                int dialCount = l2[8] & 0xFF;
                                int unused = l2[9] & 0xFF;
                                // Byte 7 is the size of the second id array and byte 8 the size of
                                // the first. Both arrays are read only if every 4-byte id fits.
                                // For example, sizes 1 and 2 give expectedLen 21, so l2 needs 22
                                // bytes: the first array is at 10 and 14, the second at 18.
                                int expectedLen = 9 + dialCount * 4 + dialId * 4;
                                if (l2.length > expectedLen) {
                                    int[] unusedIds = new int[dialCount];
                                    int[] freeIds = new int[dialId];
                                    for (int i = 0; i < dialCount; i++) {
                                        int offset = 10 + i * 4;
                                        unusedIds[i] = (l2[offset] & 0xFF) << 24
                                                | (l2[offset + 1] & 0xFF) << 16
                                                | (l2[offset + 2] & 0xFF) << 8
                                                | (l2[offset + 3] & 0xFF);
                                    }
                                    for (int i = 0; i < dialId; i++) {
                                        int offset = 10 + dialCount * 4 + i * 4;
                                        freeIds[i] = (l2[offset] & 0xFF) << 24
                                                | (l2[offset + 1] & 0xFF) << 16
                                                | (l2[offset + 2] & 0xFF) << 8
                                                | (l2[offset + 3] & 0xFF);
                                    }

                                    listener.onReceive(replyType, true, dialId, dialCount, unused, unusedIds, freeIds);
                                } else {
                                    // When the announced ids do not fit, the counts are still
                                    // reported with two empty arrays.
                                    listener.onReceive(replyType, true, dialId, dialCount, unused, new int[0], new int[0]);
                                }
                            } else {
                                Logger.error(TAG, "custom clock dial \u5f53\u524d\u8868\u76d8\u5217\u8868 invalid");
                                listener.onReceive(replyType, true, "");
                            }
                            break;
                        case 0x00:
                            if (l2.length > 13) {
                                // Three flag bytes, each true when non-zero, followed by a 32-bit
                                // value from bytes 10..13, high byte first.
                                boolean dialEnabled = l2[7] != 0;
                                boolean musicEnabled = l2[8] != 0;
                                boolean extraPower = l2[9] != 0;
                                int flags = (l2[10] & 0xFF) << 24
                                        | (l2[11] & 0xFF) << 16
                                        | (l2[12] & 0xFF) << 8
                                        | (l2[13] & 0xFF);
                                listener.onReceive(replyType, true, dialEnabled, musicEnabled, extraPower, flags);
                            } else {
                                Logger.error(TAG, "custom clock dial \u8868\u76d8\u72b6\u6001\u4fe1\u606f invalid");
                                listener.onReceive(replyType, true, "");
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 0x04:
                if (l2.length > 6) {
                    int replyType = cmd | l2[6] & 0xFF;
                    controlType = l2[5];
                    subCmd = l2[6];
                    switch (subCmd) {
                        // Each result sub-command logs a message for result bytes 0 to 3 and
                        // passes the result byte unmasked to int. A reply without byte 7 gets the
                        // empty reply.
                        case 0x03:
                            if (l2.length > 7) {
                                switch (l2[7]) {
                                    case 0:
                                        Logger.verbose(TAG, "\u63a8\u9001\u65b0\u8868\u76d8\u8fd4\u56de: \u5931\u8d25");
                                        break;
                                    case 1:
                                        Logger.verbose(TAG, "\u63a8\u9001\u65b0\u8868\u76d8\u8fd4\u56de: \u6210\u529f");
                                        break;
                                    case 2:
                                        Logger.verbose(TAG, "\u63a8\u9001\u65b0\u8868\u76d8\u8fd4\u56de: \u8868\u76d8\u5df2\u4f7f\u7528");
                                        break;
                                    case 3:
                                        Logger.verbose(TAG, "\u63a8\u9001\u65b0\u8868\u76d8\u8fd4\u56de: \u7a7a\u95f4\u4e0d\u8db3");
                                        break;
                                    default:
                                        break;
                                }
                                listener.onReceive(replyType, true, (int) (l2[7] & 0xFF));
                            }
                            else {
                                listener.onReceive(replyType, true, "");
                            }
                            break;

                        case 0x02:
                            if (l2.length > 7) {
                                switch (l2[7]) {
                                    case 0:
                                        Logger.verbose(TAG, "\u8bbe\u7f6e\u80cc\u666f\u56fe: \u5931\u8d25");
                                        break;
                                    case 1:
                                        Logger.verbose(TAG, "\u8bbe\u7f6e\u80cc\u666f\u56fe: \u6210\u529f");
                                        break;
                                    case 2:
                                        Logger.verbose(TAG, "\u8bbe\u7f6e\u80cc\u666f\u56fe: \u8868\u76d8\u5df2\u4f7f\u7528");
                                        break;
                                    case 3:
                                        Logger.verbose(TAG, "\u8bbe\u7f6e\u80cc\u666f\u56fe: \u7a7a\u95f4\u4e0d\u8db3");
                                        break;
                                    default:
                                        break;
                                }
                                listener.onReceive(replyType, true, (int) (l2[7] & 0xFF));
                            }
                            else {
                                listener.onReceive(replyType, true, "");
                            }
                            break;

                        case 0x01:
                            if (l2.length > 7) {
                                switch (l2[7]) {
                                    case 0:
                                        Logger.verbose(TAG, "\u5220\u9664\u8868\u76d8: \u5931\u8d25");
                                        break;
                                    case 1:
                                        Logger.verbose(TAG, "\u5220\u9664\u8868\u76d8: \u6210\u529f");
                                        break;
                                    case 2:
                                        Logger.verbose(TAG, "\u5220\u9664\u8868\u76d8: \u8868\u76d8\u5df2\u4f7f\u7528");
                                        break;
                                    case 3:
                                        Logger.verbose(TAG, "\u5220\u9664\u8868\u76d8: \u7a7a\u95f4\u4e0d\u8db3");
                                        break;
                                    default:
                                        break;
                                }
                                listener.onReceive(replyType, true, (int) (l2[7] & 0xFF));
                            }
                            else {
                                listener.onReceive(replyType, true, "");
                            }
                            break;

                        case 0x00:
                            if (l2.length > 7) {
                                switch (l2[7]) {
                                    case 0:
                                        Logger.verbose(TAG, "\u8bbe\u7f6e\u4f7f\u7528\u8868\u76d8: \u5931\u8d25");
                                        break;
                                    case 1:
                                        Logger.verbose(TAG, "\u8bbe\u7f6e\u4f7f\u7528\u8868\u76d8: \u6210\u529f");
                                        break;
                                    case 2:
                                        Logger.verbose(TAG, "\u8bbe\u7f6e\u4f7f\u7528\u8868\u76d8: \u8868\u76d8\u5df2\u4f7f\u7528");
                                        break;
                                    case 3:
                                        Logger.verbose(TAG, "\u8bbe\u7f6e\u4f7f\u7528\u8868\u76d8: \u7a7a\u95f4\u4e0d\u8db3");
                                        break;
                                    default:
                                        break;
                                }
                                listener.onReceive(replyType, true, (int) (l2[7] & 0xFF));
                            }
                            else {
                                Logger.error(TAG, "custom clock dial \u8bbe\u7f6e\u4f7f\u7528\u8868\u76d8 invalid");
                                listener.onReceive(replyType, true, "");
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the raw frame: byte 10 is the key and goes into bits 8..15 of the code, byte 8 goes
     * into bits 16..23, and payload bytes begin at 13. Keys other than 1, 3, 4 and 5 produce no
     * callback.
     */
    private void handleDeviceState(byte[] data, IReceiveListener listener) {
        int key = data[10] & 0xFF;
        int cmd = 0x01000000 | (data[8] << 16 & 0x00FF0000) | (data[10] << 8 & 0x0000FF00);
        switch (key) {
            case 1: {
                // A full status needs 24 bytes: a 16-bit battery value, two status bytes, six date
                // and time bytes and a flag. A shorter frame calls the listener with no extra
                // arguments.
                if (data.length >= 24) {
                    int battery = DataCodec.ByteReader.readUnsignedShort(data, 13);
                    int charge = data[15] & 0xFF;
                    int sos = data[16] & 0xFF;
                    int year = 2000 + (data[17] & 0xFF);
                    int month = data[18] & 0xFF;
                    int day = data[19] & 0xFF;
                    int hour = data[20] & 0xFF;
                    int minute = data[21] & 0xFF;
                    int second = data[22] & 0xFF;
                    // The six fields are also given as one timestamp in whole seconds.
                    long time = Utils.toCalendar(year, month, day, hour, minute, second).getTimeInMillis() / 1000L;
                    // charging is true when the byte is 0.
                    boolean charging = data[23] == 0;
                    listener.onReceive(cmd, true, battery, charge, sos, year, month, day, hour, minute, second, time, charging);
                } else {
                    listener.onReceive(cmd, true);
                }
                break;
            }
            case 3: {
                // Key 3 is reported under key 4. The key byte is cleared and 0x04 put in its
                // place.
                cmd &= 0xFFFF00FF;
                cmd |= 0x00000400;
                listener.onReceive(cmd, true);
                break;
            }
            case 4: {
                if (data.length >= 16) {
                    int interval = DataCodec.ByteReader.readUnsignedShort(data, 13);
                    // enable is true when byte 15 is 0, the same reading as the charging flag
                    // above.
                    boolean enable = data[15] == 0;
                    listener.onReceive(cmd, true, interval, enable);
                } else {
                    listener.onReceive(cmd, true);
                }
                break;
            }
            case 5: {
                listener.onReceive(cmd, true);
                break;
            }
        }
    }

    /**
     * Parses text commands such as "GET,13,..." by walking nested maps from the command tokens to
     * a handler. Several handlers join pages of a transfer in the StringBuffer fields, and
     * pendingRecords is one scratch list shared by the record handlers and cleared after each
     * delivery. deviceStatus is replaced by the device-info reply and read back through
     * getProtocolVersion, so replies parsed before it arrives fall back to guessed formats.
     */
    private static class MtkParser {
        public DeviceStatusInfo deviceStatus = new DeviceStatusInfo();

        /**
         * Buffer of step-detail text (GET,11) gathered across pages. It is cleared on the first
         * page of a legacy transfer, after delivery and on a bad page.
         */
        private StringBuffer sportBuffer = new StringBuffer();
        /**
         * Buffer of sleep text (GET,13) with the same page and clearing rules as sportBuffer.
         */
        private StringBuffer sleepBuffer = new StringBuffer();
        /**
         * Buffer of sport-detail text (GET,18). It is reset when page "1" or a single-packet
         * record arrives, and after each delivery.
         */
        private StringBuffer trackBuffer = new StringBuffer();
        /**
         * Scratch list shared by the step, heart-rate, oxygen and blood-pressure handlers. The
         * listener receives this same object, which is cleared right after the callback.
         */
        private ArrayList<HashMap<String, Object>> pendingRecords = new ArrayList<HashMap<String, Object>>();

        private final Map<String, Object> handlerMap = new HashMap<String, Object>();

        private interface MtkHandler {
            void handle(String original, String[] tokens, IReceiveListener listener);
        }

        /**
         * Builds a tree whose first level is the first command token. "RET" goes one level deeper
         * to "SET" and then to the key, so lookups descend up to three levels. "PS" maps directly
         * to handlers at the second level.
         */
        private MtkParser() {
            HashMap<String, Object> getHandlers = new HashMap<>();
            getHandlers.put("0", new DeviceInfoHandler());
            getHandlers.put("1", new ActivityRecordHandler());
            getHandlers.put("2", new SportRecordHandler());
            getHandlers.put("3", new SleepRecordHandler());
            getHandlers.put("10", new StepRecordHandler());
            getHandlers.put("11", new StepDetailHandler());
            getHandlers.put("12", new SleepSummaryHandler());
            getHandlers.put("13", new PacketStatusHandler());
            getHandlers.put("14", new HeartRateHandler());
            getHandlers.put("15", new AlarmListHandler());
            getHandlers.put("17", new CommandResultHandler());
            getHandlers.put("18", new SportDetailHandler());
            getHandlers.put("51", new BloodPressureHandler());
            getHandlers.put("52", new OxygenHandler());
            handlerMap.put("GET", getHandlers);
            HashMap<String, Object> setHandlers = new HashMap<>();
            setHandlers.put("10", new SetUserProfileHandler());
            setHandlers.put("13", new SetAlarmsHandler());
            setHandlers.put("14", new SetSedentaryHandler());
            setHandlers.put("35", new SetTimeHandler());
            setHandlers.put("40", new SetNotifyHandler());
            setHandlers.put("41", new SetSwitchHandler());
            setHandlers.put("43", new SetVersionHandler());
            handlerMap.put("SET", setHandlers);
            HashMap<String, Object> sendHandlers = new HashMap<>();
            sendHandlers.put("10", new SendSportHandler());
            sendHandlers.put("11", new SendStepRecordHandler());
            sendHandlers.put("12", new SendTrackHandler());
            sendHandlers.put("51", new SendNotifyHandler());
            sendHandlers.put("52", new SendStatusHandler());
            handlerMap.put("SEND", sendHandlers);
            HashMap<String, Object> retHandlers = new HashMap<>();
            HashMap<String, Object> retSetHandlers = new HashMap<>();
            retSetHandlers.put("10", new SetAckHandler10());
            retSetHandlers.put("13", new SetStringHandler13());
            retSetHandlers.put("14", new SetStringHandler14());
            retSetHandlers.put("15", new SetAckHandler15());
            retSetHandlers.put("23", new SetAckHandler23());
            retSetHandlers.put("35", new SetAckHandler35());
            retSetHandlers.put("40", new SetStringHandler40());
            retSetHandlers.put("52", new RetSwitchHandler52());
            retHandlers.put("SET", retSetHandlers);
            handlerMap.put("RET", retHandlers);
            HashMap<String, Object> psHandlers = new HashMap<>();
            psHandlers.put("SET", new PsSetHandler());
            psHandlers.put("RET", new PsRetHandler());
            psHandlers.put("GET", new PsGetHandler());
            handlerMap.put("PS", psHandlers);
        }

        /**
         * Builds a fresh DeviceStatusInfo and a string map from the device-info line. parts[2] is
         * the name and parts[3] a decimal protocol version. The meaning of parts[4] onward depends
         * on version thresholds (1.091, 1.1, 2.0, 2.01) and, near 2.0, on whether the line has
         * exactly 10 or 14 fields. Fields that are absent keep their defaults.
         */
        private class DeviceInfoHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                DeviceStatusInfo newInfo = new DeviceStatusInfo();
                String name;
                if (parts.length > 2) {
                    name = parts[2];
                    newInfo.name = name;
                } else {
                    name = "";
                }
                String protocolVersionString;
                if (parts.length > 3) {
                    protocolVersionString = parts[3];
                    try {
                        // An unparseable version leaves protocolVersion null. Then the
                        // version-dependent block is skipped and only the name and raw version
                        // text carry real values.
                        newInfo.protocolVersion = Double.parseDouble(protocolVersionString);
                    } catch (Throwable ignored) {
                        Logger.error("KCTBluetoothCommand", "MTK device protocol version (" + protocolVersionString + ") format error");
                    }
                } else {
                    protocolVersionString = "";
                }
                String numOfStepDataLegacy = "0";
                String numOfStepBurstDataLegacy = "0";
                String numOfStepData = "0";
                String numOfSleepDataLegacy = "0";
                String numOfSleepChunkDataLegacy = "0";
                String numOfSleepData = "0";
                String numOfHeartRateDataLegacy = "0";
                String hasSim = "";
                String goalDistance = "";
                String goalConsume = "";
                String goalDuration = "";
                String display = "";
                String pedometer = "0";
                String sleep = "0";
                String heart = "0";
                String sit = "0";
                String goal = "";
                String sex = "";
                String height = "";
                String weight = "";
                String birth = "";
                String alarm = "";
                String alertType = "";
                String battery = "";
                String btAddress = "";
                String softwareVersion = "";
                String bloodPressure = "";
                String oxygen = "";
                String adaptList = "";
                String crc = "";
                String heartSet = "";
                String drinkSet = "";
                String motionSet = "";
                if (newInfo.protocolVersion != null) {
                    if (parts.length > 4) {
                        // Below 1.1, parts[4] is a legacy step count. From 1.1 it is the display
                        // field parsed further down.
                        if (newInfo.protocolVersion < 1.1) {
                            numOfStepDataLegacy = parts[4];
                            newInfo.numOfStepDataLegacy = Utils.toInteger(parts[4]);
                        } else {
                            display = parts[4];
                        }
                    }
                    if (parts.length > 5) {
                        if (newInfo.protocolVersion < 1.1) {
                            if (newInfo.protocolVersion < 1.091) {
                                numOfSleepDataLegacy = parts[5];
                                newInfo.numOfSleepDataLegacy = Utils.toInteger(parts[5]);
                            } else {
                                numOfSleepData = parts[5];
                                newInfo.numOfSleepData = Utils.toInteger(parts[5]);
                            }
                        } else if (newInfo.protocolVersion < 2.0) {
                            // From 1.1 up to 2.0, parts[5] is pipe-separated: step count, chunk
                            // count, goal, sex, height and weight. From 2.0, four more subfields
                            // follow: distance, consume and duration goals, and birth.
                            String[] fields5 = parts[5].split("\\|", -1);
                            if (fields5.length > 0) {
                                numOfStepData = fields5[0];
                                newInfo.numOfStepData = Utils.toInteger(fields5[0]);
                            }
                            if (fields5.length > 1) {
                                pedometer = fields5[1];
                                newInfo.numOfStepChunkData = Utils.toInteger(fields5[1]);
                            }
                            if (fields5.length > 2) {
                                goal = fields5[2];
                            }
                            if (fields5.length > 3) {
                                sex = fields5[3];
                            }
                            if (fields5.length > 4) {
                                height = fields5[4];
                            }
                            if (fields5.length > 5) {
                                weight = fields5[5];
                            }
                        } else {
                            String[] fields5 = parts[5].split("\\|", -1);
                            if (fields5.length > 0) {
                                numOfStepData = fields5[0];
                                newInfo.numOfStepData = Utils.toInteger(fields5[0]);
                            }
                            if (fields5.length > 1) {
                                pedometer = fields5[1];
                                newInfo.numOfStepChunkData = Utils.toInteger(fields5[1]);
                            }
                            if (fields5.length > 2) {
                                goal = fields5[2];
                            }
                            if (fields5.length > 3) {
                                sex = fields5[3];
                            }
                            if (fields5.length > 4) {
                                height = fields5[4];
                            }
                            if (fields5.length > 5) {
                                weight = fields5[5];
                            }
                            if (fields5.length > 6) {
                                goalDistance = fields5[6];
                            }
                            if (fields5.length > 7) {
                                goalConsume = fields5[7];
                            }
                            if (fields5.length > 8) {
                                goalDuration = fields5[8];
                            }
                            if (fields5.length > 9) {
                                birth = fields5[9];
                            }
                        }
                    }
                    if (parts.length > 6 && !(newInfo.protocolVersion < 1.1)) {
                        String[] fields6 = parts[6].split("\\|", -1);
                        if (fields6.length > 0) {
                            numOfSleepData = fields6[0];
                            newInfo.numOfSleepData = Utils.toInteger(fields6[0]);
                        }
                        if (fields6.length > 1) {
                            sleep = fields6[1];
                            newInfo.numOfSleepChunkData = Utils.toInteger(fields6[1]);
                        }
                    }
                    if (parts.length > 7) {
                        if (newInfo.protocolVersion < 1.1) {
                            numOfHeartRateDataLegacy = parts[7];
                            newInfo.numOfHeartRateDataLegacy = Utils.toInteger(parts[7]);
                        } else if (!(newInfo.protocolVersion < 2.0) && (!(newInfo.protocolVersion <= 2.01) || parts.length != 14)) {
                            heart = parts[7];
                            newInfo.numOfHeartRateData = Utils.toInteger(parts[7]);
                        }
                    }
                    if (parts.length > 8) {
                        if (newInfo.protocolVersion < 1.1) {
                            numOfStepBurstDataLegacy = parts[8];
                            newInfo.numOfStepChunkDataLegacy = Utils.toInteger(parts[8]);
                        } else if (!(newInfo.protocolVersion < 2.0) && (!(newInfo.protocolVersion <= 2.01) || parts.length != 14)) {
                            // A 2.0 or 2.01 line with exactly 10 fields is short: parts[8] is the
                            // Bluetooth address and parts[9] the software version. For example,
                            // version 2.0 with 10 fields gives heart from 7, address from 8 and
                            // software from 9.
                            if (newInfo.protocolVersion <= 2.01 && parts.length == 10) {
                                btAddress = parts[8];
                            } else {
                                sit = parts[8];
                            }
                        } else {
                            // For 1.1 up to 2.0, and for the 14-field case near 2.0, parts[8] is
                            // heart and the following fields shift: alarm at 9, battery at 10,
                            // address at 11 and software at 12.
                            heart = parts[8];
                            newInfo.numOfHeartRateData = Utils.toInteger(parts[8]);
                        }
                    }
                    if (parts.length > 9) {
                        if (newInfo.protocolVersion < 1.1) {
                            if (newInfo.protocolVersion < 1.091) {
                                numOfSleepChunkDataLegacy = parts[9];
                                newInfo.numOfSleepChunkDataLegacy = Utils.toInteger(parts[9]);
                            }
                        } else if (!(newInfo.protocolVersion < 2.0) && (!(newInfo.protocolVersion <= 2.01) || parts.length != 14)) {
                            if (newInfo.protocolVersion <= 2.01 && parts.length == 10) {
                                softwareVersion = parts[9];
                            } else {
                                // In the full 2.0 layout, parts[9] is a pipe-separated profile:
                                // goal, sex, height, weight, and birth at subfield 7.
                                String[] fields9 = parts[9].split("\\|", -1);
                                if (fields9.length > 0) {
                                    goal = fields9[0];
                                }
                                if (fields9.length > 1) {
                                    sex = fields9[1];
                                }
                                if (fields9.length > 2) {
                                    height = fields9[2];
                                }
                                if (fields9.length > 3) {
                                    weight = fields9[3];
                                }
                                if (fields9.length > 7) {
                                    birth = fields9[7];
                                }
                            }
                        } else {
                            alarm = parts[9];
                        }
                    }
                    if (parts.length > 10) {
                        if (newInfo.protocolVersion < 1.1) {
                            display = parts[10];
                        } else if (!(newInfo.protocolVersion < 2.0) && (!(newInfo.protocolVersion <= 2.01) || parts.length != 14)) {
                            alarm = parts[10];
                        } else {
                            battery = parts[10];
                        }
                    }
                    if (parts.length > 11) {
                        if (!(newInfo.protocolVersion < 2.0) && (!(newInfo.protocolVersion <= 2.01) || parts.length != 14)) {
                            alertType = parts[11];
                        } else {
                            btAddress = parts[11];
                        }
                    }
                    if (parts.length > 12) {
                        if (!(newInfo.protocolVersion < 2.0) && (!(newInfo.protocolVersion <= 2.01) || parts.length != 14)) {
                            battery = parts[12];
                        } else {
                            softwareVersion = parts[12];
                        }
                    }
                    // parts[13] is the SIM flag below 2.0, the alert type in the 14-field case
                    // near 2.0, and otherwise the Bluetooth address.
                    if (parts.length > 13) {
                        if (newInfo.protocolVersion < 1.1) {
                            hasSim = parts[13];
                        } else if (newInfo.protocolVersion < 2.0) {
                            hasSim = parts[13];
                        } else if (newInfo.protocolVersion <= 2.01 && parts.length == 14) {
                            alertType = parts[13];
                        } else {
                            btAddress = parts[13];
                        }
                    }
                    // From version 2.0, fields 14 to 21 hold software version, blood pressure,
                    // oxygen, adapt list, CRC and three settings strings, each taken only if the
                    // line is long enough.
                    if (parts.length > 14 && newInfo.protocolVersion >= 2.0) {
                        softwareVersion = parts[14];
                    }
                    if (parts.length > 15 && newInfo.protocolVersion >= 2.0) {
                        bloodPressure = parts[15];
                    }
                    if (parts.length > 16 && newInfo.protocolVersion >= 2.0) {
                        oxygen = parts[16];
                    }
                    if (parts.length > 17 && newInfo.protocolVersion >= 2.0) {
                        adaptList = parts[17];
                    }
                    if (parts.length > 18 && newInfo.protocolVersion >= 2.0) {
                        crc = parts[18];
                    }
                    if (parts.length > 19 && newInfo.protocolVersion >= 2.0) {
                        heartSet = parts[19];
                    }
                    if (parts.length > 20 && newInfo.protocolVersion >= 2.0) {
                        drinkSet = parts[20];
                    }
                    if (parts.length > 21 && newInfo.protocolVersion >= 2.0) {
                        motionSet = parts[21];
                    }
                    // The display field must give three integers: enabled, width and height. A
                    // non-numeric part leaves screenInfo null.
                    String[] fields = display.split("\\|", -1);
                    if (fields.length >= 3) {
                        Integer first = Utils.toInteger(fields[0]);
                        Integer second = Utils.toInteger(fields[1]);
                        Integer third = Utils.toInteger(fields[2]);
                        if (first != null && second != null && third != null) {
                            newInfo.screenInfo = new DeviceStatusInfo.ScreenInfo();
                            newInfo.screenInfo.enabled = first.intValue() != 0;
                            newInfo.screenInfo.width = second;
                            newInfo.screenInfo.height = third;
                        }
                    }
                } else {
                    // Without a version, these defaults are set again and the rest keep their
                    // initial values.
                    numOfHeartRateDataLegacy = "0";
                    hasSim = "";
                    goalDistance = "";
                    goalConsume = "";
                    goalDuration = "";
                    display = "";
                }

                HashMap<String, Object> infoMap = new HashMap<>();
                infoMap.put("name", name);
                infoMap.put("version", protocolVersionString);
                infoMap.put("numOfStepDataLegacy", numOfStepDataLegacy);
                infoMap.put("numOfStepBurstDataLegacy", numOfStepBurstDataLegacy);
                infoMap.put("numOfStepData", numOfStepData);
                infoMap.put("numOfSleepDataLegacy", numOfSleepDataLegacy);
                infoMap.put("numOfSleepChunkDataLegacy", numOfSleepChunkDataLegacy);
                infoMap.put("numOfSleepData", numOfSleepData);
                infoMap.put("numOfHeartRateDataLegacy", numOfHeartRateDataLegacy);
                infoMap.put("hasSim", hasSim);
                infoMap.put("goalDistance", goalDistance);
                infoMap.put("goalConsume", goalConsume);
                infoMap.put("goalDuration", goalDuration);
                infoMap.put("display", display);
                infoMap.put("pedometer", pedometer);
                infoMap.put("sleep", sleep);
                infoMap.put("heart", heart);
                infoMap.put("sit", sit);
                infoMap.put("goal", goal);
                infoMap.put("sex", sex);
                infoMap.put("height", height);
                infoMap.put("weight", weight);
                infoMap.put("birth", birth);
                infoMap.put("alarm", alarm);
                infoMap.put("alart_type", alertType);
                infoMap.put("battery", battery);
                infoMap.put("bt_address", btAddress);
                infoMap.put("software_version", softwareVersion);
                infoMap.put("bloodpress", bloodPressure);
                infoMap.put("oxygen", oxygen);
                infoMap.put("adaptlist", adaptList);
                infoMap.put("crc", crc);
                infoMap.put("heart_set", heartSet);
                infoMap.put("drink_set", drinkSet);
                infoMap.put("motion_set", motionSet);
                DeviceStatusInfo currentInfo;
                synchronized (this) {
                    // Replaces the shared device status with the new object, which later changes
                    // the result of getProtocolVersion and so the format choices of other
                    // handlers.
                    currentInfo = deviceStatus = newInfo;
                }
                listener.onReceive(0, true, infoMap, currentInfo);
            }
        }

        /**
         * Rejoins every field from parts[2] onward with commas. For example, "GET,17,a,b" gives
         * "a,b". Fewer fields give an empty reply.
         */
        private class CommandResultHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                if (parts.length >= 3) {
                    StringBuffer s = new StringBuffer();
                    for (int i = 2; i < parts.length; i++) {
                        if (i == parts.length - 1) {
                            s.append(parts[i]);
                        }
                        else {
                            s.append(parts[i] + ",");
                        }
                    }
                    listener.onReceive(17, true, s.toString());
                }
                else {
                    listener.onReceive(17, true, "");
                }
            }
        }

        /**
         * Gathers one sport record, possibly over several pages, then parses it in one of two
         * layouts. If parts[3] contains '|', the whole record is in this line. Otherwise parts[3]
         * is the page count and parts[4] this page's number, and progress replies go out until the
         * last page. Every result goes out under code 18.
         */
        private class SportDetailHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                if (parts.length <= 3) {
                    Logger.verbose(TAG, "Get18: \"" + original + "\" invalid");
                    listener.onReceive(18, true, "");
                    return;
                }
                String index = parts[2];
                String lead = "GET,18," + index + ",";
                String count;
                String thisIndex;
                if (parts[3].indexOf('|') >= 0) {
                    trackBuffer.setLength(0);
                    // The payload is taken from the original line after the command prefix, so
                    // commas inside the data are kept exactly as received.
                    int leadIndex = original.indexOf(lead);
                    if (leadIndex < 0) {
                        Logger.verbose(TAG, "Get18: \"" + original + "\" invalid");
                        listener.onReceive(18, true, "");
                        return;
                    }
                    trackBuffer.append(original.substring(leadIndex + lead.length()));
                    count = "";
                    thisIndex = "";
                }
                else {
                    if (parts.length <= 5) {
                        Logger.verbose(TAG, "Get18: \"" + original + "\" invalid");
                        listener.onReceive(18, true, "");
                        return;
                    }
                    count = parts[3];
                    thisIndex = parts[4];
                    // Page "1" starts a new record, so text left from an unfinished transfer is
                    // dropped.
                    if ("1".equals(thisIndex)) {
                        trackBuffer.setLength(0);
                    }
                    String fullLead = lead + count + "," + thisIndex + ",";
                    int leadIndex = original.indexOf(fullLead);
                    if (leadIndex < 0) {
                        Logger.verbose(TAG, "Get18: \"" + original + "\" invalid");
                        listener.onReceive(18, true, "");
                        return;
                    }
                    trackBuffer.append(original.substring(leadIndex + fullLead.length()));
                    // Page numbers are compared as strings. Until the page equals the count, only
                    // index, count and page are reported.
                    if (!thisIndex.equals(count)) {
                        listener.onReceive(18, true, index, count, thisIndex);
                        return;
                    }
                }

                // A trailing "end" marker, and a comma right before it, are cut from the collected
                // text.
                int end = trackBuffer.lastIndexOf("end");
                if (end >= 0) {
                    trackBuffer.delete(end, trackBuffer.length());
                    if (trackBuffer.charAt(trackBuffer.length() - 1) == ',') {
                        trackBuffer.deleteCharAt(trackBuffer.length() - 1);
                    }
                }
                ArrayList<Object> incrementalData = new ArrayList<>();
                ArrayList<Object> locationList = new ArrayList<>();
                String sportType;
                String goalMode;
                String goal;
                String startTime;
                String endTime;
                String duration;
                String stepNumber;
                String distance;
                String calorie;
                String pace;
                String speed;
                String frequency;
                String stride;
                String altitude;
                String heart;
                String pauseTime;
                String pauseNumber;
                String maxStride;
                String minStride;
                String heartArray;
                String frequencyArray;
                String speedArray;
                String paceArray;
                String altitudeArray;
                String trajectoryArray;
                String[] trackArr = trackBuffer.toString().split(",", -1);
                // A first field without '|' selects the comma layout, with summary values at fixed
                // positions 0 to 17 and a search for trajectory and altitude after them. A first
                // field with '|' selects the pipe layout, with the summary in field 0 and typed
                // records after it.
                if (trackArr[0].indexOf('|') < 0) {
                    sportType = trackArr.length > 0 ? trackArr[0] : "";
                    startTime = trackArr.length > 1 ? trackArr[1] : "";
                    duration = trackArr.length > 2 ? trackArr[2] : "";
                    distance = trackArr.length > 3 ? trackArr[3] : "";
                    calorie = trackArr.length > 4 ? trackArr[4] : "";
                    pace = trackArr.length > 5 ? trackArr[5] : "";
                    speed = trackArr.length > 6 ? trackArr[6] : "";
                    if (trackArr.length > 7) {
                        frequency = trackArr[7];
                        // A frequency written as "a|b" carries the step count after the pipe. For
                        // example, "160|5400" gives frequency "160" and steps "5400".
                        if (frequency.contains("|")) {
                            String[] frequencyParts = frequency.split("\\|");
                            frequency = frequencyParts[0];
                            stepNumber = frequencyParts[1];
                        }
                        else {
                            stepNumber = "";
                        }
                    }
                    else {
                        stepNumber = "";
                        frequency = "";
                    }
                    if (trackArr.length > 8) {
                        stride = trackArr[8];
                        if (TextUtils.isEmpty(stepNumber)) {
                            Logger.info(TAG, "Get18: G703: calc steps from stride");
                            try {
                                // Without a step count, steps are derived as distance times 1000
                                // divided by stride. For example, distance 2000 and stride 80 give
                                // 25000. Non-numeric input or a zero stride throws, is logged and
                                // leaves the steps empty.
                                stepNumber = String.valueOf(Long.parseLong(distance) * 1000L / Long.parseLong(stride));
                            } catch (Throwable t) {
                                Logger.warn(TAG, "Get18: G703: calc steps from stride: " + t);
                            }
                        }
                    }
                    else {
                        stride = "";
                    }
                    altitude = trackArr.length > 9 ? trackArr[9] : "";
                    heart = trackArr.length > 10 ? trackArr[10] : "";
                    if (trackArr.length > 11) {
                        pauseTime = trackArr[11];
                        // Pause written as "time:count" keeps both in this field and shifts the
                        // strides to fields 12 and 13. Otherwise the count is field 12, the
                        // maximum stride is field 13 and the minimum stays empty.
                        if (pauseTime.contains(":")) {
                            String[] pauseParts = pauseTime.split(":");
                            pauseTime = pauseParts[0];
                            pauseNumber = pauseParts.length > 1 ? pauseParts[1] : "";
                            maxStride = trackArr.length > 12 ? trackArr[12] : "";
                            minStride = trackArr.length > 13 ? trackArr[13] : "";
                        }
                        else {
                            pauseNumber = trackArr.length > 12 ? trackArr[12] : "";
                            if (trackArr.length > 13) {
                                maxStride = trackArr[13];
                                minStride = "";
                            }
                            else {
                                minStride = "";
                                maxStride = "";
                            }
                        }
                    }
                    else {
                        pauseNumber = "";
                        minStride = "";
                        pauseTime = "";
                        maxStride = "";
                    }
                    heartArray = trackArr.length > 14 ? trackArr[14] : "";
                    frequencyArray = trackArr.length > 15 ? trackArr[15] : "";
                    speedArray = trackArr.length > 16 ? trackArr[16] : "";
                    paceArray = trackArr.length > 17 ? trackArr[17] : "";
                    int countIndex = 18;
                    String previous;
                    // The trajectory is the first of fields 18..21 holding a "." together with ":" or "|"
                    while (true) {
                        if (countIndex > 21 || trackArr.length <= countIndex) {
                            trajectoryArray = "";
                            previous = "";
                            countIndex = 18;
                            break;
                        }
                        trajectoryArray = trackArr[countIndex];
                        if (!trajectoryArray.contains(":") && !trajectoryArray.contains("|") || !trajectoryArray.contains(".")) {
                            countIndex++;
                            continue;
                        }
                        // The field just before the trajectory becomes the altitude array. For
                        // example, with field 18 "0" and field 19 "12.5|30.1:12.6|30.2", the
                        // trajectory is field 19 and the altitude is "0".
                        if (countIndex - 18 > 0) {
                            previous = trackArr[countIndex - 1];
                        }
                        else {
                            previous = "";
                        }
                        countIndex++;
                        break;
                    }
                    // With no trajectory, the first of fields 18 to 20 that is neither empty nor
                    // "0" becomes the altitude, then "0" as a last resort, and the trajectory is
                    // reported as "0".
                    if (TextUtils.isEmpty(trajectoryArray)) {
                        while (true) {
                            if (countIndex > 20 || trackArr.length <= countIndex) {
                                altitudeArray = previous;
                                break;
                            }
                            altitudeArray = trackArr[countIndex];
                            if (!altitudeArray.isEmpty() && !altitudeArray.equals("0")) {
                                break;
                            }
                            countIndex++;
                        }
                        if (TextUtils.isEmpty(altitudeArray)) {
                            altitudeArray = "0";
                        }
                        trajectoryArray = "0";
                    }
                    else {
                        // Points are separated by ':' and written "latitude|longitude". A point
                        // with a bad number or fewer than two parts is logged and skipped, and the
                        // rest are still kept.
                        String[] trackPoints = trajectoryArray.split(":", -1);
                        for (int i = 0; i < trackPoints.length; i++) {
                            String trackPoint = trackPoints[i];
                            String[] pointArr = trackPoint.split("\\|", -1);
                            if (pointArr.length >= 2) {
                                String latitudeText = pointArr[0];
                                Double latitude = Utils.parseDouble(latitudeText, (Double) null);
                                if (latitude == null) {
                                    Logger.warn(TAG, "Get18: G703: track latitude " + latitudeText + " format error");
                                }
                                String longitudeText = pointArr[1];
                                Double longitude = Utils.parseDouble(longitudeText, (Double) null);
                                if (longitude == null) {
                                    Logger.warn(TAG, "Get18: G703: track longitude " + longitudeText + " format error");
                                }
                                if (latitude != null && longitude != null) {
                                    locationList.add(Utils.createLocation(latitude.doubleValue(), longitude.doubleValue()));
                                }
                            }
                            else {
                                Logger.warn(TAG, "Get18: G703: trackArr[" + i + "] " + trackPoint + " format error");
                            }
                        }
                        altitudeArray = previous;
                    }
                    goalMode = "";
                    goal = "";
                    endTime = "";
                }
                else {
                    // Pipe summary fields: type, goal mode, goal, start and end in epoch seconds,
                    // duration, steps, distance, calorie and average speed. An unparseable time
                    // becomes 0, which formats as the epoch.
                    String[] summaryFields = trackArr[0].split("\\|", -1);
                    sportType = summaryFields.length > 0 ? summaryFields[0] : "";
                    goalMode = summaryFields.length > 1 ? summaryFields[1] : "";
                    goal = summaryFields.length > 2 ? summaryFields[2] : "";
                    // Times are formatted as "yyyy|M|d|H|m|s" in the default time zone. For
                    // example, 0 shows as 1970|1|1|0|0|0 under UTC.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy|M|d|H|m|s", Locale.ENGLISH);
                    if (summaryFields.length > 3) {
                        String startTimeText = summaryFields[3];
                        Long startTimestamp = Utils.parseLong(startTimeText, (Long) null);
                        if (startTimestamp == null) {
                            Logger.warn(TAG, "Get18: SW: start time " + startTimeText + " format error");
                            startTimestamp = 0L;
                        }
                        startTime = format.format(new Date(startTimestamp * 1000L));
                    }
                    else {
                        startTime = "";
                    }
                    if (summaryFields.length > 4) {
                        String endTimeText = summaryFields[4];
                        Long endTimestamp = Utils.parseLong(endTimeText, (Long) null);
                        if (endTimestamp == null) {
                            Logger.warn(TAG, "Get18: SW: end time " + endTimeText + " format error");
                            endTimestamp = 0L;
                        }
                        endTime = format.format(new Date(endTimestamp * 1000L));
                    }
                    else {
                        endTime = "";
                    }
                    duration = summaryFields.length > 5 ? summaryFields[5] : "";
                    stepNumber = summaryFields.length > 6 ? summaryFields[6] : "";
                    distance = summaryFields.length > 7 ? summaryFields[7] : "";
                    calorie = summaryFields.length > 8 ? summaryFields[8] : "";
                    if (summaryFields.length > 9) {
                        String avgSpeedText = summaryFields[9];
                        Double avgSpeedValue = Utils.parseDouble(avgSpeedText, (Double) null);
                        if (avgSpeedValue != null) {
                            // For sport types "2" and "3", the average value is converted by
                            // dividing 3.6e6 by it. For example, 10 becomes 360000. pace is then
                            // the whole part and speed is the value times 1000.
                            if ("2".equals(sportType) || "3".equals(sportType)) {
                                avgSpeedValue = 3.6E06 / avgSpeedValue;
                            }
                            pace = "" + avgSpeedValue.longValue();
                            speed = "" + (long) ((double) avgSpeedValue * 1000.0);
                        }
                        else {
                            Logger.warn(TAG, "Get18: SW: avg_pace " + avgSpeedText + " format error");
                            pace = "";
                            speed = "";
                        }
                    }
                    else {
                        pace = "";
                        speed = "";
                    }
                    for (int i = 1; i < trackArr.length; i++) {
                        String dataPointText = trackArr[i];
                        String[] dataPoint = dataPointText.split("\\|", -1);
                        // Records whose first subfield is "8" are incremental samples of at least
                        // eight subfields. Any value that fails to parse becomes 0 and is logged,
                        // so one bad subfield does not drop the sample.
                        if ("8".equals(dataPoint[0])) {
                            if (dataPoint.length >= 8) {
                                String timestampText = dataPoint[1];
                                long timestamp = 0;
                                try {
                                    timestamp = Long.parseLong(timestampText);
                                } catch (Throwable ignored) {
                                    Logger.warn(TAG, "Get18: SW: incrementalData timestamp " + timestampText + " format error");
                                }
                                String stepText = dataPoint[2];
                                long step = 0;
                                try {
                                    step = Long.parseLong(stepText);
                                } catch (Throwable ignored) {
                                    Logger.warn(TAG, "Get18: SW: incrementalData step " + stepText + " format error");
                                }
                                String distanceDeltaText = dataPoint[3];
                                double distanceDelta = 0;
                                try {
                                    distanceDelta = Double.parseDouble(distanceDeltaText);
                                } catch (Throwable ignored) {
                                    Logger.warn(TAG, "Get18: SW: incrementalData distance " + distanceDeltaText + " format error");
                                }
                                String caloryText = dataPoint[4];
                                double calory = 0;
                                try {
                                    calory = Double.parseDouble(caloryText);
                                } catch (Throwable ignored) {
                                    Logger.warn(TAG, "Get18: SW: incrementalData calorie " + caloryText + " format error");
                                }
                                String paceText = dataPoint[5];
                                double paceValue = 0;
                                try {
                                    paceValue = Double.parseDouble(paceText);
                                    if ("2".equals(sportType) || "3".equals(sportType)) {
                                        // For types "2" and "3", a pace of 0 divides to Infinity,
                                        // which the later (long) cast turns into Long.MAX_VALUE.
                                        paceValue = 3.6E06 / paceValue;
                                    }
                                } catch (Throwable ignored) {
                                    Logger.warn(TAG, "Get18: SW: incrementalData delta_pace " + paceText + " format error");
                                }
                                String heartRateText = dataPoint[6];
                                int heartRate;
                                try {
                                    heartRate = Integer.parseInt(heartRateText);
                                } catch (Throwable ignored) {
                                    Logger.warn(TAG, "Get18: SW: incrementalData heartrate " + heartRateText + " format error");
                                    heartRate = 0;
                                }
                                String altitudeText = dataPoint[7];
                                double altitudeValue;
                                try {
                                    altitudeValue = Double.parseDouble(altitudeText);
                                } catch (Throwable ignored) {
                                    Logger.warn(TAG, "Get18: SW: incrementalData altitude " + altitudeText + " format error");
                                    altitudeValue = 0.0;
                                }
                                HashMap<String, Object> pointData = new HashMap<>();
                                pointData.put("timestamp", timestamp);
                                pointData.put("step", step);
                                pointData.put("distance", distanceDelta);
                                // The calorie value is reported as "consume", scaled by 1000.
                                pointData.put("consume", calory * 1000.0);
                                pointData.put("pace", (long) paceValue);
                                pointData.put("heartRate", heartRate);
                                pointData.put("altitude", altitudeValue);
                                incrementalData.add(pointData);
                            }
                            else {
                                Logger.warn(TAG, "Get18: SW: incrementalData " + dataPointText + " format error");
                            }
                        }
                        else if ("9".equals(dataPoint[0])) {
                            if (dataPoint.length >= 4) {
                                String timestampText = dataPoint[1];
                                Long groupTimestamp = Utils.parseLong(timestampText, (Long) null);
                                if (groupTimestamp == null) {
                                    Logger.warn(TAG, "Get18: SW: location timestamp " + timestampText + " format error");
                                }
                                else {
                                    groupTimestamp = groupTimestamp * 1000L;
                                }
                                String latitudeText = dataPoint[2];
                                Double latitude = Utils.parseDouble(latitudeText, (Double) null);
                                if (latitude == null) {
                                    Logger.warn(TAG, "Get18: SW: location latitude " + latitudeText + " format error");
                                }
                                String longitudeText = dataPoint[3];
                                Double longitude = Utils.parseDouble(longitudeText, (Double) null);
                                if (longitude == null) {
                                    Logger.warn(TAG, "Get18: SW: location longitude " + longitudeText + " format error");
                                }
                                if (latitude != null && longitude != null) {
                                    locationList.add(Utils.createTimedLocation(groupTimestamp, latitude.doubleValue(), longitude.doubleValue(), null));
                                }
                            }
                            else {
                                Logger.warn(TAG, "Get18: SW: location " + dataPointText + " format error");
                            }
                        }
                    }
                    frequency = "";
                    stride = "";
                    altitude = "";
                    heart = "";
                    pauseTime = "";
                    pauseNumber = "";
                    maxStride = "";
                    minStride = "";
                    heartArray = "";
                    frequencyArray = "";
                    speedArray = "";
                    paceArray = "";
                    altitudeArray = "";
                    trajectoryArray = "";
                }

                HashMap<String, Object> map = new HashMap<>();
                // Page fields appear only for paged transfers. In the single-line form count is
                // empty and they are left out.
                if (!count.isEmpty()) {
                    map.put("pack_sum", count);
                    map.put("pack_index", thisIndex);
                }
                map.put("sport_index", index);
                map.put("sportType", sportType);
                map.put("goalMode", goalMode);
                map.put("goal", goal);
                map.put("startTime", startTime);
                map.put("endTime", endTime);
                map.put("time", duration);
                map.put("steps", stepNumber);
                map.put("distance", distance);
                map.put("calorie", calorie);
                map.put("pace", pace);
                map.put("speed", speed);
                map.put("incrementalData", incrementalData);
                map.put("locationList", locationList);
                map.put("frequency", frequency);
                map.put("stride", stride);
                map.put("altitude", altitude);
                map.put("heart", heart);
                map.put("pauseTime", pauseTime);
                map.put("pauseNumber", pauseNumber);
                map.put("maxStride", maxStride);
                map.put("minStride", minStride);
                map.put("heartArray", heartArray);
                map.put("frequencyArray", frequencyArray);
                map.put("speedArray", speedArray);
                map.put("paceArray", paceArray);
                map.put("altitudeArray", altitudeArray);
                map.put("trajectoryArray", trajectoryArray);

                listener.onReceive(18, true, map);
                // The buffer is emptied after delivery so the next record starts clean.
                trackBuffer.setLength(0);
            }
        }

        /**
         * Every field from parts[2] that contains '|' becomes a record: date, step, distance,
         * calorie and time. The numeric checks only log problems, and all values stay strings. If
         * no field qualifies, no callback is made.
         */
        private class StepRecordHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                if (parts.length >= 3) {
                    for (int i = 2; i < parts.length; i++) {
                        if (parts[i].contains("|")) {
                            try {
                                HashMap<String, Object> map = new HashMap<>();
                                String[] fields = parts[i].split("\\|", -1);
                                String date = fields.length > 0 ? fields[0] : "";
                                String step;
                                if (fields.length > 1) {
                                    step = fields[1];
                                    try {
                                        Integer.parseInt(step);
                                    } catch (Throwable ignored) {
                                        Logger.warn(TAG, "Get10: step " + step + " format error");
                                    }
                                } else {
                                    step = "";
                                }
                                String distance;
                                if (fields.length > 2) {
                                    distance = fields[2];
                                    try {
                                        Integer.parseInt(distance);
                                    } catch (Throwable ignored) {
                                        Logger.warn(TAG, "Get10: distance " + distance + " format error");
                                    }
                                } else {
                                    distance = "";
                                }
                                String calorie;
                                if (fields.length > 3) {
                                    calorie = fields[3];
                                    try {
                                        Integer.parseInt(calorie);
                                    } catch (Throwable ignored) {
                                        Logger.warn(TAG, "Get10: calorie " + calorie + " format error");
                                    }
                                } else {
                                    calorie = "";
                                }
                                String time = fields.length > 4 ? fields[4] : "";
                                map.put("date", date);
                                map.put("step", step);
                                map.put("calorie", calorie);
                                map.put("distance", distance);
                                map.put("time", time);
                                pendingRecords.add(map);
                            } catch (Throwable t) {
                                Logger.error(TAG, "\u6570\u636e\u683c\u5f0f\u9519\u8bef\uff0c\u5ffd\u7565\u8be5\u6570\u636e");
                            }
                        }
                    }
                    // pendingRecords is shared, so the list the listener receives is emptied as
                    // soon as the callback returns.
                    if (pendingRecords.size() > 0) {
                        listener.onReceive(10, true, pendingRecords);
                        pendingRecords.clear();
                    }
                }
                else {
                    listener.onReceive(10, true, "");
                }
            }
        }

        /**
         * Collects sleep text for GET,13. Replies go out under code 13 with one of three argument
         * shapes: a page-progress pair, a parsed list, or a single empty string when nothing was
         * buffered.
         */
        private class PacketStatusHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                String sum = "", idx = "";
                Object[] retVal = null;
                if (parts.length < 3) {
                    sleepBuffer.setLength(0);
                }
                else {
                    // Without a known device version, the format is guessed from the first data
                    // field: a '|' means 1.1 and anything else 1.2.
                    Double protocolVersion = MtkParser.this.getProtocolVersion();
                    if (protocolVersion == null) {
                        if (parts[2].contains("|")) {
                            protocolVersion = 1.1;
                        }
                        else {
                            protocolVersion = 1.2;
                        }
                    }
                    if (protocolVersion < 1.12) {
                        sleepBuffer.setLength(0);
                        String firstLead = "";
                        for (int i = 2; i < parts.length; i++) {
                            String[] fields = parts[i].split("\\|", -1);
                            StringBuilder sleepBlock = new StringBuilder();
                            if (fields.length >= 3) {
                                // Before 1.12 each field "date|a|b|rest" is rewritten as
                                // "date|b|a" and each remaining subfield becomes its own comma
                                // entry. For example, "d|a|b|c" gives "d|b|a,c", and the entry "c"
                                // is later dropped for having fewer than three parts.
                                sleepBlock = new StringBuilder(fields[0] + "|" + fields[2] + "|" + fields[1]);
                                for (int j = 3; j < fields.length; j++) {
                                    sleepBlock.append(",");
                                    sleepBlock.append(fields[j]);
                                }
                            }
                            sleepBuffer.append(firstLead).append(sleepBlock);
                            firstLead = ",";
                        }
                    }
                    else {
                        // From 1.12, parts[2] is the page count and parts[3] the page number. Data
                        // after the prefix is added to sleepBuffer until the page equals the
                        // count, compared as strings.
                        if (parts.length >= 5) {
                            sum = parts[2];
                            idx = parts[3];
                            String prefix = "GET,13," + sum + "," + idx + ",";
                            int prefixIndex = original.indexOf(prefix);
                            if (prefixIndex < 0) {
                                sleepBuffer.setLength(0);
                            }
                            else {
                                String sleepData = original.substring(prefixIndex + prefix.length());
                                sleepBuffer.append(sleepData);
                                if (!idx.equals(sum)) {
                                    retVal = new Object[] {sum, idx};
                                }
                            }
                        }
                        else {
                            sleepBuffer.setLength(0);
                        }
                    }
                }
                final String finalSum = sum;
                final String finalIdx = idx;
                if (retVal == null && sleepBuffer.length() != 0) {
                    ArrayList<HashMap<String, Object>> sleepList = new ArrayList<HashMap<String, Object>>();
                    final String[] sleepArr = sleepBuffer.toString().split(",", -1);
                    for (String sleepText: sleepArr) {
                        String[] fields = sleepText.split("\\|", -1);
                        if (fields.length >= 3) {
                            String date = fields.length > 0 ? fields[0] : "";
                            String time = fields.length > 1 ? fields[1] : "";
                            String sleepStatus = fields.length > 2 ? fields[2] : "";
                            // Each entry map starts with the page count and number, which are
                            // empty strings in the legacy form.
                            HashMap<String, Object> map = new HashMap<String, Object>() {{
                                put("packet_sum", finalSum);
                                put("packet_index", finalIdx);
                            }};
                            map.put("date", date);
                            map.put("time", time);
                            map.put("mode", sleepStatus);
                            sleepList.add(map);
                        }
                    }
                    // The buffer is cleared once parsed, so the next transfer starts empty.
                    sleepBuffer.setLength(0);
                    retVal = new Object[] {sleepList};
                }
                listener.onReceive(13, true, retVal == null ? new Object[] {""} : retVal);
            }
        }

        /**
         * Each field "date|deep|light" becomes a map with the date moved to local midnight and
         * given in seconds. An unparseable duration becomes 0. Bad fields are logged and skipped,
         * and the list is reported even when empty.
         */
        private class SleepSummaryHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                ArrayList<HashMap<String, Object>> sleepList = new ArrayList<HashMap<String, Object>>();
                for (int i = 2; i < parts.length; i++) {
                    String part = parts[i];
                    String[] fields = part.split("\\|", -1);
                    if (fields.length >= 3) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        String dateText = fields[0];
                        String deepSleepDurationText = fields[1];
                        String lightSleepDurationText = fields[2];
                        Date date = Utils.parseDate(dateText, Utils.DATE_FORMAT);
                        if (date != null) {
                            long deepSleepDuration = Utils.parseLongValue(deepSleepDurationText, Long.valueOf(0L));
                            long lightSleepDuration = Utils.parseLongValue(lightSleepDurationText, Long.valueOf(0L));
                            Calendar c = Calendar.getInstance();
                            c.setTime(date);
                            c.set(Calendar.HOUR_OF_DAY, 0);
                            c.set(Calendar.MINUTE, 0);
                            c.set(Calendar.SECOND, 0);
                            c.set(Calendar.MILLISECOND, 0);
                            map.put("date", c.getTimeInMillis() / 1000);
                            map.put("deepSleepDuration", deepSleepDuration);
                            map.put("lightSleepDuration", lightSleepDuration);
                            sleepList.add(map);
                        }
                        else {
                            Logger.warn(TAG, "MTK " + parts[0] + "," + parts[1] + " parse: date (" + dateText + ") format error");
                        }
                    }
                    else {
                        Logger.warn(TAG, "MTK " + parts[0] + "," + parts[1] + " parse: data (" + part + ") format error");
                    }
                }
                listener.onReceive(12, true, sleepList);
            }
        }

        /**
         * Collects step-detail text for GET,11 with the same version guess and paging as the sleep
         * handler, but without reordering. Each entry "date|time|mode|step|distance|energy|delta"
         * becomes a map under code 11.
         */
        private class StepDetailHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                String sum = "", idx = "";
                Object[] retVal = null;
                if (parts.length < 3) {
                    sportBuffer.setLength(0);
                }
                else {
                    Double protocolVersion = MtkParser.this.getProtocolVersion();
                    if (protocolVersion == null) {
                        if (parts[2].contains("|")) {
                            protocolVersion = 1.1;
                        }
                        else {
                            protocolVersion = 1.2;
                        }
                    }
                    if (protocolVersion < 1.12) {
                        sportBuffer.setLength(0);
                        String firstLead = "";
                        for (int i = 2; i < parts.length; i++) {
                            // In the legacy form every field from parts[2] is joined back with
                            // commas into one buffer and parsed at once.
                            sportBuffer.append(firstLead).append(parts[i]);
                            firstLead = ",";
                        }
                    }
                    else {
                        if (parts.length >= 5) {
                            sum = parts[2];
                            idx = parts[3];
                            String prefix = "GET,11," + sum + "," + idx + ",";
                            int prefixIndex = original.indexOf(prefix);
                            if (prefixIndex < 0) {
                                sportBuffer.setLength(0);
                            }
                            else {
                                String sportsData = original.substring(prefixIndex + prefix.length());
                                sportBuffer.append(sportsData);
                                if (!idx.equals(sum)) {
                                    retVal = new Object[] {sum, idx};
                                }
                            }
                        }
                        else {
                            sportBuffer.setLength(0);
                        }
                    }
                }
                final String finalSum = sum;
                final String finalIdx = idx;
                if (retVal == null && sportBuffer.length() != 0) {
                    ArrayList<HashMap<String, Object>> sportList = new ArrayList<HashMap<String, Object>>();
                    final String[] sportArr = sportBuffer.toString().split(",", -1);
                    for (String sportText: sportArr) {
                        String[] fields = sportText.split("\\|", -1);
                        if (fields.length >= 3) {
                            String date = fields.length > 0 ? fields[0] : "";
                            String time = fields.length > 1 ? fields[1] : "";
                            String sportMode = fields.length > 2 ? fields[2] : "";
                            String sportStep = fields.length > 3 ? fields[3] : "";
                            String distance = fields.length > 4 ? fields[4] : "";
                            String energy = fields.length > 5 ? fields[5] : "";
                            String speed = fields.length > 6 ? fields[6] : "";
                            HashMap<String, Object> map = new HashMap<String, Object>() {{
                                put("packet_sum", finalSum);
                                put("packet_index", finalIdx);
                            }};
                            map.put("date", date);
                            map.put("time", time);
                            map.put("mode", sportMode);
                            map.put("step", sportStep);
                            map.put("distance", distance);
                            map.put("calorie", energy);
                            map.put("delta_time", speed);
                            sportList.add(map);
                        }
                    }
                    sportBuffer.setLength(0);
                    retVal = new Object[] {sportList};
                }
                listener.onReceive(11, true, retVal == null ? new Object[] {""} : retVal);
            }
        }

        /**
         * Each field "dateTime|step|distance|calorie" becomes a map with the time in seconds.
         * Distance and calorie are divided by 10, so "1234" becomes 123.4. The list is reported
         * under code 2 even when empty.
         */
        private class SportRecordHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                ArrayList<HashMap<String, Object>> sportList = new ArrayList<HashMap<String, Object>>();
                if (parts.length > 2) {
                    for (int i = 2; i < parts.length; i++) {
                        String part = parts[i];
                        String[] fields = part.split("\\|", -1);
                        if (fields.length >= 4) {
                            Date date = Utils.parseDate(fields[0], Utils.DATE_TIME_FORMAT);
                            if (date != null) {
                                Long step = Utils.parseLong(fields[1], Long.valueOf(0L));
                                Double distance = Utils.parseDouble(fields[2], Double.valueOf(0.0)) / 10.0;
                                Double calorie = Utils.parseDouble(fields[3], Double.valueOf(0.0)) / 10.0;
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("time", date.getTime() / 1000);
                                map.put("step", step);
                                map.put("calorie", calorie);
                                map.put("distance", distance);
                                sportList.add(map);
                            }
                            else {
                                Logger.warn(TAG, "MTK " + parts[0] + "," + parts[1] + " parse: date (" + fields[0] + ") format error");
                            }
                        }
                        else {
                            Logger.warn(TAG, "MTK " + parts[0] + "," + parts[1] + " parse: sports data (" + part + ") format error");
                        }
                    }
                }
                listener.onReceive(2, true, sportList);
            }
        }

        /**
         * Each field "dateTime|duration|quality" becomes a map, with missing numbers defaulting to
         * 0. Fields with a bad date or fewer than three parts are logged and skipped.
         */
        private class SleepRecordHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                ArrayList<HashMap<String, Object>> sleepList = new ArrayList<HashMap<String, Object>>();
                if (parts.length > 2) {
                    for (int i = 2; i < parts.length; i++) {
                        String[] sleepData = parts[i].split("\\|", -1);
                        if (sleepData.length >= 3) {
                            Date date = Utils.parseDate(sleepData[0], Utils.DATE_TIME_FORMAT);
                            if (date != null) {
                                Long duration = Utils.parseLong(sleepData[1], Long.valueOf(0L));
                                Integer quality = Utils.parseInteger(sleepData[2], Integer.valueOf(0));
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("time", date.getTime() / 1000);
                                map.put("duration", duration);
                                map.put("quality", quality);
                                sleepList.add(map);
                            }
                            else {
                                Logger.warn(TAG, "MTK " + parts[0] + "," + parts[1] + " parse: date (" + sleepData[0] + ") format error");
                            }
                        }
                        else {
                            Logger.warn(TAG, "MTK " + parts[0] + "," + parts[1] + " parse: sleep data (" + parts[i] + ") format error");
                        }
                    }
                }
                listener.onReceive(3, true, sleepList);
            }
        }

        /**
         * Each field starts with a tag: "0" sport data, "1" sleep data and "3" heart rate. Tag "2"
         * and anything else are ignored. Sport maps get dateType 0 and the others 1.
         */
        private class ActivityRecordHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                ArrayList<HashMap<String, Object>> activityList = new ArrayList<HashMap<String, Object>>();
                Integer sportsType = 0;
                Integer otherType = 1;
                if (parts.length > 2) {
                    for (int i = 2; i < parts.length; i++) {
                        String part = parts[i];
                        String[] dataBlock = part.split("\\|", -1);
                        int tag = -1;
                        switch (dataBlock[0]) {
                            case "0": {
                                tag = 0;
                                break;
                            }
                            case "1": {
                                tag = 1;
                                break;
                            }
                            case "2": {
                                tag = 2;
                                break;
                            }
                            case "3": {
                                tag = 3;
                                break;
                            }
                        }
                        switch (tag) {
                            case 0: {
                                if (dataBlock.length >= 5) {
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    String dateText = dataBlock[1];
                                    Date date = Utils.parseDate(dateText, Utils.DATE_TIME_FORMAT);
                                    if (date != null) {
                                        Long step = Utils.parseLong(dataBlock[2], Long.valueOf(0L));
                                        Double distance = Utils.parseDouble(dataBlock[3], Double.valueOf(0.0)) / 10.0;
                                        Double calorie = Utils.parseDouble(dataBlock[4], Double.valueOf(0.0)) / 10.0;
                                        map.put("dateType", sportsType);
                                        map.put("time", date.getTime() / 1000);
                                        map.put("step", step);
                                        map.put("calorie", calorie);
                                        map.put("distance", distance);
                                        activityList.add(map);
                                    }
                                    else {
                                        Logger.warn(TAG, "MTK " + parts[0] + "," + parts[1] + " parse: date (" + dateText + ") format error");
                                    }
                                }
                                else {
                                    Logger.warn(TAG, "MTK " + parts[0] + "," + parts[1] + " parse: sports data (" + parts[i] + ") format error");
                                }
                                break;
                            }
                            case 1: {
                                if (dataBlock.length >= 5) {
                                    Date date = Utils.parseDate(dataBlock[1], Utils.DATE_TIME_FORMAT);
                                    if (date != null) {
                                        Long duration = Utils.parseLong(dataBlock[2], Long.valueOf(0L));
                                        Long shock = Utils.parseLong(dataBlock[3], Long.valueOf(0L));
                                        // A quality that does not parse takes sportsType as its
                                        // default, which is 0.
                                        Integer quality = Utils.parseInteger(dataBlock[4], sportsType);
                                        HashMap<String, Object> map = new HashMap<String, Object>();
                                        map.put("dateType", otherType);
                                        map.put("time", date.getTime() / 1000);
                                        map.put("duration", duration);
                                        map.put("shock", shock);
                                        map.put("quality", quality);
                                        activityList.add(map);
                                    }
                                    else {
                                        Logger.warn(TAG, "MTK " + parts[0] + "," + parts[1] + " parse: date (" + dataBlock[1] + ") format error");
                                    }
                                }
                                else {
                                    Logger.warn(TAG, "MTK " + parts[0] + "," + parts[1] + " parse: sleep data (" + parts[i] + ") format error");
                                }
                                break;
                            }
                            case 3: {
                                if (dataBlock.length >= 3) {
                                    Date date = Utils.parseDate(dataBlock[1], Utils.DATE_TIME_FORMAT);
                                    if (date != null) {
                                        int heartRate = Utils.parseInt(dataBlock[2], 0);
                                        HashMap<String, Object> map = new HashMap<String, Object>();
                                        map.put("dateType", otherType);
                                        map.put("time", date.getTime() / 1000L);
                                        map.put("heartRate", heartRate);
                                        activityList.add(map);
                                    }
                                    else {
                                        Logger.warn(TAG, "MTK " + parts[0] + "," + parts[1] + " parse: date (" + dataBlock[1] + ") format error");
                                    }
                                }
                                else {
                                    Logger.warn(TAG, "MTK " + parts[0] + "," + parts[1] + " parse: heart rate data (" + parts[i] + ") format error");
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                listener.onReceive(1, true, activityList);
            }
        }

        /**
         * Alarm fields start at parts[3], so parts[2] is not read. Each
         * "time|repeat|ring|mode|enable" field becomes a map, and "category" is added only when a
         * sixth subfield exists.
         */
        private class AlarmListHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                ArrayList<Object> alarmList = new ArrayList<>();
                if (parts.length > 3) {
                    for (int i = 3; i < parts.length; i++) {
                        String[] fields = parts[i].split("\\|", -1);
                        String category = null;
                        String time = fields.length > 0 ? fields[0] : "";
                        String repeat = fields.length > 1 ? fields[1] : "";
                        String ring = fields.length > 2 ? fields[2] : "";
                        String alertMode = fields.length > 3 ? fields[3] : "";
                        String enable = fields.length > 4 ? fields[4] : "";
                        if (fields.length > 5) {
                            category = fields[5];
                        }
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("time", time);
                        map.put("repeat", repeat);
                        map.put("ring", ring);
                        map.put("alertMode", alertMode);
                        map.put("enable", enable);
                        if (category != null) {
                            map.put("category", category);
                        }
                        alarmList.add(map);
                    }
                }
                listener.onReceive(15, true, alarmList);
            }
        }

        private class HeartRateHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                if (parts.length >= 3) {
                    for (int i = 2; i < parts.length; i++) {
                        if (parts[i].contains("|")) {
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            // split without a limit drops trailing empty strings, so "t|" gives
                            // one field and a heart value of "".
                            String[] fields = parts[i].split("\\|");
                            String time = fields.length >= 1 ? fields[0] : "";
                            String heartRate = fields.length >= 2 ? fields[1] : "";
                            map.put("date", time);
                            map.put("heart", heartRate);
                            pendingRecords.add(map);
                        }
                    }
                    if (pendingRecords.size() > 0) {
                        listener.onReceive(14, true, pendingRecords);
                        pendingRecords.clear();
                    }
                }
                else {
                    listener.onReceive(14, true, "");
                }
            }
        }

        /**
         * Same shape as the heart-rate handler, reported under code 20. Oxygen values stay
         * strings.
         */
        private class OxygenHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                if (parts.length >= 3) {
                    for (int i = 2; i < parts.length; i++) {
                        if (parts[i].contains("|")) {
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            String[] fields = parts[i].split("\\|");
                            String time = fields.length >= 1 ? fields[0] : "";
                            String oxy = fields.length >= 2 ? fields[1] : "";
                            map.put("date", time);
                            map.put("oxy", oxy);
                            pendingRecords.add(map);
                        }
                    }
                    if (pendingRecords.size() > 0) {
                        listener.onReceive(20, true, pendingRecords);
                        pendingRecords.clear();
                    }
                }
                else {
                    listener.onReceive(20, true, "");
                }
            }
        }

        /**
         * Each "date|high|low" field becomes a map under code 19. Missing subfields become empty
         * strings.
         */
        private class BloodPressureHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                if (parts.length >= 3) {
                    for (int i = 2; i < parts.length; i++) {
                        if (parts[i].contains("|")) {
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            String[] fields = parts[i].split("\\|");
                            String date = fields.length >= 1 ? fields[0] : "";
                            String highBp = fields.length >= 2 ? fields[1] : "";
                            String lowBp = fields.length >= 3 ? fields[2] : "";
                            map.put("date", date);
                            map.put("highBp", highBp);
                            map.put("lowBp", lowBp);
                            pendingRecords.add(map);
                        }
                    }
                    if (pendingRecords.size() > 0) {
                        listener.onReceive(19, true, pendingRecords);
                        pendingRecords.clear();
                    }
                }
                else {
                    listener.onReceive(19, true, "");
                }
            }
        }

        private class SetUserProfileHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                // A profile is reported only when parts[2] contains '|'. A line with that field
                // but no pipe gets no callback at all.
                if (parts.length >= 3) {
                    if (parts[2].contains("|")) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        String[] fields = parts[2].split("\\|");
                        String goal = fields.length >= 1 ? fields[0] : "";
                        String sex = fields.length >= 2 ? fields[1] : "";
                        String height = fields.length >= 3 ? fields[2] : "";
                        String weight = fields.length >= 4 ? fields[3] : "";
                        map.put("goal", goal);
                        map.put("sex", sex);
                        map.put("height", height);
                        map.put("weight", weight);
                        listener.onReceive(21, true, map);
                    }
                }
                else {
                    listener.onReceive(21, true, "");
                }
            }
        }

        private class SetSedentaryHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                String value = parts.length > 2 ? parts[2] : "";
                Double protocolVersion = MtkParser.this.getProtocolVersion();
                // The second flag is true only when a device version is known and is below 1.2.
                listener.onReceive(22, false, value, protocolVersion != null && protocolVersion < 1.2);
            }
        }

        private class SetAlarmsHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                ArrayList<Object> alarmList = new ArrayList<>();
                if (parts.length > 3) {
                    for (int i = 3; i < parts.length; i++) {
                        String[] fields = parts[i].split("\\|", -1);
                        String category = null;
                        String time = fields.length > 0 ? fields[0] : "";
                        String repeat = fields.length > 1 ? fields[1] : "";
                        String ring = fields.length > 2 ? fields[2] : "";
                        String alertMode = fields.length > 3 ? fields[3] : "";
                        String enable = fields.length > 4 ? fields[4] : "";
                        if (fields.length > 5) {
                            category = fields[5];
                        }
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("time", time);
                        map.put("repeat", repeat);
                        map.put("ring", ring);
                        map.put("alertMode", alertMode);
                        map.put("enable", enable);
                        if (category != null) {
                            map.put("category", category);
                        }
                        alarmList.add(map);
                    }
                }
                // This and the sedentary and notify handlers pass false as the second listener
                // argument, while the other handlers pass true.
                listener.onReceive(1048589, false, alarmList);
            }
        }

        private class SetTimeHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                if (parts.length >= 4) {
                    listener.onReceive(35, true, parts[2], parts[3]);
                }
                else {
                    listener.onReceive(35, true, "");
                }
            }
        }

        private class SetNotifyHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                listener.onReceive(40, false, parts.length > 2 ? parts[2] : "");
            }
        }

        private class SetSwitchHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                // Any value other than "0" counts as on. A missing value passes null.
                listener.onReceive(1048617, true, parts.length > 2 ? Boolean.valueOf(!"0".equals(parts[2])) : null);
            }
        }

        private class SetVersionHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                if (parts.length >= 3) {
                    listener.onReceive(43, true, parts[2]);
                }
                else {
                    listener.onReceive(43, true, "");
                }
            }
        }

        /**
         * One record "date|step|calorie|distance|duration" from parts[2], reported only when it
         * contains '|'.
         */
        private class SendSportHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                if (parts.length >= 3) {
                    if (parts[2].contains("|")) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        String[] fields = parts[2].split("\\|");
                        String dataTime = fields.length >= 1 ? fields[0] : "";
                        String step = fields.length >= 2 ? fields[1] : "";
                        String calory = fields.length >= 3 ? fields[2] : "";
                        String distance = fields.length >= 4 ? fields[3] : "";
                        String duration = fields.length >= 5 ? fields[4] : "";
                        map.put("date", dataTime);
                        map.put("step", step);
                        map.put("calorie", calory);
                        map.put("distance", distance);
                        map.put("time", duration);
                        listener.onReceive(23, true, map);
                    }
                }
                else {
                    listener.onReceive(23, true, "");
                }
            }
        }

        /**
         * Every field from parts[2] becomes a map, even without a '|', with missing subfields left
         * empty. The list is reported even when empty.
         */
        private class SendStepRecordHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                ArrayList<HashMap<String, Object>> sportList = new ArrayList<HashMap<String, Object>>();
                if (parts.length > 2) {
                    for (int i = 2; i < parts.length; i++) {
                        String part = parts[i];
                        String[] fields = part.split("\\|", -1);
                        String date = fields.length > 0 ? fields[0] : "";
                        String time = fields.length > 1 ? fields[1] : "";
                        String mode = fields.length > 2 ? fields[2] : "";
                        String step = fields.length > 3 ? fields[3] : "";
                        String distance = fields.length > 4 ? fields[4] : "";
                        String calorie = fields.length > 5 ? fields[5] : "";
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("date", date);
                        map.put("time", time);
                        map.put("mode", mode);
                        map.put("step", step);
                        map.put("distance", distance);
                        map.put("calorie", calorie);
                        sportList.add(map);
                    }
                }
                listener.onReceive(2097163, true, sportList);
            }
        }

        private class SendTrackHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                if (parts.length >= 3) {
                    if (parts[2].contains("|")) {
                        String[] fields = parts[2].split("\\|");
                        listener.onReceive(24, true, fields.length >= 1 ? fields[0] : "", fields.length >= 2 ? fields[1] : "");
                    }
                }
                else {
                    listener.onReceive(24, true, "");
                }
            }
        }

        private class SendNotifyHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                if (parts.length >= 3) {
                    if (parts[2].contains("|")) {
                        String[] fields = parts[2].split("\\|");
                        listener.onReceive(25, true, fields.length >= 1 ? fields[0] : "", fields.length >= 2 ? fields[1] : "",
                                fields.length >= 3 ? fields[2] : "");
                    }
                }
                else {
                    listener.onReceive(25, true, "");
                }
            }
        }

        private class SendStatusHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                if (parts.length >= 3) {
                    if (parts[2].contains("|")) {
                        String[] fields = parts[2].split("\\|");
                        listener.onReceive(26, true, fields.length >= 1 ? fields[0] : "", fields.length >= 2 ? fields[1] : "");
                    }
                }
                else {
                    listener.onReceive(26, true, "");
                }
            }
        }

        private class SetAckHandler10 implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                listener.onReceive(21, true, "");
            }
        }

        /**
         * RET,SET lines have the key at parts[2], so the value being echoed sits at parts[3].
         */
        private class SetStringHandler13 implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                listener.onReceive(3211277, true, parts.length > 3 ? parts[3] : "");
            }
        }

        private class SetStringHandler14 implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                listener.onReceive(22, true, parts.length > 3 ? parts[3] : "");
            }
        }

        private class SetAckHandler15 implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                listener.onReceive(3211279, true, "");
            }
        }

        private class SetAckHandler23 implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                listener.onReceive(46, true, "");
            }
        }

        private class SetAckHandler35 implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                listener.onReceive(35, true, "");
            }
        }

        private class SetStringHandler40 implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                listener.onReceive(40, true, parts.length > 3 ? parts[3] : "");
            }
        }

        /**
         * The echoed value becomes true for "1", false for "0", and otherwise stays as the raw
         * string.
         */
        private class RetSwitchHandler52 implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                if (parts.length > 3) {
                    String value = parts[3];
                    if ("1".equals(value)) {
                        listener.onReceive(3211316, true, true);
                    }
                    else if ("0".equals(value)) {
                        listener.onReceive(3211316, true, false);
                    }
                    else {
                        listener.onReceive(3211316, true, value);
                    }
                }
                else {
                    listener.onReceive(3211316, true, "");
                }
            }
        }

        /**
         * PS,SET lines are matched but produce no callback.
         */
        private class PsSetHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
            }
        }

        private class PsRetHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                listener.onReceive(21, true, "");
            }
        }

        /**
         * Needs at least five fields. Each of the three values is null when missing or not a
         * number.
         */
        private class PsGetHandler implements MtkHandler {
            @Override
            public void handle(String original, String[] parts, IReceiveListener listener) {
                Long ps_update_sec = null;
                Integer ps_update_count = null;
                Integer ps_update_days = null;
                if (parts.length >= 5) {
                    ps_update_sec = Utils.parseLong(parts[2], (Long) null);
                    ps_update_count = Utils.parseInteger(parts[3], (Integer) null);
                    ps_update_days = Utils.parseInteger(parts[4], (Integer) null);
                }
                listener.onReceive(4194304, true, ps_update_sec, ps_update_count, ps_update_days);
            }
        }

        /**
         * Returns null when no device-info line has been parsed yet or its version did not parse,
         * which makes callers fall back to guessed formats.
         */
        private synchronized Double getProtocolVersion() {
            if (deviceStatus == null) {
                return null;
            }
            return deviceStatus.protocolVersion;
        }

        /**
         * Decodes the bytes with the platform's default charset, skips four space-separated header
         * tokens, and treats the rest as a comma-separated command. The first tokens are looked up
         * in handlerMap to find a handler, and the handler's callbacks go through a wrapper that
         * can suppress them.
         */
        private void dispatch(byte[] data, IReceiveListener listener) {
            String receive = new String(data);
            boolean deliver = true;
            int[] indexState = new int[1];
            indexState[0] = -1;
            // the first four space-separated tokens must be present before the command
            boolean badCommand = nextToken(receive, indexState).isEmpty()
                    || nextToken(receive, indexState).isEmpty()
                    || nextToken(receive, indexState).isEmpty()
                    || nextToken(receive, indexState).isEmpty();
            // The command is everything after the fourth space. For example, in "a b c d GET,10,x"
            // the fourth space is at index 7, so the command is "GET,10,x".
            String command = null;
            if (!badCommand) {
                command = receive.substring(indexState[0] + 1);
            }
            if (command == null) {
                Logger.debug(TAG, "d2a_MTK_command: wrong data: " + Utils.bytesToHex(data));
                return;
            }
            String[] commandArr = command.split(",", -1);
            // A command with fewer than two fields is only logged, and the lookup still runs.
            if (commandArr.length < 2) {
                Logger.debug(TAG, "d2a_MTK_command: wrong data: " + Utils.bytesToHex(data));
            }
            // An initialisation line clears every buffer and the shared list. Its handler still
            // runs so state can update, but none of its callbacks reach the listener.
            if (receive.startsWith("_first_init_")) {
                sportBuffer.setLength(0);
                sleepBuffer.setLength(0);
                trackBuffer.setLength(0);
                pendingRecords.clear();
                deliver = false;
            }
            MtkHandler handler = null;
            Map<String, Object> map = handlerMap;
            // Walks down one nested map per token, for at most three tokens, stopping at the first
            // handler or at a value that is neither a handler nor a map. For example,
            // "RET,SET,52,1" goes RET to SET to the 52 handler.
            for (int i = 0; i < 3 && i < commandArr.length; i++) {
                Object t = map.get(commandArr[i]);
                if (t instanceof MtkHandler) {
                    handler = (MtkHandler) t;
                    break;
                }
                if (t instanceof HashMap) {
                    map = (Map<String, Object>) t;
                }
                else {
                    break;
                }
            }
            if (handler != null) {
                final boolean deliverReplies = deliver;
                // The handler's args array is passed on as the varargs array, so the listener gets
                // the same arguments. Nothing is sent when delivery is off or no listener was
                // given.
                handler.handle(receive, commandArr, new IReceiveListener() {
                    @Override
                    public void onReceive(int cmd, boolean type, Object... args) {
                        if (deliverReplies) {
                            if (listener != null) {
                                listener.onReceive(cmd, type, args);
                            }
                        }
                    }
                });
            }
            else {
                Logger.debug(TAG, "d2a_MTK_command: can not process data: " + Utils.bytesToHex(data));
            }
        }

        /**
         * Returns the text between the previous space position and the next space, trimmed, and
         * moves the position to that space. A missing space or an empty token gives "", which
         * makes dispatch reject the line.
         */
        private String nextToken(String s, int[] iHolder) {
            String substr = indexOfToken(s, ' ', iHolder[0] + 1, iHolder);
            return substr != null ? substr.trim() : "";
        }

        /**
         * Stores the index of the next ch at or after start in indexHolder[0], -1 when there is
         * none. The substring is returned only when that index lies beyond start, so adjacent
         * separators and a missing separator both give null.
         */
        private String indexOfToken(String s, char ch, int start, int[] indexHolder) {
            indexHolder[0] = s.indexOf(ch, start);
            String substr = null;
            if (indexHolder[0] > start) {
                substr = s.substring(start, indexHolder[0]);
            }
            return substr;
        }
    }

    private MtkParser mtkParser = null;
    /**
     * Creates the text parser lazily under this object's lock, then parses outside it. Its buffers
     * and device status therefore persist across calls on this instance.
     */
    public void d2a_MTK_command(byte[] data, IReceiveListener listener) {
        synchronized(this) {
            if (mtkParser == null) {
                mtkParser = new MtkParser();
            }
        }
        mtkParser.dispatch(data, listener);
    }

    /**
     * Reports the version from the last parsed device-info line, or 2.0 when no text has been
     * parsed or the version is unknown.
     */
    public synchronized double getProtocolVersion() {
        Double version = null;
        if (mtkParser != null) {
            version = mtkParser.getProtocolVersion();
        }
        if (version == null) {
            return 2.0;
        }
        return version;
    }

}

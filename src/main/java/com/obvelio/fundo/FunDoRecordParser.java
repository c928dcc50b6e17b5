/*
 * Decodes FunDoPkt packets into DataBean.Entry records, some of which span several packets.
 * parsePacket routes each packet by command and param to one parser. Every parser first calls
 * flushMismatchedPending, which moves unfinished state from a different command, param or seq into
 * the output before the new packet is read. The shared state has three parts: one pending record
 * that later packets extend (0xA5 location continuations, 0xB6 detail and long entries), a list of
 * raw 0xBA fragments that assemblePending joins and buildRecord decodes as tagged blocks, and the
 * records list of finished entries. A parser returns null while data is still outstanding; a
 * non-empty result hands the records list to the caller, and takeRecords drains whatever is left.
 */
package com.obvelio.fundo;

import android.util.Log;

import com.obvelio.fundo.bean.DataBean;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPkt;
import com.valbelia.bluetooth.utils.ByteUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.valbelia.bluetooth.utils.ByteUtils.Reader.readInt;
import static com.valbelia.bluetooth.utils.ByteUtils.Reader.readShort;
import static com.valbelia.bluetooth.utils.ByteUtils.Reader.readUByte;
import static com.valbelia.bluetooth.utils.ByteUtils.Reader.readUInt;
import static com.valbelia.bluetooth.utils.ByteUtils.Reader.readUShort;

public class FunDoRecordParser {
    private final static String LOG_TAG = FunDoRecordParser.class.getSimpleName();

    private final int type;
    /**
     * Entry whose header has arrived but whose locations, details or long entries are still
     * expected; later packets extend it only while they share its param and seq.
     */
    private DataBean.Entry pendingRecord;
    /**
     * Count of pendingRecord's detail entries consumed so far. It is carried across packets so
     * parseExtraEntries resumes at the next entry, and it is reset to zero when a 0xB6 header
     * creates a new pending record.
     */
    private int detailsRead;
    /**
     * Raw 0x0A/0xBA fragments in arrival order; assemblePending joins their payloads and decodes
     * them as one record.
     */
    private List<FunDoPkt> pendingPackets = new ArrayList<>();
    /**
     * Finished entries not yet handed out. Parsers append here and return this same list, which
     * parsePacket or takeRecords then replaces with a new one.
     */
    private List<DataBean.Entry> records = new ArrayList<>();
    /**
     * Enclosing instance used to create entries through dataBean.new Entry, since Entry is an
     * inner class of DataBean.
     */
    private DataBean dataBean;

    public FunDoRecordParser(int type, DataBean dataBean) {
        this.type = type;
        this.dataBean = dataBean;
    }

    public int getType() {
        return type;
    }

    /**
     * Dispatches on command and param: 0x07/0x71 goes to parseSingleRecord, and 0x0A with 0xBA,
     * 0xA5, 0xB6 or 0xB7 goes to the fragment, timed, status or interval parser. Any other pair
     * returns null without touching state. On a null result, entries already moved into records
     * stay there for a later call.
     */
    public List<DataBean.Entry> parsePacket(FunDoPkt pkt) {
        List<DataBean.Entry> result = null;
        switch (pkt.getCmd()) {
            case 0x07:
                if (pkt.getParam() == 0x71) {
                    result = parseSingleRecord(pkt);
                }
                break;
            case 0x0A:
                if (pkt.getParam() == 0xBA) {
                    result = accumulateFragment(pkt);
                } else if (pkt.getParam() == 0xA5) {
                    result = parseTimedRecords(pkt);
                } else if (pkt.getParam() == 0xB6) {
                    result = parseStatusRecords(pkt);
                } else if (pkt.getParam() == 0xB7) {
                    result = parseIntervalRecords(pkt);
                }
                break;
        }

        // Every non-empty result is the records list itself. A fresh list is started so that later
        // packets do not append to the list the caller now holds.
        if (result != null && !result.isEmpty()) {
            records = new ArrayList<>();
            pendingRecord = null;
        }
        return result;
    }

    /**
     * Decodes one complete record from a single packet. After flushMismatchedPending no earlier
     * record is still pending, because this command is never 0x0A.
     */
    private List<DataBean.Entry> parseSingleRecord(FunDoPkt pkt) {
        flushMismatchedPending(pkt);

        if (pendingRecord != null) {
            records.add(pendingRecord);
            pendingRecord = null;
        }
        byte[] payload = pkt.getPayload();
        // An empty payload yields a new empty list, which parsePacket treats like no result, so
        // records already collected are kept.
        if (payload.length == 0) {
            return new ArrayList<>();
        }

        // Any read past the payload end throws inside this block. The exception is logged and the
        // partly filled entry is never added, but records is still returned.
        try {
            // Header layout: time in bytes 0 to 5, type at 6, steps at 7, calories float at 11,
            // duration at 15, distance float at 19, then two unsigned shorts, three single-byte
            // metrics at 27 to 29 and the sample count at 30.
            Calendar calendar = FunDoCodec.decodeTime(payload, 0);

            DataBean.Entry entry = dataBean.new Entry(pkt.getParam(), payload[6] & 0xFF, calendar.getTime());
            entry.setRaw(pkt.toBytes());
            entry.steps = readUInt(payload, 7);
            // FloatReader.readInt yields the raw 32-bit pattern, and Float.intBitsToFloat
            // reinterprets it as an IEEE 754 float.
            entry.calories = (double) Float.intBitsToFloat(ByteUtils.FloatReader.readInt(payload, 11));
            entry.duration = readUInt(payload, 15);

            // The float is scaled by 1000, so a stored 2.5 becomes 2500.0.
            entry.distance = (double) Float.intBitsToFloat(ByteUtils.FloatReader.readInt(payload, 19)) * 1000.0d;
            entry.valueE = (long) readUShort(payload, 23);
            entry.valueD = (long) readUShort(payload, 25);

            entry.metricV = (double) (payload[27] & 0xFF);
            entry.metricW = (double) (payload[28] & 0xFF);
            entry.metricX = (double) (payload[29] & 0xFF);

            entry.sampleCount = (long) readUShort(payload, 30);
            entry.extraX = entry.sampleCount;
            entry.sampleCountCopy = entry.sampleCount;
            // Each sample: heart rate (1 byte), steps (2 bytes), calories (4-byte float)
            int position = 32;
            // Samples are 7 bytes each from offset 32, so a count of 3 occupies bytes 32 to 52 and
            // the counter block begins at 53. Sample times are null because these items carry
            // none.
            for (int i = 0; i < entry.sampleCount; i++) {
                int hr = payload[position] & 0xFF;
                position += 1;

                long steps = (long) readUShort(payload, position);
                position += 2;

                double calories = (double) Float.intBitsToFloat(ByteUtils.FloatReader.readInt(payload, position));
                position += 4;

                if (entry.hrSamples == null) {
                    entry.hrSamples = new ArrayList<>();
                }
                entry.hrSamples.add(entry.new IntSample(null, Integer.valueOf(hr)));


                if (entry.sampleSteps == null) {
                    entry.sampleSteps = new ArrayList<>();
                }
                entry.sampleSteps.add(entry.new LongSample(null, Long.valueOf(steps)));

                if (entry.sampleCalories == null) {
                    entry.sampleCalories = new ArrayList<>();
                }
                entry.sampleCalories.add(entry.new DoubleSample(null, Double.valueOf(calories)));
            }

            // A 2-byte count follows the samples, then that many unsigned shorts. The loop reads
            // them relative to position and afterwards advances position once by count times 2; a
            // count of 2 at 53 puts the values at 55 to 58 and the next field at 59.
            entry.extraZ = (long) readUShort(payload, position);
            position += 2;
            for (int i = 0; i < entry.extraZ; i++) {
                long value = (long) readUShort(payload, (i * 2) + position);
                if (entry.counters == null) {
                    entry.counters = new ArrayList<>();
                }
                entry.counters.add(entry.new CounterSample(null, Long.valueOf(value)));
            }
            position += (int) (entry.extraZ * 2);

            // Locations are 10 bytes each after their 2-byte count: latitude and longitude as
            // signed ints divided by 1,000,000, and a signed short speed divided by 10. A raw
            // 31230000 becomes 31.23 and a speed of 125 becomes 12.5.
            int locationIndex = 0;
            entry.locationCount = (long) readUShort(payload, position);
            position += 2;
            entry.expectedLocations = entry.locationCount;
            while (locationIndex < entry.locationCount) {

                double lat = (double) readInt(payload, (locationIndex * 10) + position) / 1000000.0d;
                double lng = (double) readInt(payload, ((locationIndex * 10) + position) + 4) / 1000000.0d;
                double speed = ((double) readShort(payload, ((locationIndex * 10) + position) + 8)) / 10.0d;

                if (entry.locations == null) {
                    entry.locations = new ArrayList<>();
                }
                entry.locations.add(FunDoCodec.createPoint(null, lat, lng, speed));
                if (entry.speeds == null) {
                    entry.speeds = new ArrayList<>();
                }
                entry.speeds.add(entry.new TimedDouble(null, Double.valueOf(speed)));
                locationIndex += 1;
            }
            // The entry is added only after every block has been read without an exception.
            records.add(entry);
        } catch (Throwable e) {
            Log.w(LOG_TAG, "parse 0771", e);
        }
        return records;
    }

    /**
     * Flushes everything still open: the pending record as it stands, however few of its expected
     * items arrived, and any buffered fragments assembled into one entry. The returned list
     * belongs to the caller, and records starts empty again.
     */
    List<DataBean.Entry> takeRecords() {
        List<DataBean.Entry> returnRecords;
        if (pendingRecord != null) {
            records.add(pendingRecord);
            pendingRecord = null;
        }
        if (!pendingPackets.isEmpty()) {
            DataBean.Entry assembled = assemblePending();
            if (assembled != null) {
                records.add(assembled);
            }
            pendingPackets.clear();
        }
        returnRecords = records;
        records = new ArrayList<>();
        return returnRecords;
    }

    /**
     * Moves unfinished state into records when the incoming packet cannot continue it. A pending
     * record survives only if the packet is command 0x0A (10) with the same param and seq.
     * Buffered fragments likewise survive only if the first one matches the packet on all three,
     * so a 0xBA packet with another seq closes the previous fragment set.
     */
    private void flushMismatchedPending(FunDoPkt pkt) {
        if (pendingRecord != null
                && (pkt.getCmd() != 10
                || pendingRecord.getParam() != pkt.getParam()
                || pendingRecord.getSeq() != pkt.getSeq()
        )) {
            records.add(pendingRecord);
            pendingRecord = null;
        }

        // A fragment set that fails to decode is dropped, because assemblePending returns null;
        // the buffer is cleared either way.
        if (!pendingPackets.isEmpty()) {
            FunDoPkt first = pendingPackets.get(0);
            if (first.getCmd() != 10
                    || first.getParam() != pkt.getParam()
                    || first.getSeq() != pkt.getSeq()
            ) {
                DataBean.Entry assembled = assemblePending();
                if (assembled != null) {
                    records.add(assembled);
                }
                pendingPackets.clear();
            }
        }
    }

    /**
     * Handles 0x0A/0xA5 payloads, told apart by length. An empty payload closes any pending
     * record, a multiple of 16 is either a location continuation or a list of 16-byte timed
     * records, and 49 bytes or more is a record header with locations. A 49+16k payload leaves
     * remainder 1 modulo 16, so a header never takes the 16-byte paths. Any other length returns
     * null.
     */
    private List<DataBean.Entry> parseTimedRecords(FunDoPkt pkt) {
        flushMismatchedPending(pkt);
        byte[] data = pkt.getPayload();
        if (0 >= data.length) {
            if (pendingRecord != null) {
                records.add(pendingRecord);
                pendingRecord = null;
            }
            return records;
        }

        // With a pending record that has location lists, the 16-byte units are its locations;
        // without one, the same length is read as timed records.
        if (0 == data.length % 16) {
            // Continuation of a record whose locations arrive in further packets
            if (pendingRecord != null && pendingRecord.locationCount != null && pendingRecord.locations != null) {
                pendingRecord.setRaw(pkt.toBytes());
                int count = data.length / 16;
                int index1 = 0;
                while (index1 < count) {
                    // Each location unit: 6-byte time, signed short speed in tenths at +6, and
                    // latitude at +8 and longitude at +12 as ints divided by 1,000,000.
                    int offset1 = 16 * index1;

                    Calendar time = FunDoCodec.decodeTime(data, offset1);

                    double speed = ((double) readShort(data, offset1 + 6)) / 10.0d;
                    double lat = (double) readInt(data, offset1 + 8) / 1000000.0d;
                    double lng = (double) readInt(data, offset1 + 12) / 1000000.0d;
                    pendingRecord.locations.add(FunDoCodec.createPoint(time, lat, lng, speed));
                    if (pendingRecord.speeds != null) {
                        pendingRecord.speeds.add(pendingRecord.new TimedDouble(time.getTime(), Double.valueOf(speed)));
                    }
                    index1 += 1;
                }
                // locationCount is a Long, so the size is boxed to Long for equals. Once the
                // counts match, the record is complete and emitted; otherwise null keeps it
                // waiting for more packets.
                if (pendingRecord.locationCount.equals((long) pendingRecord.locations.size())) {
                    records.add(pendingRecord);
                    pendingRecord = null;
                    return records;
                }
                return null;
            }

            // A pending record that cannot take these units is emitted as it stands before the
            // timed records are read.
            if (pendingRecord != null) {
                records.add(pendingRecord);
                pendingRecord = null;
            }

            int length = data.length / 16;
            int timedIndex = 0;
            while (timedIndex < length) {
                // Each timed unit: begin time in 5 bytes, end hour and minute at +5 and +6, type
                // at +7, duration at +8 and a float distance at +12 scaled by 1000.
                int offset1 = 16 * timedIndex;

                Calendar beginTime = FunDoCodec.decodeTime(data, offset1, 5);

                int endHour = data[offset1 + 5] & 0xFF;
                int endMinute = data[offset1 + 6] & 0xFF;

                // The end takes the begin date. An end hour below the begin hour means it crossed
                // midnight, so a begin of 23:40 with an end of 00:15 gives 00:15 on the next day.
                Calendar endTime = (Calendar) beginTime.clone();
                endTime.set(Calendar.HOUR_OF_DAY, endHour);
                if (endHour < beginTime.get(Calendar.HOUR_OF_DAY)) {
                    endTime.add(Calendar.DATE, 1);
                }
                endTime.set(Calendar.MINUTE, endMinute);

                int timedType = data[offset1 + 7] & 0xFF;
                long timedDuration = readUInt(data, offset1 + 8);
                double timedDistance = ((double) Float.intBitsToFloat(ByteUtils.FloatReader.readInt(data, offset1 + 12))) * 1000.0d;

                DataBean.Entry entry = dataBean.new Entry(pkt.getParam(), timedType, beginTime.getTime());
                entry.setRaw(pkt.toBytes());
                entry.endTime = endTime.getTime();
                entry.duration = timedDuration;
                entry.distance = timedDistance;

                records.add(entry);
                timedIndex += 1;
            }
            return records;
        } else if (data.length >= 49) {
            if (pendingRecord != null) {
                records.add(pendingRecord);
                pendingRecord = null;
            }

            // Header layout: type at 0, time at 1 to 6, then steps, calories, distance and
            // duration as unsigned ints at 7, 11, 15 and 19. Three status bytes follow, then six
            // unsigned shorts from 26 and the location count as an unsigned int at 38; location
            // units begin at 49.
            int type = data[0] & 0xFF;

            Calendar time = FunDoCodec.decodeTime(data, 1);

            DataBean.Entry entry = dataBean.new Entry(pkt.getParam(), type, time.getTime());
            entry.setRaw(pkt.toBytes());
            entry.steps = readUInt(data, 7);
            entry.calories = (double) readUInt(data, 11);

            entry.distance = (double) readUInt(data, 15);
            entry.duration = readUInt(data, 19);
            // For type 18 the duration is also stored as metricG, and further down valueQ is also
            // stored as longEntryCount.
            if (type == 18) {
                entry.metricG = entry.duration;
            }

            entry.statusA = data[23] & 0xFF;
            entry.statusB = data[24] & 0xFF;
            entry.statusC = data[25] & 0xFF;
            entry.valueM = (long) readUShort(data, 26);
            entry.valueN = (long) readUShort(data, 28);
            entry.valueO = (long) readUShort(data, 30);
            entry.valueP = (long) readUShort(data, 32);
            entry.valueQ = (long) readUShort(data, 34);
            if (type == 18) {
                entry.longEntryCount = entry.valueQ;
            }
            entry.valueR = (long) readUShort(data, 36);
            entry.locationCount = readUInt(data, 38);

            entry.locations = new ArrayList<>();
            entry.speeds = new ArrayList<>();
            // Location records of 16 bytes follow the 49-byte header
            int length = (data.length - 49) / 16;
            int locationIndex = 0;
            // Locations are read only if the header announces some; a payload of 81 bytes holds
            // (81 - 49) / 16 = 2. If fewer arrived than announced, the entry becomes pendingRecord
            // and null is returned, so that 16-byte continuation packets can complete it.
            if (0 < entry.locationCount) {
                while (locationIndex < length) {
                    int offset = locationIndex * 16 + 49;
                    time = FunDoCodec.decodeTime(data, offset);

                    double speed = ((double) readShort(data, offset + 6)) / 10.0d;
                    double lat = (double) readInt(data, offset + 8) / 1000000.0d;
                    double lng = (double) readInt(data, offset + 12) / 1000000.0d;
                    entry.locations.add(FunDoCodec.createPoint(time, lat, lng, speed));
                    if (entry.speeds != null) {
                        entry.speeds.add(entry.new TimedDouble(time.getTime(), Double.valueOf(speed)));
                    }
                    locationIndex += 1;
                }
                if (entry.locations.size() < entry.locationCount) {
                    pendingRecord = entry;
                }
            }

            // pendingRecord was cleared above, so here it is set only when locations are still
            // missing.
            if (pendingRecord == null) {
                records.add(entry);
                return records;
            }
        }

        // Reached for payloads shorter than 49 bytes that are not a multiple of 16, and for
        // headers still waiting on locations.
        return null;
    }

    /**
     * Decodes 0x0A/0xB7 payloads as 18-byte interval records. Trailing bytes short of a full
     * record are ignored, so 40 bytes give two records. The records list is returned even when
     * nothing was added.
     */
    private List<DataBean.Entry> parseIntervalRecords(FunDoPkt pkt) {
        flushMismatchedPending(pkt);
        byte[] data = pkt.getPayload();
        if (0 >= data.length) {
            if (pendingRecord != null) {
                records.add(pendingRecord);
                pendingRecord = null;
            }
            return records;
        }

        int count = data.length / 18;
        int index = 0;
        while (index < count) {
            int offset = 18 * index;

            // Unit layout: begin time in 6 bytes, then end hour, minute and second at +6 to +8. An
            // end hour below the begin hour moves the end to the next day, as in
            // parseTimedRecords.
            Calendar beginTime = FunDoCodec.decodeTime(data, offset, 6);

            int endHour = data[offset + 6] & 0xFF;
            int endMinute = data[offset + 7] & 0xFF;
            int endSecond = data[offset + 8] & 0xFF;

            Calendar endTime = (Calendar) beginTime.clone();
            endTime.set(Calendar.HOUR_OF_DAY, endHour);
            if (endHour < beginTime.get(Calendar.HOUR_OF_DAY)) {
                endTime.add(Calendar.DATE, 1);
            }
            endTime.set(Calendar.MINUTE, endMinute);
            endTime.set(Calendar.SECOND, endSecond);

            // Type, a 4-byte duration and a float distance follow the end hour, minute and second.
            int timedType = data[offset + 9] & 0xFF;
            long timedDuration = readUInt(data, offset + 10);
            // Scaled like the other float distances, so 0.8 becomes 800.0.
            double timedDistance = ((double) Float.intBitsToFloat(ByteUtils.FloatReader.readInt(data, offset + 14))) * 1000.0d;

            DataBean.Entry entry = dataBean.new Entry(pkt.getParam(), timedType, beginTime.getTime());
            entry.setRaw(pkt.toBytes());
            entry.endTime = endTime.getTime();
            entry.duration = timedDuration;
            entry.distance = timedDistance;

            records.add(entry);
            index += 1;
        }

        return records;
    }

    /**
     * Handles 0x0A/0xB6 payloads. The first non-empty packet carries a header that becomes
     * pendingRecord, and each later packet with the same param and seq carries only more entries,
     * read from offset 0. parseExtraEntries always returns null, so the record is emitted by an
     * empty payload, by a packet that flushMismatchedPending rejects, or by takeRecords.
     */
    private List<DataBean.Entry> parseStatusRecords(FunDoPkt pkt) {
        flushMismatchedPending(pkt);
        byte[] data = pkt.getPayload();
        if (0 >= data.length) {
            if (pendingRecord != null) {
                records.add(pendingRecord);
                pendingRecord = null;
            }
            return records;
        }

        // Any pendingRecord left at this point has passed flushMismatchedPending, so it is a 0xB6
        // record with this packet's seq.
        if (pendingRecord == null) {
            // Header layout: type at 0, time at 1 to 6, steps at 7, distance at 11 scaled by 1000,
            // two unsigned shorts at 15 and 17, an unsigned int at 19, three unsigned shorts from
            // 23 and the detail count byte at 29; entries start at 34.
            byte type = data[0];

            Calendar beginTime = FunDoCodec.decodeTime(data, 1);

            DataBean.Entry entry = dataBean.new Entry(pkt.getParam(), type, beginTime.getTime());
            entry.setRaw(pkt.toBytes());
            entry.steps = readUInt(data, 7);
            entry.distance = (double) readUInt(data, 11) * 1000.0d;
            entry.metricF = (long) readUShort(data, 15);
            entry.longEntryCount = (long) readUShort(data, 17);
            entry.metricH = readUInt(data, 19);

            entry.valueP = (long) readUShort(data, 23);
            entry.valueQ = (long) readUShort(data, 25);
            entry.valueR = (long) readUShort(data, 27);
            entry.detailCount = (long) readUByte(data, 29);

            pendingRecord = entry;
            detailsRead = 0;

            // The header is kept as pending even if its entries end early. Later packets carry the
            // rest, and an empty packet emits it.
            return parseExtraEntries(data, 34);
        }

        return parseExtraEntries(data, 0);
    }

    /**
     * Continues filling pendingRecord from position: first detail entries until detailsRead
     * reaches detailCount, then long entries until their list holds longEntryCount items. Both
     * counters outlive the packet, so a packet that ends mid-list resumes at the right entry in
     * the next packet.
     */
    private List<DataBean.Entry> parseExtraEntries(byte[] data, int position) {
        if (pendingRecord != null) {
            if (pendingRecord.detailCount != null) {
                for (; detailsRead < pendingRecord.detailCount; detailsRead++) {
                    // Running out of bytes inside the detail entries ends this packet. The next one
                    // goes on from the entry reached.
                    if (data.length - position < 3) {
                        return null;
                    }
                    if (pendingRecord.details == null) {
                        pendingRecord.details = new ArrayList<>();
                    }
                    // Entry layout is a type byte followed by an unsigned short; types 0 to 4 go
                    // to valueA to valueE, and any other type goes to valueF.
                    int type = data[position] & 0xFF;
                    long value = readUShort(data, position + 1);

                    // Types 0, 1, 0 in a row give two details: the first with valueA and valueB,
                    // the second with only valueA.
                    DataBean.Entry.Detail last;
                    if (pendingRecord.details.isEmpty()) {
                        last = pendingRecord.new Detail(null);
                        pendingRecord.details.add(last);
                    } else {
                        last = pendingRecord.details.get(pendingRecord.details.size() - 1);
                    }

                    // A value already set in the last detail starts a new detail
                    switch (type) {
                        case 0:
                            if (last.valueA != null) {
                                last = pendingRecord.new Detail(null);
                                pendingRecord.details.add(last);
                            }
                            last.valueA = value;
                            break;
                        case 1:
                            if (last.valueB != null) {
                                last = pendingRecord.new Detail(null);
                                pendingRecord.details.add(last);
                            }
                            last.valueB = value;
                            break;
                        case 2:
                            if (last.valueC != null) {
                                last = pendingRecord.new Detail(null);
                                pendingRecord.details.add(last);
                            }
                            last.valueC = value;
                            break;
                        case 3:
                            if (last.valueD != null) {
                                last = pendingRecord.new Detail(null);
                                pendingRecord.details.add(last);
                            }
                            last.valueD = value;
                            break;
                        case 4:
                            if (last.valueE != null) {
                                last = pendingRecord.new Detail(null);
                                pendingRecord.details.add(last);
                            }
                            last.valueE = value;
                            break;
                        default:
                            if (last.valueF != null) {
                                last = pendingRecord.new Detail(null);
                                pendingRecord.details.add(last);
                            }
                            last.valueF = value;
                            break;
                    }

                    // Each detail entry is 3 bytes. detailsRead is advanced by the loop header, so
                    // it counts only entries actually consumed.
                    position += 3;
                }
            }

            // Long entries start only after every detail entry has been read, because a short
            // detail tail returns first.
            if (pendingRecord.longEntryCount != null) {
                // The list size serves as the long entry counter, so reading picks up after the
                // entries stored from earlier packets.
                int index1 = pendingRecord.longEntries == null ? 0 : pendingRecord.longEntries.size();
                while (index1 < pendingRecord.longEntryCount) {
                    // Long entries are 4 bytes each. A short tail ends the packet in the same way.
                    if (data.length - position < 4) {
                        return null;
                    }
                    if (pendingRecord.longEntries == null) {
                        pendingRecord.longEntries = new ArrayList<>();
                    }
                    pendingRecord.longEntries.add(pendingRecord.new LongEntry(null, Long.valueOf(readUInt(data, position))));
                    position += 4;
                    index1 += 1;
                }
            }
        }
        // Null means the record is still pending. The entries read so far are counted across
        // packets.
        return null;
    }

    /**
     * Buffers 0x0A/0xBA fragments. A payload starting with 0xAA opens a new record, so fragments
     * collected before it are assembled and added to records first. The packet is then buffered.
     * When its payload is non-empty and isUrgent() is true, more fragments are awaited and null is
     * returned; otherwise all buffered fragments are decoded now and records is returned.
     */
    private List<DataBean.Entry> accumulateFragment(FunDoPkt pkt) {
        flushMismatchedPending(pkt);
        byte[] data = pkt.getPayload();
        if (0 < data.length && (data[0] & 0xFF) == 0xAA) {
            DataBean.Entry assembled = assemblePending();
            if (assembled != null) {
                records.add(assembled);
            }
            pendingPackets.clear();
        }

        pendingPackets.add(pkt);
        // An empty payload always finishes the set, whatever isUrgent() reports.
        if (0 < data.length && pkt.isUrgent()) {
            return null;
        }

        DataBean.Entry assembled = assemblePending();
        if (assembled != null) {
            records.add(assembled);
        }
        pendingPackets.clear();
        return records;
    }

    /**
     * Joins the buffered payloads in arrival order and decodes the result; fragments of 20 and 12
     * bytes make one 32-byte buffer with the second starting at index 20. A decoding exception,
     * such as a read past the end, is logged and gives null. Callers clear pendingPackets
     * afterwards.
     */
    private DataBean.Entry assemblePending() {
        int total = 0;
        for (FunDoPkt pkt : pendingPackets) {
            total += pkt.getPayload().length;
        }
        byte[] data = new byte[total];
        int index = 0;
        for (int i = 0; i < pendingPackets.size(); i++) {
            byte[] payload = pendingPackets.get(i).getPayload();
            System.arraycopy(payload, 0, data, index, payload.length);
            index += payload.length;
        }

        DataBean.Entry entry = null;
        try {
            entry = buildRecord(data);
        } catch (Exception e) {
            Log.w(LOG_TAG, "parse 0ABA", e);
        }
        return entry;
    }

    /**
     * Decodes the joined buffer as a run of blocks, each an id byte followed by a body whose size
     * depends on the id and on the version set by the 0xAA block. The loop advances pos by
     * headerLength plus dataLength, which each case overwrites with the size it actually consumed.
     * An empty buffer gives null.
     */
    private DataBean.Entry buildRecord(byte[] buffer) {
        if (buffer.length <= 0) {
            return null;
        }

        DataBean.Entry msg = dataBean.new Entry();
        // Each pass stores the first fragment's bytes, so raw holds only that packet.
        for (int i = 0; i < pendingPackets.size(); i++) {
            msg.setRaw(pendingPackets.get(0).toBytes());
        }
        byte[] data = buffer;
        int version = -1;
        int headerLength;
        int dataLength;

        // Blocks of id + (length from version 2 on) + data; the 0xAA block sets the version
        for (int pos = 0; pos < data.length; pos += headerLength + dataLength) {
            int dataId = data[pos] & 0xFF;

            // From version 2 on, a 2-byte length follows the id, so the body size is known before
            // the case runs. Before that, the id alone is the header and the body length stays
            // zero until the case sets it.
            if (version >= 2) {
                dataLength = readUShort(data, pos + 1);
                headerLength = 3;
            } else {
                headerLength = 1;
                dataLength = 0;
            }
            int offset = pos + headerLength;

            switch (dataId) {
                case 0xAA:
                    // The version byte follows the id. Versions 0 and 1 have fixed bodies of 56
                    // and 64 bytes after a 2-byte header; later versions carry a 2-byte body
                    // length after the version, which makes a 4-byte header.
                    version = data[offset] & 0xFF;
                    offset += 1;

                    if (version == 0) {
                        headerLength = 2;
                        dataLength = 56;
                    } else if (version == 1) {
                        headerLength = 2;
                        dataLength = 64;
                    } else {
                        if (data.length < 4) {
                            Log.w(LOG_TAG, "parse 0ABA: invalid length");
                            return null;
                        }

                        dataLength = readUShort(data, offset);
                        headerLength = 4;
                    }

                    // Compares the whole buffer with header plus body; too few bytes abort
                    // decoding with null.
                    if (data.length < headerLength + dataLength) {
                        Log.w(LOG_TAG, "parse 0ABA: invalid length");
                        return null;
                    }

                    // offset is reset to the body start, past the id, version and any length
                    // field. The version 0 body adds up to 56 bytes: type 1, time 6, four unsigned
                    // ints 16, three status bytes, six unsigned shorts 12, two signed shorts 4,
                    // location count 4, two unsigned shorts 4, sample count 4 and detail count 2.
                    // With version 0 at pos 0, the next block starts at 2 + 56 = 58.
                    offset = pos + headerLength;

                    msg.type = (data[offset] & 0xFF);
                    offset += 1;

                    msg.startTime = FunDoCodec.decodeTime(data, offset).getTime();
                    offset += 6;

                    msg.steps = readUInt(data, offset);
                    offset += 4;

                    msg.calories = (double) readUInt(data, offset);
                    offset += 4;

                    msg.distance = readUInt(data, offset) * 1.0;
                    offset += 4;

                    msg.duration = readUInt(data, offset);
                    offset += 4;

                    // For type 18, duration, valueM, valueN and valueO are also copied into
                    // metricG, metricF, metricH and metricI.
                    if (msg.type == 18) {
                        msg.metricG = msg.duration;
                    }

                    msg.statusA = data[offset] & 0xFF;
                    offset += 1;

                    msg.statusB = data[offset] & 0xFF;
                    offset += 1;

                    msg.statusC = data[offset] & 0xFF;
                    offset += 1;

                    msg.valueM = (long) readUShort(data, offset);
                    offset += 2;

                    if (msg.type == 18) {
                        msg.metricF = msg.valueM;
                    }

                    msg.valueN = (long) readUShort(data, offset);
                    offset += 2;

                    if (msg.type == 18) {
                        msg.metricH = msg.valueN;
                    }

                    msg.valueO = (long) readUShort(data, offset);
                    offset += 2;

                    if (msg.type == 18) {
                        msg.metricI = msg.valueO;
                    }

                    msg.valueP = (long) readUShort(data, offset);
                    offset += 2;

                    msg.valueQ = (long) readUShort(data, offset);
                    offset += 2;

                    msg.valueR = (long) readUShort(data, offset);
                    offset += 2;

                    // Signed shorts divided by 10, so a raw -35 gives -3.5.
                    msg.metricB = (double) readShort(data, offset) / 10.0d;
                    offset += 2;

                    msg.metricC = (double) readShort(data, offset) / 10.0d;
                    offset += 2;

                    msg.locationCount = readUInt(data, offset);
                    offset += 4;

                    msg.metricN = (long) readUShort(data, offset);
                    offset += 2;

                    msg.metricP = (long) readUShort(data, offset);
                    offset += 2;

                    msg.sampleCount = readUInt(data, offset);
                    offset += 4;

                    msg.detailCount = (long) readUShort(data, offset);
                    offset += 2;

                    // Version 1 and later append two unsigned ints, which brings the version 1
                    // body to 64 bytes.
                    if (version >= 1) {
                        msg.extraX = readUInt(data, offset);
                        msg.extraZ = readUInt(data, offset + 4);
                    }
                    break;
                // Location block with 11-byte items: a time delta byte, latitude and longitude
                // ints over 1,000,000 and a signed speed short in tenths. Version 2+ takes the
                // count from the length after a 4-byte start time, so a length of 26 gives (26 -
                // 4) / 11 = 2. Older versions read a count byte and the start time, which gives a
                // 6-byte header and a body of count times 11.
                case 0xB0:
                    int locationCount;
                    long startSeconds;
                    if (version >= 2) {
                        if (dataLength <= 4) {
                            break;
                        }
                        locationCount = (dataLength - 4) / 11;
                        startSeconds = readUInt(data, offset);
                        offset += 4;
                    } else {
                        locationCount = data[offset] & 0xFF;
                        offset += 1;
                        startSeconds = readUInt(data, offset);
                        offset += 4;
                        dataLength = locationCount * 11;
                        headerLength = 6;
                    }
                    if (locationCount <= 0) {
                        break;
                    }

                    // Times accumulate from the decoded start time S, so deltas of 5 and 3 stamp
                    // the points at S + 5 and S + 8 seconds.
                    Calendar locationTime = FunDoCodec.decodeEpoch(startSeconds);
                    for (int i0 = 0; i0 < locationCount; i0++) {
                        int timeDelta = data[offset] & 0xFF;
                        offset += 1;

                        double lat = (double) readInt(data, offset) / 1000000.0d;
                        offset += 4;

                        double lng = (double) readInt(data, offset) / 1000000.0d;
                        offset += 4;

                        double speed = ((double) readShort(data, offset)) / 10.0d;
                        offset += 2;

                        locationTime.add(Calendar.SECOND, timeDelta);

                        if (msg.locations == null) {
                            msg.locations = new ArrayList<>();
                        }
                        msg.locations.add(FunDoCodec.createPoint(locationTime, lat, lng, speed));
                        if (msg.speeds == null) {
                            msg.speeds = new ArrayList<>();
                        }
                        msg.speeds.add(msg.new TimedDouble(locationTime.getTime(), Double.valueOf(speed)));
                    }
                    break;
                // Position block with 16-byte items: an absolute time in seconds, latitude,
                // longitude and an unsigned int duration. Before version 2, a count byte and 4
                // skipped bytes make a 6-byte header; from version 2, a length below 20 gives a
                // count of zero and ends the block.
                case 0xB1:
                    if (version >= 2) {
                        // Version 2+ also starts with the unused 4-byte start field, which is
                        // skipped.
                        locationCount = (dataLength - 4) / 16;
                        offset += 4;
                    } else {
                        locationCount = data[offset] & 0xFF;
                        offset += 1;
                        offset += 4;
                        dataLength = locationCount * 16;
                        headerLength = 6;
                    }
                    if (locationCount <= 0) {
                        break;
                    }

                    for (int i1 = 0; i1 < locationCount; i1++) {
                        long seconds = readUInt(data, offset);
                        offset += 4;

                        double lat = (double) readInt(data, offset) / 1000000.0d;
                        offset += 4;

                        double lng = (double) readInt(data, offset) / 1000000.0d;
                        offset += 4;

                        long duration = readUInt(data, offset);
                        offset += 4;

                        Calendar positionTime = FunDoCodec.decodeEpoch(seconds);
                        if (msg.positions == null) {
                            msg.positions = new ArrayList<>();
                        }
                        msg.positions.add(msg.new PositionSample(positionTime.getTime(), FunDoCodec.createPoint(positionTime, lat, lng), Long.valueOf(duration)));
                    }
                    break;
                // Step and calorie block with 9-byte items: a time delta, then steps and calories
                // as unsigned ints, timed cumulatively from the start time like the location
                // block. A version 2+ length of 22 holds 2 items.
                case 0xB2:
                    int comboCount;
                    if (version >= 2) {
                        if (dataLength <= 4) {
                            break;
                        }
                        comboCount = (dataLength - 4) / 9;
                        startSeconds = readUInt(data, offset);
                        offset += 4;
                    } else {
                        comboCount = data[offset] & 0xFF;
                        offset += 1;
                        startSeconds = readUInt(data, offset);
                        offset += 4;
                        dataLength = comboCount * 9;
                        headerLength = 6;
                    }
                    if (comboCount <= 0) {
                        break;
                    }

                    Calendar comboTime = FunDoCodec.decodeEpoch(startSeconds);
                    for (int i0 = 0; i0 < comboCount; i0++) {
                        int timeDelta = data[offset] & 0xFF;
                        offset += 1;

                        long steps = readUInt(data, offset);
                        offset += 4;

                        long calories = readUInt(data, offset);
                        offset += 4;

                        comboTime.add(Calendar.SECOND, timeDelta);
                        if (msg.comboSamples == null) {
                            msg.comboSamples = new ArrayList<>();
                        }
                        msg.comboSamples.add(msg.new ComboSample(comboTime.getTime(), Long.valueOf(steps), Double.valueOf(calories * 1.0)));
                    }
                    break;
                // Block of 2-byte items, a time delta and an unsigned byte value stored in
                // hrSamples with cumulative times; a version 2+ length of 10 holds 3 items.
                case 0xB3:
                    int intSampleCount;
                    if (version >= 2) {
                        if (dataLength <= 4) {
                            break;
                        }
                        intSampleCount = (dataLength - 4) / 2;
                        startSeconds = readUInt(data, offset);
                        offset += 4;
                    } else {
                        intSampleCount = data[offset] & 0xFF;
                        offset += 1;
                        startSeconds = readUInt(data, offset);
                        offset += 4;
                        dataLength = intSampleCount * 2;
                        headerLength = 6;
                    }
                    if (intSampleCount <= 0) {
                        break;
                    }

                    Calendar intSampleTime = FunDoCodec.decodeEpoch(startSeconds);
                    for (int i1 = 0; i1 < intSampleCount; i1++) {
                        int timeDelta = data[offset] & 0xFF;
                        offset += 1;

                        int value = data[offset] & 0xFF;
                        offset += 1;

                        intSampleTime.add(Calendar.SECOND, timeDelta);
                        if (msg.hrSamples == null) {
                            msg.hrSamples = new ArrayList<>();
                        }
                        msg.hrSamples.add(msg.new IntSample(intSampleTime.getTime(), Integer.valueOf(value)));
                    }
                    break;
                // Detail block with 14-byte items: an absolute time in seconds and five unsigned
                // shorts. From version 2 the count is the whole length divided by 14, with no
                // start field, so 28 gives 2. Older versions read a count byte and skip 4 bytes.
                case 0xB4:
                    int detailCount;
                    if (version >= 2) {
                        detailCount = dataLength / 14;
                    } else {
                        detailCount = data[offset] & 0xFF;
                        offset += 1;
                        offset += 4;
                        dataLength = detailCount * 14;
                        headerLength = 6;
                    }
                    if (detailCount <= 0) {
                        break;
                    }

                    for (int i1 = 0; i1 < detailCount; i1++) {
                        startSeconds = readUInt(data, offset);
                        offset += 4;

                        long valueA = (long) readUShort(data, offset);
                        offset += 2;

                        long valueB = (long) readUShort(data, offset);
                        offset += 2;

                        int valueC = readUShort(data, offset);
                        offset += 2;

                        int valueD = readUShort(data, offset);
                        offset += 2;

                        long valueE = (long) readUShort(data, offset);
                        offset += 2;

                        Calendar detailTime = FunDoCodec.decodeEpoch(startSeconds);
                        DataBean.Entry.Detail detail = msg.new Detail(detailTime.getTime());
                        detail.valueA = valueA;
                        detail.valueB = valueB;
                        detail.valueC = (long) valueC;
                        detail.valueD = (long) valueD;
                        detail.valueE = valueE;
                        if (msg.details == null) {
                            msg.details = new ArrayList<>();
                        }
                        msg.details.add(detail);
                    }
                    break;
                // Block of 3-byte items, a time delta and an unsigned short, stored in sampleSteps
                // with cumulative times; a version 2+ length of 13 holds 3 items.
                case 0xB5:
                    int counterCount;
                    if (version >= 2) {
                        if (dataLength <= 4) {
                            break;
                        }
                        counterCount = (dataLength - 4) / 3;
                        startSeconds = readUInt(data, offset);
                        offset += 4;
                    } else {
                        counterCount = data[offset] & 0xFF;
                        offset += 1;
                        startSeconds = readUInt(data, offset);
                        offset += 4;
                        dataLength = counterCount * 3;
                        headerLength = 6;
                    }
                    if (counterCount <= 0) {
                        break;
                    }

                    Calendar counterTime = FunDoCodec.decodeEpoch(startSeconds);
                    for (int i2 = 0; i2 < counterCount; i2 = i2 + 1) {
                        int timeDelta = data[offset] & 0xFF;
                        offset += 1;

                        long value = (long) readUShort(data, offset);
                        offset += 2;

                        counterTime.add(Calendar.SECOND, timeDelta);
                        if (msg.sampleSteps == null) {
                            msg.sampleSteps = new ArrayList<>();
                        }
                        msg.sampleSteps.add(msg.new LongSample(counterTime.getTime(), Long.valueOf(value)));
                    }
                    break;
                // Same 3-byte layout and timing as the 0xB5 block, but the values go to counters.
                case 0xB6:
                    int extraCounterCount;
                    if (version >= 2) {
                        if (dataLength <= 4) {
                            break;
                        }
                        extraCounterCount = (dataLength - 4) / 3;
                        startSeconds = readUInt(data, offset);
                        offset += 4;
                    } else {
                        extraCounterCount = data[offset] & 0xFF;
                        offset += 1;
                        startSeconds = readUInt(data, offset);
                        offset += 4;
                        dataLength = extraCounterCount * 3;
                        headerLength = 6;
                    }
                    if (extraCounterCount <= 0) {
                        break;
                    }

                    Calendar extraCounterTime = FunDoCodec.decodeEpoch(startSeconds);
                    for (int i3 = 0; i3 < extraCounterCount; i3 = i3 + 1) {
                        int i = data[offset] & 0xFF;
                        offset += 1;

                        long value = (long) readUShort(data, offset);
                        offset += 2;
                        extraCounterTime.add(Calendar.SECOND, i);
                        if (msg.counters == null) {
                            msg.counters = new ArrayList<>();
                        }
                        msg.counters.add(msg.new CounterSample(extraCounterTime.getTime(), Long.valueOf(value)));
                    }
                    break;
                // Body of a step time and status byte, then a calorie time and status byte, 10
                // bytes in all. It is read only when dataLength is positive, which never holds
                // before version 2, so there the block is just its id byte.
                case 0xB7:
                    if (dataLength > 0) {
                        long stepSeconds = readUInt(data, offset);
                        offset += 4;

                        int stepStatus = data[offset] & 0xFF;
                        offset += 1;

                        long calorySeconds = readUInt(data, offset);

                        int caloryStatus = data[offset + 4] & 0xFF;

                        // A status already set by the 0xAA block is kept, but both times are
                        // always taken from this block.
                        if (msg.statusA == null) {
                            msg.statusA = (stepStatus);
                        }
                        msg.statusATime = FunDoCodec.decodeEpoch(stepSeconds).getTime();
                        if (msg.statusC == null) {
                            msg.statusC = (caloryStatus);
                        }
                        msg.statusCTime = FunDoCodec.decodeEpoch(calorySeconds).getTime();
                    }
                    break;
                // From version 2 on, an unknown id is only logged and skipped by its length.
                // Earlier versions give no length to skip, so decoding stops with null.
                default:
                    String error = String.format("parse 0ABA: invalid data id 0x%02x", Integer.valueOf(dataId));
                    if (version >= 2) {
                        Log.i(LOG_TAG, error);
                    } else {
                        Log.w(LOG_TAG, error);
                        return null;
                    }
            }
        }

        return msg;
    }
}

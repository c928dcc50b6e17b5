// Stands in for the KCT SDK's GPS sport session parser. The value bytes of a session's packets are joined; when the last
// packet (no more-flag) arrives, the joined bytes are read as records: a 50-byte big-endian summary (type u8, start epoch u32,
// time u32, distance m u32, calorie cal u32, steps u32, max/avg/min heart u8, max/avg/min frequency u16, max/avg/min pace
// u16, start/end altitude s16 in 0.1 m, then counts u16 of gps, kilometre, step, heart, swim points), then the points:
// gps (epoch u32, lat s32 1e-6, lng s32 1e-6, alt s16), kilometre (epoch u32, lat, lng, steps u32), step (epoch u32,
// steps u16, distance u16), heart (epoch u32, bpm u8), swim (epoch u32, five u16 paddle counts).
package com.valbelia.command;

import android.location.Location;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SportParser {
    private final int sessionId;
    private final SportResult result;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private int pos;
    private byte[] b;

    public SportParser(int sessionId, SportResult result) {
        this.sessionId = sessionId;
        this.result = result;
    }

    public int getSessionId() {
        return sessionId;
    }

    public List<SportResult.SportRecord> parse(CommandPacket packet) {
        byte[] value = packet.getValueData();
        buffer.write(value, 0, value.length);
        if (packet.hasMore()) {
            return null;
        }
        b = buffer.toByteArray();
        pos = 0;
        List<SportResult.SportRecord> records = new ArrayList<>();
        try {
            while (b.length - pos >= 50) {
                records.add(readRecord());
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Logger.warn("SportParser", "truncated sport data");
        }
        return records;
    }

    private SportResult.SportRecord readRecord() {
        SportResult.SportRecord r = new SportResult.SportRecord();
        r.type = u8();
        r.startTime = time();
        r.sportTime = (int) u32();
        r.distance = (double) u32();
        r.calorie = (double) u32();
        r.steps = (int) u32();
        r.maxHeart = u8();
        r.avgHeart = u8();
        r.minHeart = u8();
        r.maxFrequency = u16();
        r.avgFrequency = u16();
        r.minFrequency = u16();
        r.maxPace = u16();
        r.avgPace = u16();
        r.minPace = u16();
        r.startAltitude = (short) u16() / 10.0;
        r.endAltitude = (short) u16() / 10.0;
        r.gpsNumber = u16();
        r.kilometerSignNumber = u16();
        r.stepsNumber = u16();
        r.heartRateNumber = u16();
        r.swimDetailNumber = u16();
        r.gpsList = new ArrayList<>();
        for (int i = 0; i < r.gpsNumber; i++) {
            Location l = location(time());
            l.setAltitude((short) u16() / 10.0);
            r.gpsList.add(l);
        }
        r.kilometerSignList = new ArrayList<>();
        for (int i = 0; i < r.kilometerSignNumber; i++) {
            SportResult.SportRecord.KilometerPoint p = new SportResult.SportRecord.KilometerPoint();
            p.time = time();
            p.location = location(p.time);
            p.steps = (int) u32();
            r.kilometerSignList.add(p);
        }
        r.stepsList = new ArrayList<>();
        for (int i = 0; i < r.stepsNumber; i++) {
            SportResult.SportRecord.StepPoint p = new SportResult.SportRecord.StepPoint();
            p.time = time();
            p.steps = u16();
            p.distance = (double) u16();
            r.stepsList.add(p);
        }
        r.heartRateList = new ArrayList<>();
        for (int i = 0; i < r.heartRateNumber; i++) {
            SportResult.SportRecord.HeartPoint p = new SportResult.SportRecord.HeartPoint();
            p.time = time();
            p.heartRate = u8();
            r.heartRateList.add(p);
        }
        r.swimDetailList = new ArrayList<>();
        for (int i = 0; i < r.swimDetailNumber; i++) {
            SportResult.SportRecord.SwimPoint p = new SportResult.SportRecord.SwimPoint();
            p.time = time();
            p.backPaddleNumber = u16();
            p.breastPaddleNumber = u16();
            p.butterflyPaddleNumber = u16();
            p.freestylePaddleNumber = u16();
            p.medleyPaddleNumber = u16();
            r.swimDetailList.add(p);
        }
        return r;
    }

    private Location location(Date time) {
        Location l = new Location("kct");
        l.setTime(time.getTime());
        l.setLatitude(DataCodec.ByteReader.readInt(b, pos) / 1E6);
        l.setLongitude(DataCodec.ByteReader.readInt(b, pos + 4) / 1E6);
        pos += 8;
        return l;
    }

    private Date time() {
        return new Date(u32() * 1000L);
    }

    private int u8() {
        return b[pos++] & 0xFF;
    }

    private int u16() {
        int v = DataCodec.ByteReader.readUnsignedShort(b, pos);
        pos += 2;
        return v;
    }

    private long u32() {
        long v = DataCodec.ByteReader.readUnsignedInt(b, pos);
        pos += 4;
        return v;
    }
}

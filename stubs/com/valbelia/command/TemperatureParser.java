// Stands in for the KCT SDK's temperature record parser: 11-byte entries (epoch u32, mode u8, three s16 values in 0.1 degC).
package com.valbelia.command;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TemperatureParser {
    private static final int ENTRY_LEN = 11;
    private final int sessionId;

    public TemperatureParser(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public List<TemperatureRecord> parse(CommandPacket packet) {
        byte[] value = packet.getValueData();
        if (value.length < ENTRY_LEN) {
            return null;
        }
        List<TemperatureRecord> list = new ArrayList<>();
        for (int off = 0; off + ENTRY_LEN <= value.length; off += ENTRY_LEN) {
            TemperatureRecord r = new TemperatureRecord();
            r.timestamp = new Date(DataCodec.ByteReader.readUnsignedInt(value, off) * 1000L);
            r.mode = value[off + 4] & 0xFF;
            r.temperature = DataCodec.ByteReader.readShort(value, off + 5) / 10f;
            r.surfaceTemperature = DataCodec.ByteReader.readShort(value, off + 7) / 10f;
            r.ambientTemperature = DataCodec.ByteReader.readShort(value, off + 9) / 10f;
            list.add(r);
        }
        return list;
    }
}

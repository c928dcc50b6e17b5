// Stand-in for the Idoo watch SDK's packet handler: frames commands into 20-byte writes (one write in flight, the next after each write-complete) and hands them to the simulated watch, whose answers come back through BLEManager.
package com.vallelia.ble.protocol.handler;

import android.bluetooth.BluetoothGattCharacteristic;

import com.vallelia.ble.BLEManager;
import com.vallelia.ble.bluetooth.setting.BluetoothGattSettingListener;
import com.vallelia.ble.common.ByteUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import simulated.SimulatedWatch;

public class PacketHandler {
    static final int FRAME_SIZE = 20;
    /** First frame: 0x33, 0xDA, code (LE16), payload length (LE16), payload; later frames: 0x33, 0xDB, sequence, payload. */
    static final int HEADER = 0x33;
    private static final Deque<byte[]> frames = new ArrayDeque<>();
    private static boolean writing;
    private static String filesPath;

    public static void configure(boolean encrypted, boolean debug, byte[] key) {
        SimulatedWatch.log("packetConfigure", "{\"encrypted\":" + encrypted + ",\"debug\":" + debug + ",\"keyLength\":" + key.length + "}");
    }

    public static void setFilesPath(String path) {
        filesPath = path;
    }

    public static void init() {
        frames.clear();
        writing = false;
        SimulatedWatch.log("packetInit", filesPath);
    }

    public static void setFeatureSupport(int support) {
        SimulatedWatch.log("featureSupport", support);
    }

    /** A frame from the watch, at least 20 bytes long. */
    public static void handleReceivedData(byte[] data) {
        SimulatedWatch.log("received", ByteUtil.bytesToHex(data));
    }

    public static void onWriteComplete() {
        writing = false;
        writeNext();
    }

    public static void sendCommand(int code) {
        sendDataCommand(new byte[0], code);
    }

    public static void sendDataCommand(byte[] data, int code) {
        SimulatedWatch.log("command", code + (data.length > 0 ? " " + (isText(data)
                ? new String(data, StandardCharsets.UTF_8) : ByteUtil.bytesToHex(data)) : ""));
        byte[] first = new byte[Math.min(FRAME_SIZE, 6 + data.length)];
        first[0] = (byte) HEADER;
        first[1] = (byte) 0xDA;
        first[2] = (byte) code;
        first[3] = (byte) (code >> 8);
        first[4] = (byte) data.length;
        first[5] = (byte) (data.length >> 8);
        int offset = first.length - 6;
        System.arraycopy(data, 0, first, 6, offset);
        frames.add(first);
        for (int sequence = 1; offset < data.length; sequence++) {
            int size = Math.min(FRAME_SIZE - 3, data.length - offset);
            byte[] frame = new byte[3 + size];
            frame[0] = (byte) HEADER;
            frame[1] = (byte) 0xDB;
            frame[2] = (byte) sequence;
            System.arraycopy(data, offset, frame, 3, size);
            frames.add(frame);
            offset += size;
        }
        writeNext();
        BLEManager.onCommand(code, data);
    }

    private static void writeNext() {
        if (writing || frames.isEmpty()) {
            return;
        }
        writing = true;
        BluetoothGattCharacteristic characteristic = BluetoothGattSettingListener.apply(new BluetoothGattCharacteristic(
                UUID.fromString("00000af6-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        characteristic.setValue(frames.poll());
        boolean noResponse = characteristic.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        SimulatedWatch.log("write", ByteUtil.bytesToHex(characteristic.getValue()) + (noResponse ? " noResponse" : ""));
    }

    private static boolean isText(byte[] data) {
        for (byte b : data) {
            if (b >= 0 && b < 0x20) {
                return false;
            }
        }
        return true;
    }
}

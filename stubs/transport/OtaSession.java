// Stand-in for the Realtek (Realsil) SDK's OTA session: keeps its states and the packets handed to it; talks to no device.
package transport;

import com.realsil.sdk.bbpro.core.transportlayer.AckPacket;
import com.realsil.sdk.bbpro.core.transportlayer.TransportLayerPacket;

import java.util.ArrayList;
import java.util.List;

public class OtaSession {
    private final String tag = "OtaSession";
    // Waiters wait on the state lock itself, so one monitor serves both.
    private final Object lock = new Object();
    private final Object waitLock = lock;
    private int state;
    private int errorState;
    int processState;
    boolean disconnected;
    final List<Object> packets = new ArrayList<>();

    public static void handleAck(OtaSession s, AckPacket ackPacket) {
        s.packets.add(ackPacket);
    }

    public static void handleData(OtaSession s, TransportLayerPacket packet) {
        s.packets.add(packet);
    }

    public static void setState(OtaSession s, int state) {
        s.state = state;
    }

    public static int getState(OtaSession s) {
        return s.state;
    }

    public static void setErrorState(OtaSession s, int errorState) {
        s.errorState = errorState;
    }

    public static int getErrorState(OtaSession s) {
        return s.errorState;
    }

    public static String getTag(OtaSession s) {
        return s.tag;
    }

    public static void setProcessState(OtaSession s, int processState) {
        s.processState = processState;
    }

    public static Object getLock(OtaSession s) {
        return s.lock;
    }

    public static Object getWaitLock(OtaSession s) {
        return s.waitLock;
    }

    public static void setDisconnected(OtaSession s, boolean disconnected) {
        s.disconnected = disconnected;
    }
}

/*
 * Checks OtaTransportCallback against an OtaSession. Ack and data packets are handed to the
 * session in arrival order. Connection changes set the state, error state, processState and the
 * disconnected flag, depending on the current state and the status. One test parks a thread on the
 * session's wait lock to show that a drop wakes it.
 */
package transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.realsil.sdk.bbpro.core.transportlayer.AckPacket;
import com.realsil.sdk.bbpro.core.transportlayer.TransportLayerPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtaTransportCallbackTest {

    @Test
    public void handsPacketsToTheSessionAndWakesWaitersOnADrop() throws InterruptedException {
        OtaSession session = new OtaSession();
        OtaTransportCallback callback = new OtaTransportCallback(session);
        AckPacket ack = new AckPacket();
        TransportLayerPacket data = new TransportLayerPacket();
        callback.onAckReceive(ack);
        callback.onDataReceive(data);
        // Acks and data share one list that keeps arrival order.
        assertEquals(List.of(ack, data), session.packets);

        // The state is 521 before the drop, so the drop records error state 2048.
        OtaSession.setState(session, 521);
        session.processState = 7;
        Thread waiter = new Thread(() -> {
            synchronized (OtaSession.getLock(session)) {
                // Loops on disconnected so that a spurious wakeup does not end the wait early.
                while (!session.disconnected) {
                    try {
                        OtaSession.getWaitLock(session).wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        waiter.start();
        callback.onConnectionStateChanged(null, false, 0);
        // Waits up to five seconds; a waiter still alive after that means no wake-up came.
        waiter.join(5000);
        assertFalse(waiter.isAlive());
        assertEquals(2048, OtaSession.getErrorState(session));
        // The drop also clears processState.
        assertEquals(0, session.processState);
    }

    @Test
    public void connectionStatusesMoveTheStateAsWritten() {
        OtaSession session = new OtaSession();
        OtaTransportCallback callback = new OtaTransportCallback(session);
        OtaSession.setState(session, 516);
        session.processState = 7;

        // Status 133 while disconnected leaves both the state and the flag unchanged.
        callback.onConnectionStateChanged(null, false, 133);
        assertEquals(516, OtaSession.getState(session));
        assertFalse(session.disconnected);

        callback.onConnectionStateChanged(null, false, 0);
        // A drop from state 516 leaves error state 0, unlike the 2048 from 521, and still clears
        // processState.
        assertEquals(0, OtaSession.getErrorState(session));
        assertEquals(0, session.processState);

        session.disconnected = false;
        // A connected report with status 512 moves the state to 514 and still sets disconnected.
        callback.onConnectionStateChanged(null, true, 512);
        assertEquals(514, OtaSession.getState(session));
        assertTrue(session.disconnected);
    }
}

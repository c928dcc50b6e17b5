/*
 * Passes transport-layer events on to an OtaSession, handing it acks and data packets and updating
 * its state fields when the connection changes. After a connection change the session's
 * disconnected flag is set and every thread waiting on its wait lock is notified. The one
 * exception is a non-zero status other than 512, which returns early and does neither.
 */
package transport;

import android.bluetooth.BluetoothDevice;

import com.realsil.sdk.bbpro.core.transportlayer.AckPacket;
import com.realsil.sdk.bbpro.core.transportlayer.TransportLayerCallback;
import com.realsil.sdk.bbpro.core.transportlayer.TransportLayerPacket;
import com.realsil.sdk.core.logger.ZLogger;

public class OtaTransportCallback extends TransportLayerCallback {
    public final OtaSession session;

    public OtaTransportCallback(OtaSession otaSession) {
        this.session = otaSession;
    }

    @Override // com.realsil.sdk.bbpro.core.transportlayer.TransportLayerCallback
    public void onAckReceive(AckPacket ackPacket) {
        super.onAckReceive(ackPacket);
        OtaSession.handleAck(this.session, ackPacket);
    }

    @Override
    public void onConnectionStateChanged(BluetoothDevice bluetoothDevice, boolean success, int status) {
        super.onConnectionStateChanged(bluetoothDevice, success, status);
        // Status 512 sets the session to state 514; any other non-zero status changes nothing and
        // wakes no waiter.
        if (status == 512) {
            OtaSession.setState(this.session, 514);
        } else if (status != 0) {
            return;
        } else {
            // A status of 0 while the state is 521 records error state 2048 before the process
            // state is reset to 0.
            if (OtaSession.getState(this.session) == 521) {
                OtaSession.setErrorState(this.session, 2048);
                ZLogger.i(OtaSession.getTag(this.session), "disconnect in OTA process, mErrorState: " + OtaSession.getErrorState(this.session));
            }
            OtaSession.setProcessState(this.session, 0);
        }
        // wake up threads waiting for a connection state change
        synchronized (OtaSession.getLock(this.session)) {
            OtaSession.setDisconnected(this.session, true);
            OtaSession.getWaitLock(this.session).notifyAll();
        }
    }

    @Override
    public void onDataReceive(TransportLayerPacket transportLayerPacket) {
        super.onDataReceive(transportLayerPacket);
        // Exceptions thrown while handling a packet are logged and not rethrown, so they do not
        // propagate out of this callback.
        try {
            OtaSession.handleData(this.session, transportLayerPacket);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
    }

    @Override
    public void onError(int error) {
        // Errors go only to the superclass, and the session is not told about them.
        super.onError(error);
    }
}

// Stand-in for the Realtek (Realsil) SDK's transport-layer data packet.
package com.realsil.sdk.bbpro.core.transportlayer;

public class TransportLayerPacket {
}

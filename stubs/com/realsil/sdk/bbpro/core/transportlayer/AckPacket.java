// Stand-in for the Realtek (Realsil) SDK's transport-layer ack packet.
package com.realsil.sdk.bbpro.core.transportlayer;

public class AckPacket {
}

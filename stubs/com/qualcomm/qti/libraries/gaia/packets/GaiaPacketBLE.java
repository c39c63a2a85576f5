// Stand-in for the outside Qualcomm GAIA library: a GAIA packet over BLE, which has no frame around
// vendor, command and payload.
package com.qualcomm.qti.libraries.gaia.packets;

import java.util.Arrays;

public class GaiaPacketBLE extends GaiaPacket {

    public GaiaPacketBLE(int vendorId, int commandId) {
        this(vendorId, commandId, null);
    }

    public GaiaPacketBLE(int vendorId, int commandId, byte[] payload) {
        super(vendorId, commandId, payload);
    }

    /** Reads a packet received over BLE; it must hold at least vendor and command. */
    public GaiaPacketBLE(byte[] source) {
        super(readShort(source, 0), readShort(source, 2), Arrays.copyOfRange(source, 4, source.length));
    }

    @Override
    public byte[] getBytes() {
        return getBody();
    }
}

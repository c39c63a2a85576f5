// Stand-in for the outside Qualcomm GAIA library: a GAIA packet over BR/EDR (RFCOMM), framed as
// start of frame 0xFF, version 1, flags (bit 0: a checksum follows), payload length, vendor and
// command, payload, and the optional XOR checksum of all bytes before it.
package com.qualcomm.qti.libraries.gaia.packets;

import java.util.Arrays;

public class GaiaPacketBREDR extends GaiaPacket {

    public static final int SOF = 0xFF;
    public static final int VERSION = 0x01;
    public static final int FLAG_CHECKSUM = 0x01;
    public static final int HEADER_LENGTH = 8;

    private final boolean mHasChecksum;

    public GaiaPacketBREDR(int vendorId, int commandId, boolean hasChecksum) {
        this(vendorId, commandId, null, hasChecksum);
    }

    public GaiaPacketBREDR(int vendorId, int commandId, byte[] payload, boolean hasChecksum) {
        super(vendorId, commandId, payload);
        mHasChecksum = hasChecksum;
    }

    /** Reads a frame received over BR/EDR. */
    public GaiaPacketBREDR(byte[] source) {
        super(readShort(source, 4), readShort(source, 6), Arrays.copyOfRange(source, HEADER_LENGTH,
                HEADER_LENGTH + (source[3] & 0xFF)));
        mHasChecksum = (source[2] & FLAG_CHECKSUM) != 0;
    }

    /** True when source is one whole frame, with a matching checksum where its flags ask for one. */
    public static boolean isValid(byte[] source) {
        if (source == null || source.length < HEADER_LENGTH || (source[0] & 0xFF) != SOF) {
            return false;
        }
        boolean checksum = (source[2] & FLAG_CHECKSUM) != 0;
        int length = HEADER_LENGTH + (source[3] & 0xFF) + (checksum ? 1 : 0);
        return source.length == length && (!checksum || xor(source, length - 1) == source[length - 1]);
    }

    @Override
    public byte[] getBytes() {
        byte[] body = getBody();
        byte[] frame = new byte[4 + body.length + (mHasChecksum ? 1 : 0)];
        frame[0] = (byte) SOF;
        frame[1] = VERSION;
        frame[2] = (byte) (mHasChecksum ? FLAG_CHECKSUM : 0);
        frame[3] = (byte) mPayload.length;
        System.arraycopy(body, 0, frame, 4, body.length);
        if (mHasChecksum) {
            frame[frame.length - 1] = xor(frame, frame.length - 1);
        }
        return frame;
    }

    private static byte xor(byte[] bytes, int length) {
        byte checksum = 0;
        for (int i = 0; i < length; i++) {
            checksum ^= bytes[i];
        }
        return checksum;
    }
}

// Stand-in for the outside Qualcomm GAIA library: a GAIA packet (vendor, command, payload), written
// from this app's callers. Subclasses put it into, and take it out of, a transport's bytes.
package com.qualcomm.qti.libraries.gaia.packets;

public abstract class GaiaPacket {

    /** The bit of a command id that marks an acknowledgement. */
    public static final int ACKNOWLEDGMENT_MASK = 0x8000;

    final int mVendorId;
    final int mCommandId;
    final byte[] mPayload;

    GaiaPacket(int vendorId, int commandId, byte[] payload) {
        mVendorId = vendorId & 0xFFFF;
        mCommandId = commandId & 0xFFFF;
        mPayload = payload == null ? new byte[0] : payload;
    }

    public int getVendorId() {
        return mVendorId;
    }

    /** The command without its acknowledgement bit. */
    public int getCommand() {
        return mCommandId & ~ACKNOWLEDGMENT_MASK;
    }

    public int getCommandId() {
        return mCommandId;
    }

    public boolean isAcknowledgement() {
        return (mCommandId & ACKNOWLEDGMENT_MASK) != 0;
    }

    /** The whole payload; an acknowledgement's first byte is its status. */
    public byte[] getPayload() {
        return mPayload;
    }

    /** An acknowledgement's status (0 success), or -1 where there is none. */
    public int getStatus() {
        return isAcknowledgement() && mPayload.length > 0 ? mPayload[0] & 0xFF : -1;
    }

    /** The packet as the transport carries it. */
    public abstract byte[] getBytes();

    /** Vendor and command, big-endian, then the payload: the part both transports share. */
    byte[] getBody() {
        byte[] body = new byte[4 + mPayload.length];
        body[0] = (byte) (mVendorId >> 8);
        body[1] = (byte) mVendorId;
        body[2] = (byte) (mCommandId >> 8);
        body[3] = (byte) mCommandId;
        System.arraycopy(mPayload, 0, body, 4, mPayload.length);
        return body;
    }

    static int readShort(byte[] source, int offset) {
        return ((source[offset] & 0xFF) << 8) | (source[offset + 1] & 0xFF);
    }
}

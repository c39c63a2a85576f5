/*
 * Extends the GAIA library manager to talk to a headset over BLE or BR/EDR. It builds packets for
 * the configured transport, hands raw bytes to the listener for sending, and reacts to
 * acknowledgements. A device info request is answered by an acknowledgement whose payload is
 * parsed into MSIDeviceInfo and passed to onMSIDeviceDetected, while acknowledgements for commands
 * 1600 and 1602 each trigger the next request in a 1600, 1602, 1601 chain.
 */
package com.zalvidor.ama;

import android.util.Log;

import com.qualcomm.qti.libraries.gaia.GaiaManager;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBLE;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBREDR;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MSIGaiaManager extends GaiaManager
{
    // ========== Class Variables and Constants ========
    private final String TAG = "MSIGaiaManager";
    /**
     * Passed to every BR/EDR packet this class builds, so those packets are created with the
     * checksum option off.
     */
    private final boolean hasChecksum = false;
    /**
     * Handed to showDebugLogs in the constructor, turning on the library's debug logging for every
     * instance.
     */
    private static final boolean DEBUG = true;
    // ========== Nested Interfaces ====================

    public interface MSIGaiaManagerListener
    {
        void onMSIDeviceDetected(MSIDeviceInfo deviceInfo);
        /**
         * The manager writes to no transport itself; every outgoing packet goes through this
         * method, and its boolean result is returned to the library unchanged.
         */
        boolean sendGAIAPacket(byte[] packet);
    }

    // ========== Member Variables =====================

    private final MSIGaiaManagerListener mListener;

    // ========== Constructor ==========================
    public MSIGaiaManager(MSIGaiaManagerListener listener, int transportType)
    {
        super(transportType);

        this.mListener = listener;

        showDebugLogs(DEBUG);
    }

    // transport type 0 is BLE, anything else is BR/EDR
    private GaiaPacket createPacket(int vendorId, int commandId)
    {
        if (getTransportType() == 0)
        {
            return new GaiaPacketBLE(vendorId, commandId);
        } else
        {
            return new GaiaPacketBREDR(vendorId, commandId, hasChecksum);
        }
    }

    private GaiaPacket createPacket(int vendorId, int commandId, byte[] payload)
    {
        if (getTransportType() == 0)
            return new GaiaPacketBLE(vendorId, commandId, payload);
        else
            return new GaiaPacketBREDR(vendorId, commandId, payload, hasChecksum);
    }

    @Override
    protected void onSendingFailed(GaiaPacket gaiaPacket)
    {

    }

    @Override
    protected void hasNotReceivedAcknowledgementPacket(GaiaPacket gaiaPacket)
    {

    }

    @Override
    protected void receiveSuccessfulAcknowledgement(GaiaPacket gaiaPacket)
    {
        Log.d(TAG, "Received Successful Ack for packet : " + gaiaPacket.getCommand());
        // Matched on the command number alone. An ack for 1600 sends 1602, an ack for 1602 sends
        // 1601, and an ack for 1601 ends the chain because it has no case; commands without a case
        // are only logged.
        switch (gaiaPacket.getCommand())
        {
            case 1600:
                createRequest(createPacket(10, 1602));
                break;
            case 1602:
                createRequest(createPacket(10, 1601));
                break;
            case 772: // get application version
                receivePacketGetApplicationVersionACK(gaiaPacket);
                break;
            case MSIGAIA.GAIA_COMMAND_MSI_GET_DEVICE_INFO:
                receivePacketGetDeviceInfoACK(gaiaPacket);
                break;
        }
    }

    @Override
    protected boolean manageReceivedPacket(GaiaPacket gaiaPacket)
    {
            return false;
    }

    /**
     * Called when an acknowledgement with an error status is received.
     * Unless the command is not supported, the request sequence continues.
     *
     * @param gaiaPacket the acknowledgement packet.
     */
    @Override
    protected void receiveUnsuccessfulAcknowledgement(GaiaPacket gaiaPacket)
    {
        int command = gaiaPacket.getCommand();
        int status = gaiaPacket.getStatus();

        // status 1: command not supported
        if (status != 1)
        {
            switch (command)
            {
                case 1600:
                    createRequest(createPacket(10, 1602));
                    break;
                case 1602:
                    createRequest(createPacket(10, 1601));
                    break;
            }
        }

    }

    @Override
    protected boolean sendGAIAPacket(byte[] packet)
    {
        return this.mListener.sendGAIAPacket(packet);
    }

    public void requestDeviceInfo()
    {
        // Only sends the request; the parsed result arrives later through
        // receiveSuccessfulAcknowledgement and then onMSIDeviceDetected.
        createRequest(createPacket(MSIGAIA.VENDOR_MSI, MSIGAIA.GAIA_COMMAND_MSI_GET_DEVICE_INFO));
    }

    /**
     * Payload layout after a skipped first byte: a length-prefixed model number, a length-prefixed
     * serial number, a version type byte, then little-endian shorts. Example: xx 02 41 42 01 37 06
     * 01 00 02 00 03 00 gives model "AB", serial "7", type 6 and version 1.2.3. Any failed check
     * logs and returns without calling the listener.
     */
    private void receivePacketGetDeviceInfoACK(GaiaPacket packet)
    {
        byte buf[] = packet.getPayload();

        // Two bytes is the least that can hold the skipped first byte plus the model length byte.
        if (buf == null || buf.length < 2)
        {
            Log.w(TAG, "Received MSI Device Info with invalid length");
            return;
        }

        Log.d(TAG, "Received MSI Device Info : " + bytesToHex(buf));
        MSIDeviceInfo deviceInfo = new MSIDeviceInfo();

        ByteBuffer byteBuffer = ByteBuffer.wrap(buf);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.position(1);
        deviceInfo.modelNumber = readLengthPrefixedString(byteBuffer);
        if (deviceInfo.modelNumber == null)
        {
            Log.w(TAG, "Received MSI Device Info with invalid model number length");
            return;
        }
        deviceInfo.serialNumber = readLengthPrefixedString(byteBuffer);
        if (deviceInfo.serialNumber == null || !byteBuffer.hasRemaining())
        {
            Log.w(TAG, "Received MSI Device Info with invalid serial number length");
            return;
        }
        // Read as a signed byte, so a value of 0x80 or more turns negative, passes the length
        // check below and then matches neither branch.
        short swVersionType = byteBuffer.get();
        // Type 6 needs six more bytes (three shorts) and type 8 needs eight (four shorts), so the
        // type value doubles as the byte count checked here.
        if (byteBuffer.remaining() < swVersionType)
        {
            Log.w(TAG, "Received MSI Device Info with invalid software version length");
            return;
        }
        if(swVersionType == 0x0006)
        {
            Log.d(TAG, "Software version number DO NOT return version type");
            deviceInfo.swVersion.setVersionWithoutVersionType(byteBuffer.getShort(),byteBuffer.getShort(),
                    byteBuffer.getShort());
        }
        else
        if(swVersionType == 0x0008)
        {
            Log.d(TAG, "Software version number return version type");
            deviceInfo.swVersion.setVersionWithVersionType(byteBuffer.getShort(),byteBuffer.getShort(),
                    byteBuffer.getShort(),byteBuffer.getShort());
        }

        // Reached for any type value that passed the check, including ones matching neither
        // branch; in that case swVersion keeps its defaults and isValid returns false.
        mListener.onMSIDeviceDetected(deviceInfo);
    }

    /**
     * Returns null when no length byte is left, or when the length exceeds the remaining bytes
     * (the position then sits just past the length byte); a length of 0 yields an empty string.
     */
    private static String readLengthPrefixedString(ByteBuffer byteBuffer)
    {
        if (!byteBuffer.hasRemaining())
            return null;
        // Masking makes the length unsigned, 0 to 255, so a byte 0xC8 means 200 rather than -56.
        int size = byteBuffer.get() & 0xFF;
        if (size > byteBuffer.remaining())
            return null;
        byte []itemData = new byte[size];
        byteBuffer.get(itemData, 0, size);
        return new String(itemData);
    }

    private void receivePacketGetApplicationVersionACK(GaiaPacket packet)
    {
        byte buf[] = packet.getPayload();

        Log.d(TAG, "Received Application Version : " + bytesToHex(buf));
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first: {0x01, 0xAB} gives "01AB".
     */
    private static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}

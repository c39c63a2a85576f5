/*
 * Feeds MSIGaiaManager hand-built GAIA packets as its listener: the packets it sends are kept in
 * mSent and the device info it reports in mDetected.
 */
package com.zalvidor.ama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBREDR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 15: MSIGaiaManager reads the acknowledgement of the device-info request. */
@RunWith(RobolectricTestRunner.class)
public class GaiaDeviceInfoTest implements MSIGaiaManager.MSIGaiaManagerListener {

    private MSIDeviceInfo mDetected;
    private final List<GaiaPacketBREDR> mSent = new ArrayList<>();
    private final MSIGaiaManager mManager = new MSIGaiaManager(this, 1);

    @Override
    public void onMSIDeviceDetected(MSIDeviceInfo deviceInfo) {
        mDetected = deviceInfo;
    }

    @Override
    public boolean sendGAIAPacket(byte[] packet) {
        mSent.add(new GaiaPacketBREDR(packet));
        return true;
    }

    /**
     * Each int is cut to one byte, and the 0x8000 bit on the command marks the packet as an
     * acknowledgement in GAIA.
     */
    private void acknowledge(int vendor, int command, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        mManager.onReceiveGAIAPacket(new GaiaPacketBREDR(vendor, command | 0x8000, bytes, false).getBytes());
    }

    @Test
    public void sixByteVersion() {
        // After a leading 0 come length-prefixed fields: 2 bytes "WM", 1 byte "S", then 6 version
        // bytes read as little-endian 16-bit numbers 1, 2 and 0x012c = 300.
        acknowledge(0x04ec, 1, 0, 2, 'W', 'M', 1, 'S', 6, 1, 0, 2, 0, 0x2c, 0x01);
        assertEquals("WM", mDetected.modelNumber);
        assertEquals("S", mDetected.serialNumber);
        assertEquals("1.2.300", mDetected.swVersion.toString());
        assertTrue(mDetected.swVersion.isValid());
    }

    @Test
    public void eightByteVersionSkipsTheVersionType() {
        // A zero serial length gives an empty serial; with 8 version bytes the first pair, 9, is
        // skipped.
        acknowledge(0x04ec, 1, 0, 1, 'W', 0, 8, 9, 0, 3, 0, 4, 0, 5, 0);
        assertEquals("", mDetected.serialNumber);
        assertEquals("3.4.5", mDetected.swVersion.toString());
    }

    @Test
    public void shortOrBadLengthsReportNothing() {
        // No fields, a model length running past the end, and 6 version bytes announced with 2
        // left: none may report a device.
        acknowledge(0x04ec, 1, 0);
        acknowledge(0x04ec, 1, 0, 5, 'W', 'M');
        acknowledge(0x04ec, 1, 0, 1, 'W', 1, 'S', 6, 1, 0);
        assertNull(mDetected);
    }

    @Test
    public void acknowledgementsDriveTheRequestChain() {
        // The three acknowledgements must yield exactly two requests, 1602 then 1601, on the
        // acknowledging vendor.
        acknowledge(10, 1600, 0);
        acknowledge(10, 1602, 2);
        acknowledge(10, 1600, 1);
        assertEquals(2, mSent.size());
        assertEquals(1602, mSent.get(0).getCommand());
        assertEquals(1601, mSent.get(1).getCommand());
        assertEquals(10, mSent.get(1).getVendorId());
    }
}

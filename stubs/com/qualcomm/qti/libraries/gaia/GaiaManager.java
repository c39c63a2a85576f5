// Stand-in for the outside Qualcomm GAIA library: the base of a GAIA client, written from this
// app's callers. It sends requests through sendGAIAPacket, reads received bytes as packets of its
// transport and hands each to the hook that fits it.
package com.qualcomm.qti.libraries.gaia;

import android.util.Log;

import com.qualcomm.qti.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBLE;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBREDR;

public abstract class GaiaManager {

    private static final String TAG = "GaiaManager";
    private static final int TRANSPORT_BLE = 0;

    private final int mTransportType;
    private boolean mShowDebugLogs = false;

    public GaiaManager(int transportType) {
        mTransportType = transportType;
    }

    public int getTransportType() {
        return mTransportType;
    }

    public void showDebugLogs(boolean show) {
        mShowDebugLogs = show;
    }

    /** Sends a request; onSendingFailed is told when the transport does not take it. */
    protected void createRequest(GaiaPacket packet) {
        if (mShowDebugLogs) {
            Log.d(TAG, "Sending vendor " + packet.getVendorId() + " command " + packet.getCommand());
        }
        if (!sendGAIAPacket(packet.getBytes())) {
            onSendingFailed(packet);
        }
    }

    /** Reads bytes received from the device and hands the packet on; unreadable bytes are dropped. */
    public void onReceiveGAIAPacket(byte[] data) {
        GaiaPacket packet;
        if (mTransportType == TRANSPORT_BLE) {
            if (data == null || data.length < 4) {
                Log.w(TAG, "Received a packet too short for GAIA");
                return;
            }
            packet = new GaiaPacketBLE(data);
        } else {
            if (!GaiaPacketBREDR.isValid(data)) {
                Log.w(TAG, "Received bytes that are no GAIA frame");
                return;
            }
            packet = new GaiaPacketBREDR(data);
        }
        if (mShowDebugLogs) {
            Log.d(TAG, "Received vendor " + packet.getVendorId() + " command " + packet.getCommandId());
        }
        if (!packet.isAcknowledgement()) {
            manageReceivedPacket(packet);
        } else if (packet.getStatus() == 0) {
            receiveSuccessfulAcknowledgement(packet);
        } else {
            receiveUnsuccessfulAcknowledgement(packet);
        }
    }

    protected abstract void onSendingFailed(GaiaPacket packet);

    protected abstract void hasNotReceivedAcknowledgementPacket(GaiaPacket packet);

    protected abstract void receiveSuccessfulAcknowledgement(GaiaPacket packet);

    protected abstract void receiveUnsuccessfulAcknowledgement(GaiaPacket packet);

    protected abstract boolean manageReceivedPacket(GaiaPacket packet);

    protected abstract boolean sendGAIAPacket(byte[] packet);
}

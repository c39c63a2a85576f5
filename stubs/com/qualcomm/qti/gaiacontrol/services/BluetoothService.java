// Stand-in for the outside Qualcomm GAIA control services: the Bluetooth link to the accessory (a
// device, not rebuilt). It connects to the stand-in accessory paired at an address, carries GAIA
// packets to it and back, and transfers an upgrade file to it. Each added Handler gets message 0
// for a connection state (obj 0 disconnected, 1 connecting, 2 connected), 3 for a received GAIA
// packet (obj its bytes), 4 when GAIA is ready and 7 for an upgrade event (arg1: 2 step, obj 0 when
// the transfer starts; 4 progress, obj a Double percent; 1 confirmation, obj its id; 0 finished;
// 3 error).
package com.qualcomm.qti.gaiacontrol.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.Accessory;

public abstract class BluetoothService extends Service {

    private static final int MSG_CONNECTION_STATE = 0;
    private static final int MSG_GAIA_PACKET = 3;
    private static final int MSG_GAIA_READY = 4;
    private static final int MSG_UPGRADE = 7;
    private static final int UPGRADE_FINISHED = 0;
    private static final int UPGRADE_CONFIRMATION = 1;
    private static final int UPGRADE_STEP = 2;
    private static final int UPGRADE_ERROR = 3;
    private static final int UPGRADE_PROGRESS = 4;
    private static final int CONFIRMATION_TRANSFER_COMPLETE = 1;
    private static final int TRANSFER_CHUNK = 1024;

    private final List<Handler> mHandlers = new ArrayList<>();
    private final boolean mBle;
    private String mAddress;
    private Accessory mAccessory;
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    private boolean mUpgrading = false;

    private final IBinder mBinder = new LocalBinder();

    BluetoothService(boolean ble) {
        mBle = ble;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** Both link services hand out this binder; callers name it through either subclass. */
    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    public synchronized void addHandler(Handler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public synchronized void removeHandler(Handler handler) {
        mHandlers.remove(handler);
    }

    private synchronized void post(int what, int arg1, Object obj) {
        for (Handler handler : mHandlers) {
            handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
        }
    }

    private void setConnectionState(int state) {
        mConnectionState = state;
        post(MSG_CONNECTION_STATE, 0, state);
    }

    /** Connects to the accessory paired at that address; GAIA is ready once it is connected. */
    public boolean connectToDevice(String address) {
        mAddress = address;
        setConnectionState(BluetoothProfile.STATE_CONNECTING);
        mAccessory = Accessory.at(address);
        if (mAccessory == null) {
            setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
            return false;
        }
        mAccessory.attach(this);
        setConnectionState(BluetoothProfile.STATE_CONNECTED);
        post(MSG_GAIA_READY, 0, null);
        return true;
    }

    /** Called by the accessory when it goes away. */
    public void onAccessoryLost() {
        mAccessory = null;
        setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public BluetoothDevice getDevice() {
        return mAddress == null ? null : BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress);
    }

    public boolean isGaiaReady() {
        return mAccessory != null;
    }

    public boolean sendGAIAPacket(byte[] packet) {
        if (mAccessory == null) {
            return false;
        }
        byte[] answer = mAccessory.answer(packet, mBle);
        if (answer != null) {
            post(MSG_GAIA_PACKET, 0, answer);
        }
        return true;
    }

    public void enableUpgrade(boolean enabled) {
        if (!enabled) {
            mUpgrading = false;
        }
    }

    public boolean isUpgrading() {
        return mUpgrading;
    }

    /** Sends the file to the accessory, then asks for the transfer-complete confirmation. */
    public void startUpgrade(File file) {
        mUpgrading = true;
        byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            data = null;
        }
        if (data == null || mAccessory == null) {
            mUpgrading = false;
            post(MSG_UPGRADE, UPGRADE_ERROR, null);
            return;
        }
        post(MSG_UPGRADE, UPGRADE_STEP, 0);
        for (int sent = 0; sent < data.length; ) {
            sent = Math.min(data.length, sent + TRANSFER_CHUNK);
            post(MSG_UPGRADE, UPGRADE_PROGRESS, sent * 100.0 / data.length);
        }
        mAccessory.receiveImage(data);
        post(MSG_UPGRADE, UPGRADE_CONFIRMATION, CONFIRMATION_TRANSFER_COMPLETE);
    }

    /** Accepting the transfer-complete confirmation finishes the upgrade and restarts the accessory. */
    public void sendConfirmation(int confirmation, boolean accepted) {
        if (!mUpgrading || confirmation != CONFIRMATION_TRANSFER_COMPLETE) {
            return;
        }
        if (!accepted) {
            abortUpgrade();
            return;
        }
        mUpgrading = false;
        post(MSG_UPGRADE, UPGRADE_FINISHED, null);
        if (mAccessory != null) {
            mAccessory.disconnect();
        }
    }

    public void abortUpgrade() {
        if (mUpgrading) {
            mUpgrading = false;
            post(MSG_UPGRADE, UPGRADE_ERROR, null);
        }
    }
}

// Stand-in for the outside Qualcomm GAIA control services: the link to the accessory over BLE (GATT).
package com.qualcomm.qti.gaiacontrol.services;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class GAIAGATTBLEService extends BluetoothService {

    private final IBinder mBinder = new LocalBinder();

    public GAIAGATTBLEService() {
        super(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public GAIAGATTBLEService getService() {
            return GAIAGATTBLEService.this;
        }
    }
}

// Stand-in for the outside Qualcomm GAIA control services: the link to the accessory over BR/EDR (RFCOMM).
package com.qualcomm.qti.gaiacontrol.services;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class GAIABREDRService extends BluetoothService {

    private final IBinder mBinder = new LocalBinder();

    public GAIABREDRService() {
        super(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public GAIABREDRService getService() {
            return GAIABREDRService.this;
        }
    }
}

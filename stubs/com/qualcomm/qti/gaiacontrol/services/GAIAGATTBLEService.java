// Stand-in for the outside Qualcomm GAIA control services: the link to the accessory over BLE (GATT).
package com.qualcomm.qti.gaiacontrol.services;

public class GAIAGATTBLEService extends BluetoothService {

    public GAIAGATTBLEService() {
        super(true);
    }
}

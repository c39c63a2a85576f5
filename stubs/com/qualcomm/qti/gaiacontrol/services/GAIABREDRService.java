// Stand-in for the outside Qualcomm GAIA control services: the link to the accessory over BR/EDR (RFCOMM).
package com.qualcomm.qti.gaiacontrol.services;

public class GAIABREDRService extends BluetoothService {

    public GAIABREDRService() {
        super(false);
    }
}

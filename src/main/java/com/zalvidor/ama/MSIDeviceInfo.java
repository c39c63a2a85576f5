/*
 * Holds a device's model number, serial number and software version, as parsed from a device info
 * reply.
 */
package com.zalvidor.ama;

public class MSIDeviceInfo
{
    public MSIDeviceInfo()
    {
        swVersion = new MSISoftwareVersion();
    }

    public String modelNumber;
    public String serialNumber;
    public MSISoftwareVersion swVersion;
}

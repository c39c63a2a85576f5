/*
 * Command identifiers and the vendor identifier used when building vendor-specific GAIA packets.
 */
package com.zalvidor.ama;

public class MSIGAIA
{
    public static final int GAIA_COMMAND_MSI_NO_OP = 0x00;
    public static final int GAIA_COMMAND_MSI_GET_DEVICE_INFO = 0x01;

    public static final int VENDOR_MSI = 0x04ec;

}

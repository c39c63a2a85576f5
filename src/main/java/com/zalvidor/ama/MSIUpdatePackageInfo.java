/*
 * Plain holder for an update package's model number, firmware file, software and language pack
 * versions, and language pack map; the constructor creates every nested object, so none starts
 * null.
 */
package com.zalvidor.ama;

import java.util.HashMap;

public class MSIUpdatePackageInfo
{
    public String modelNumber;
    public String fwFile;
    public MSISoftwareVersion swVersion;
    public MSILanguagePackVersion lpVersion;
    public HashMap<String, String> languagePacks;

    public MSIUpdatePackageInfo()
    {
        swVersion = new MSISoftwareVersion();
        lpVersion = new MSILanguagePackVersion();
        languagePacks = new HashMap<String, String>();
    }
}

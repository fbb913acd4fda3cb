package com.itextpdf.licensekey;

import java.io.InputStream;

/**
 * Stand-in for the licence library that BML2PDF.loadLicense calls. It is not a licence check of
 * this program: no licence is ever accepted, every load is refused.
 */
public class LicenseKey {

    public static void loadLicenseFile(InputStream licenseIs) {
        throw new IllegalStateException("No licence library here: the licence file is refused");
    }
}

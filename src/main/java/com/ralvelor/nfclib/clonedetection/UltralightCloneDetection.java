package com.ralvelor.nfclib.clonedetection;

import android.nfc.tech.NfcA;

/**
 * Detects Ultralight-type tags from the chip maker Mikron, whose ISO/IEC 7816-6 code 0x34 stands in
 * the first byte of their 7-byte UID.
 */
public final class UltralightCloneDetection {
    private static final byte MIKRON_MANUFACTURER_ID = 0x34;

    private UltralightCloneDetection() {
    }

    /**
     * Returns true for a tag that answered the anticollision as an Ultralight-type tag (SAK 0x00)
     * with a 7-byte UID starting with Mikron's code. Only what the anticollision gave is used, so
     * the tag is not connected.
     */
    public static boolean detectMikron(NfcA nfca) {
        byte[] uid = nfca.getTag().getId();
        // uid is checked for null before its length and first byte are read, and only SAK 0x00
        // matches.
        return nfca.getSak() == 0x00 && uid != null && uid.length == 7 && uid[0] == MIKRON_MANUFACTURER_ID;
    }
}

package com.ralvelor.nfclib.classic;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.os.java.Crypto;
import com.ralvelor.nfclib.utils.NxpLogUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * A Classic EV1 card: a Classic card that carries an originality signature over its UID.
 */
public class MFClassicEV1 extends MFClassic implements IMFClassicEV1 {
    /**
     * Public key ("04" followed by x and y, in hex) that the originality signature is checked
     * against. The library holds no key for this card type, so it is unset and the check fails.
     */
    private static final String ORIGINALITY_KEY = null;

    MFClassicEV1(MifareClassic mifareClassic) {
        super(mifareClassic);
    }

    /**
     * Built like {@link MFClassic#get(Tag)}, on the MifareClassic handle it leaves behind: null
     * when no activity is registered or the tag is not a Classic. The connection is closed.
     */
    public static IMFClassicEV1 getClassicEV1(Tag tag) {
        // get has to run first, because it sets the inherited mfClassic handle passed to the
        // constructor here. When get returns null, no object is built.
        return get(tag) != null ? new MFClassicEV1(mfClassic) : null;
    }

    /**
     * Reads the signature with READ_SIG (0x3C, address 0) and checks it over the UID. The card is
     * connected first when needed; a read or crypto failure gives false.
     */
    @Override
    public boolean doOriginalityCheck() {
        try {
            // get may have closed the card, and the signature read needs a connection.
            if (!mfClassic.isConnected()) {
                mfClassic.connect();
            }
            // The whole answer is passed to the check as it is.
            byte[] signature = transceive(new byte[]{0x3C, 0x00});
            return new Crypto(CustomModules.getUtility()).checkEcdaSignature(ORIGINALITY_KEY, signature, getUID());
        } catch (IOException | NoSuchAlgorithmException e) {
            NxpLogUtils.d(MFClassicEV1.class.getSimpleName(), e.getMessage(), e);
            // A failed read and a missing algorithm both count as a card that is not original.
            return false;
        }
    }
}

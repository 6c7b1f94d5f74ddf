/*
 * Runs the two-pass authentication between an Ultralight C card and a SAM AV2. The card's
 * challenge goes to the SAM's first part, the SAM's answer goes back to the card behind 0xAF, and
 * the card's reply goes to the SAM's second part. The context, card and SAM live in static fields
 * set by UltralightFactory.initializeSAM, so one card and SAM pair serves all callers.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.hardware.ISamAV2;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

final class UltralightSamHelper {
    /**
     * Null until initializeSAM runs, in which case authenticateWithSam fails with a
     * NullPointerException.
     */
    static CustomModules modules;
    static UltralightC card = null;
    static ISamAV2 sam = null;

    static void authenticateWithSam(int keyNo, int keyVersion) throws IOException, GeneralSecurityException, SmartCardException {
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight_SAM_HELPER",
                "authenticate  PARAMETERS: keyNo:" + keyNo + "  keyVersion:" + keyVersion);
        // 0x1A starts the authentication; 0xAF continues it
        byte[] command = new byte[]{26, 0};
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight_SAM_HELPER",
                "Send To Card " + CustomModules.getUtility().dumpBytes(command));

        byte[] cardResponse;
        try {
            cardResponse = card.getReader().transceive(command);
        } catch (ReaderException e) {
            throw new SmartCardException(e, "Reader exception occured during transceive()", 0);
        }

        modules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight_SAM_HELPER",
                "Resv from Card " + CustomModules.getUtility().dumpBytes(cardResponse));
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight_SAM_HELPER", "Len: " + cardResponse.length);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight_SAM_HELPER", "Check : 81");
        // A valid reply is 9 bytes; its first byte is dropped and the remaining 8 go to the SAM.
        if (cardResponse.length != 9) {
            throw new SmartCardException("Response error:", 0);
        } else {
            byte[] samResponse = sam.authenticatePICCPart1((byte) 0, keyNo, keyVersion,
                    Arrays.copyOfRange(cardResponse, 1, cardResponse.length), null);
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight_SAM_HELPER",
                    "Recv From SAM " + CustomModules.getUtility().dumpBytes(samResponse));
            // -81 is 0xAF; the same array is reused, and append puts this byte before the SAM's
            // answer.
            command[0] = -81;
            modules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight_SAM_HELPER",
                    "Send To Card " + CustomModules.getUtility().dumpBytes(CustomModules.getUtility().append(command[0], samResponse)));

            try {
                cardResponse = card.getReader().transceive(CustomModules.getUtility().append(command[0], samResponse));
            } catch (ReaderException e) {
                throw new SmartCardException(e, "Reader exception occured during transceive()", 0);
            }

            modules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight_SAM_HELPER",
                    "Resv from Card " + CustomModules.getUtility().dumpBytes(cardResponse));
            // The second card reply must again be 9 bytes, and its last 8 complete the SAM side;
            // any other length aborts before the SAM sees it.
            if (cardResponse.length != 9) {
                throw new SmartCardException("Response error:", 0);
            } else {
                sam.authenticatePICCPart2(Arrays.copyOfRange(cardResponse, 1, cardResponse.length));
                modules.getLogger().log(ILogger.LogLevel.DEBUG, "Ultralight_SAM_HELPER", "Ultralight successfuly authenticated .");
            }
        }
    }
}

/*
 * Hands out Ultralight, Ultralight C and Ultralight EV1 wrappers from one lazily created instance,
 * checking each request against LicenseManager. For EV1, getVersion sends the version command
 * through the context's transceiver, and the third reply byte decides whether a wrapper is built.
 * initializeSAM fills UltralightSamHelper's static fields and must run before SAM authentication.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UltralightException;
import com.ralvelor.nfclib.keystore.hardware.ISamAV2;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

public class UltralightFactory {
    /**
     * Delta-encoded characters read by decodeString; single entries also serve as its arguments.
     */
    private static final byte[] encodedStrings = new byte[]{5, 68, 118, -35, 36, 7, -22, 10, -4, -6, -69, 43, 28, -7, 1, 8, 4, -15, 22, 7, -3, -18, 10, -4, -3, 0, 11, -85, 76, 1, -12, 16, -10, -8, -70, 72, 9, -84, 77, 0, 4, -85, 64, 10, -1, 2, 7, -19, -2, -69, 86, -15, 10, -13, -73, 83, -13, 0, 9, -84, 75, -4, -7, 1, 8, 4, -15, -70, 69, 2, 2, -8, -56, -10, 7, -3, -18, 10, -4, -3, 0, 11, 10, -26, -6, 1, 16, -6, 2, 6, 0, -80, 85, -18, 12, 0, -11, 5, -2, -79, 69, 8, 5, -8, -11};
    /**
     * Used only as 13 + 4 = 17 for a log-tag offset and 17 | 8 = 25 as its seed.
     */
    private static int decodeKey = 13;
    private static UltralightFactory instance;
    /**
     * Overwritten by every getVersion call and shared by all users of the single factory instance.
     */
    private CustomModules modules = null;
    public static byte[] atqA = null;
    public static short saK = 0;

    protected UltralightFactory() {
    }

    /**
     * The license is checked on every call; the instance is created on the first licensed call and
     * reused later.
     */
    public static UltralightFactory getInstance() {
        if (!LicenseManager.isLicenseValid()) {
            throw new RuntimeException(decodeString((short) 41, encodedStrings[50], (byte) (encodedStrings[4] + 1)).intern());
        } else {
            UltralightFactory factory;
            if (instance == null) {
                factory = new UltralightFactory();
                instance = factory;
            } else {
                factory = instance;
            }

            return factory;
        }
    }

    public byte[] getVersion(CustomModules objContext) throws IOException, UltralightException {
        this.modules = objContext;
        // 0x60 is the GET_VERSION command
        byte[] command = new byte[]{96};
        byte[] response;
        // Accepts only a non-null 8-byte reply starting with 0; anything else, e.g. a 2-byte
        // reply, raises UltralightException with code 3.
        if ((response = this.modules.getTransceive().apduExchange(command)) != null && response.length == 8 && response[0] == 0) {
            return response;
        } else {
            byte seed = encodedStrings[25];
            throw new UltralightException(decodeString((short) 40, seed, seed).intern(), 3);
        }
    }

    public UltralightEV1 getUltralightEV1(CustomModules objContext) throws UltralightException, IOException {
        if (!LicenseManager.isUltralightAllowed()) {
            String message = decodeString((byte) encodedStrings[25], (byte) encodedStrings[35], 25).intern();
            throw new RuntimeException(message);
        } else {
            byte[] version;
            UltralightEV1 ultralightEV1;
            // getVersion already guarantees 8 bytes, so index 2 exists; a third byte other than 3
            // returns null instead of throwing.
            if ((version = this.getVersion(objContext)) != null && version.length >= 2 && version[2] == 3) {
                ILogger logger = objContext.getLogger();
                ILogger.LogLevel level = ILogger.LogLevel.ERROR;
                byte tagSeed = (byte) (decodeKey + 4);
                String logTag = decodeString((short) 38, tagSeed, (byte) (tagSeed | 8)).intern();
                String versionDump = CustomModules.getUtility().dumpBytes(version);
                logger.log(level, logTag, versionDump);
                ultralightEV1 = new UltralightEV1(objContext, version);
            } else {
                ultralightEV1 = null;
            }

            return ultralightEV1;
        }
    }

    public UltralightC getUltralightC(CustomModules objContext) {
        if (!LicenseManager.isUltralightAllowed()) {
            String message = decodeString((byte) encodedStrings[25], (byte) encodedStrings[35], 25).intern();
            throw new RuntimeException(message);
        } else {
            return new UltralightC(objContext);
        }
    }

    public Ultralight getUltralight(CustomModules objContext) {
        if (!LicenseManager.isUltralightAllowed()) {
            String message = decodeString((byte) encodedStrings[25], (byte) encodedStrings[35], 25).intern();
            throw new RuntimeException(message);
        } else {
            return new Ultralight(objContext);
        }
    }

    /**
     * These static fields and the UltralightC flag are shared by all instances, so a later call
     * replaces the earlier card and SAM.
     */
    public void initializeSAM(CustomModules objContext, UltralightC card, ISamAV2 sam) {
        UltralightSamHelper.modules = objContext;
        UltralightSamHelper.card = card;
        UltralightSamHelper.sam = sam;
        UltralightC.secureChannelActive = true;
    }

    // Rebuilds an obfuscated string from the encoded byte table
    private static String decodeString(short lengthKey, byte offset, int seed) {
        // Builds 56 - lengthKey bytes: the first is 110 - seed, and each next adds table[position]
        // + 1, starting at 90 - offset; e.g. lengthKey 41 gives 15 bytes.
        int index = -1;
        int position = 89 - offset;
        int value = 110 - seed;
        int size = 56 - lengthKey;
        byte[] table = encodedStrings;
        byte[] chars = new byte[size];
        int lastIndex = size - 1;

        while (true) {
            ++index;
            ++position;
            chars[index] = (byte) value;
            if (index == lastIndex) {
                return new String(chars, 0);
            }

            value = value + table[position] + 1;
        }
    }
}

/*
 * Represents the original Ultralight card on top of ULBase. The constructor fixes its page layout
 * and tag type, makeCardReadOnly sets the static lock bits in page 2, and the remaining methods
 * return fixed answers or delegate. Every message and log tag is rebuilt at run time by
 * decodeString, with arguments taken from table entries and decodeKey2.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.util.Arrays;

public class Ultralight extends ULBase implements IUltralight {
    /**
     * Delta-encoded characters read by decodeString; single entries also serve as numeric
     * arguments to it.
     */
    private static final byte[] encodedStrings = new byte[]{104, 31, 70, 25, -4, 3, -2, -2, -1, -5, -4, 37, -36, 9, -19, 7, 5, -16, 81, -75, -12, 81, -80, -9, 7, -2, 73, 5, 20, -27, 4, -20, 34, -22, -12, 0, -7, 5, 69, -37, -32, -19, 12, 66, -52, -21, 2, -5, 66, -49, -33, 0, -15, 87, -28, 10, -12, 4, 32, -32, -19, 12, 16, -21, 2, -5, 19, -33, 0, -15, 87, -52, 11, -16, -4, 7, -10, -1, -4, 16, -2, -4, -16, -2, -22, 1, 67, -81, -3, 9, -15, 15, -21, 9, -8, -1, 76, -75, -12, 81, -80, -3, -7, 82, -85, -4, 3, -2, -1, -5, -4, 13, -1, 66, -75, -7, 76, -86, 10, 1, 67, -78, 1, 5, -18, 15, -19, -9, 73, 12, -35, -49, -2, 2, 1, 4, 0, -21, 9, -8, -1, 76, -70, -3, -19, 15, -9, -5, -3, 9, -15, -3, 81, -85, 9, -9, -8, 7, 6, 66, -75, -6, -5, 2, 5, -10, 6, -11, -8, 82, -86, 10, 1, 67, -71, -14, -6, 10, -15, 19, -13, 5, -11, -8, 82, -85, 1, 9, 0, -8, 1, -5, 4, 65, -86, 3, 77, -86, 10, 1, -6, -11, 80, -84, 11, 2, -5, -3, -15, 80, -85, 2, 1, -11, -1, 9, -8, -1, 62, -25, -10, 0, 15, -13, 1, 0, -3, -14};
    /**
     * Only masked or shifted forms reach decodeString, e.g. 94 & 63 = 30 as a log-tag seed and 94
     * >>> 2 = 23 as a length argument.
     */
    private static int decodeKey2 = 94;

    /**
     * A null context fails at once with a NullPointerException; otherwise it is kept in modules,
     * which the logging in makeCardReadOnly needs.
     */
    Ultralight(CustomModules objContext) {
        if (objContext == null) {
            byte seed = encodedStrings[35];
            short offset = (short) (seed | 215);
            throw new NullPointerException(decodeString(seed, offset, (short) (offset & 57)));
        } else {
            this.modules = objContext;
            // Layout: pages 0..15 readable and writable, user memory in pages 4..15.
            this.reservedC = 0;
            this.totalPages = 15;
            this.firstPage = 0;
            this.lastPage = 15;
            this.userStartPage = 4;
            this.userEndPage = 15;
            this.tagType = TagType.ULTRALIGHT;
        }
    }

    /**
     * Null is returned for any tagType other than ULTRALIGHT, the value the constructor sets.
     */
    public String getTagDeliveryType() {
        if (this.tagType == TagType.ULTRALIGHT) {
            return decodeString((byte) (encodedStrings[11] + 1), (short) 192, (short) encodedStrings[35]);
        } else {
            return null;
        }
    }

    public void makeCardReadOnly() throws IOException, SmartCardException {
        String logTag = decodeString((byte) (decodeKey2 & 63), (short) encodedStrings[35], (short) encodedStrings[5]);
        String startMessage = decodeString((byte) (encodedStrings[11] + 1), (short) 186, (short) encodedStrings[62]);
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, logTag, startMessage);
        // Page 2 is read from the card only when nothing is cached, so a second call reuses the
        // copy stored by the first.
        if (this.lockBytes == null) {
            this.lockBytes = this.read(2);
        }

        // Set the static lock bits held in bytes 2 and 3 of page 2
        byte[] lockPage = Arrays.copyOfRange(this.lockBytes, 0, this.lockBytes.length);
        // OR with 0xF8 sets bits 7 to 3 of byte 2 and keeps bits 2 to 0; OR with 0xFF sets every
        // bit of byte 3.
        lockPage[2] = (byte) (lockPage[2] | 248);
        lockPage[3] = (byte) (lockPage[3] | 255);
        // Only the first four bytes, one page, are written even if the read returned more; the
        // updated full copy then becomes the cache.
        this.writeVerified(2, Arrays.copyOfRange(lockPage, 0, 4));
        this.lockBytes = lockPage;
        String endTag = decodeString((byte) (decodeKey2 & 63), (short) encodedStrings[35], (short) encodedStrings[5]);
        String endMessage = decodeString((byte) encodedStrings[158], (short) 164, (short) (decodeKey2 >>> 2));
        this.modules.getLogger().log(ILogger.LogLevel.DEBUG, endTag, endMessage);
    }

    public void disableLockingAndConfiguration() throws IOException, SmartCardException {
        this.lockTheBlockingOfAllStaticPagesAndCCPage();
    }

    /**
     * Always throws UnsupportedOperationException.
     */
    public boolean isTagUltralight() {
        throw new UnsupportedOperationException(decodeString((byte) encodedStrings[1], (short) 135, (short) 129));
    }

    // Rebuilds an obfuscated string from the encoded byte table
    private static String decodeString(short seed, short offset, short length) {
        // Builds length + 7 bytes: the first is 115 - seed, and each next one subtracts
        // table[position] + 2 from the previous, starting at position 219 - offset; e.g. offset
        // 215 starts at table index 4.
        int size = length + 7;
        byte[] table = encodedStrings;
        byte[] chars = new byte[size];
        int value = 115 - seed;
        int position = 219 - offset;
        int index = 0;

        while (true) {
            chars[index] = (byte) value;
            if (++index == size) {
                // String(bytes, 0) maps each byte to a char with a zero high byte; intern makes
                // equal results share one instance.
                return (new String(chars, 0)).intern();
            }

            value = value - table[position] - 2;
            ++position;
        }
    }
}

package com.ralvelor.nfclib.clonedetection;

import java.util.Arrays;

/**
 * Tells cloned Classic cards from genuine ones by their UID and their manufacturer block
 * (block 0 of sector 0).
 * <p>
 * Block 0 of a card with a 4-byte UID holds the UID in bytes 0-3, their XOR (the BCC) in byte 4,
 * then SAK, ATQA and manufacturer data. A card with a 7-byte UID holds the UID in bytes 0-6, and
 * its first byte is the chip maker's code, 0x04 on genuine cards.
 */
public final class ClassicCloneDetection {
    private static final byte NXP_MANUFACTURER_ID = 0x04;

    /**
     * Bytes 8-15 of block 0 as blank cards with a writable block 0 come: "bcdefghi".
     */
    private static final byte[] BLANK_CARD_DATA = {0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69};

    private ClassicCloneDetection() {
    }

    /**
     * Returns true when block 0 is that of a cloned card: its BCC is not the XOR of bytes 0-3 while
     * it does not start with the maker's code of a 7-byte UID, or its bytes 8-15 are the data of a
     * blank card with a writable block 0. A block shorter than 16 bytes is not judged (false).
     */
    public static boolean detectCloneCard(byte[] block0) {
        if (block0 == null || block0.length < 16) {
            return false;
        }
        byte bcc = (byte) (block0[0] ^ block0[1] ^ block0[2] ^ block0[3]);
        // A 7-byte UID has no BCC at byte 4, so the BCC test is skipped when byte 0 is the maker's
        // code. Example: UID 11 22 33 44 needs BCC 0x44.
        if (bcc != block0[4] && block0[0] != NXP_MANUFACTURER_ID) {
            return true;
        }
        return Arrays.equals(Arrays.copyOfRange(block0, 8, 16), BLANK_CARD_DATA);
    }

    /**
     * Checks a 7-byte UID against the maker's code in its first byte. Returns true when the check
     * fails, i.e. the card is not a genuine one.
     */
    public static boolean checkNxpCard(byte[] uid) {
        // uid has to hold at least one byte. A null or empty array throws.
        return uid[0] != NXP_MANUFACTURER_ID;
    }
}

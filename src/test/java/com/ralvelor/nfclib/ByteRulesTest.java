package com.ralvelor.nfclib;

import com.ralvelor.nfclib.utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The byte rules the card code rests on: CRCs, joining and cutting, and number byte order. */
@RunWith(RobolectricTestRunner.class)
public class ByteRulesTest {

    private static final byte[] DIGITS = "123456789".getBytes(StandardCharsets.US_ASCII);

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void crc16IsCrcAOfTypeACards() {
        assertEquals(0xBF05, Utilities.crc16(DIGITS));
        assertEquals(0xA802, Utilities.crc16(bytes(0x30, 0x00)));
        assertEquals(0x6363, Utilities.crc16(new byte[0]));
        assertTrue(Utilities.checkCRC16(bytes(0x30, 0x00, 0x02, 0xA8)));
        assertFalse(Utilities.checkCRC16(bytes(0x30, 0x00, 0xA8, 0x02)));
    }

    @Test
    public void crc32HasNoFinalInversion() {
        assertEquals(0x340BC6D9, Utilities.crc32(DIGITS));
        assertEquals(0xFFFFFFFF, Utilities.crc32(new byte[0]));
    }

    @Test
    public void appendJoinsInOrderAndTruncateCuts() {
        assertArrayEquals(bytes(1, 2, 3), Utilities.append(bytes(1, 2), (byte) 3));
        assertArrayEquals(bytes(0, 1, 2), Utilities.append((byte) 0, bytes(1, 2)));
        assertArrayEquals(bytes(1, 2, 3), Utilities.append(null, bytes(1, 2), null, bytes(3)));
        assertArrayEquals(bytes(7, 8, 9, 10, 11), Utilities.truncate(bytes(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12), 7, 5));
    }

    @Test
    public void numbersAreLowByteFirst() {
        assertArrayEquals(bytes(0x78, 0x56, 0x34, 0x12), Utilities.intToBytes(0x12345678, 4));
        assertArrayEquals(bytes(0xFF, 0xFF, 0xFF), Utilities.intToBytes(-1, 3));
        assertEquals(0x030201, Utilities.bytesToInt(bytes(1, 2, 3)));
        assertEquals(255, Utilities.bytesToInt(bytes(0xFF)));
    }
}

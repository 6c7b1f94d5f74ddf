package com.ralvelor.nfclib.clonedetection;

import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The clone-detection rules on block 0, on the UID and on the NFC-A answer, without a card. */
@RunWith(RobolectricTestRunner.class)
public class CloneDetectionTest {

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    private static byte[] block0(int bcc, int... tail) {
        byte[] block = bytes(0xDE, 0xAD, 0xBE, 0xEF, bcc, 0x08, 0x04, 0x00, 0x85, 0x00, 0xB4, 0x2E, 0xF0, 0xBB, 0x6A, 0xA8);
        for (int i = 0; i < tail.length; i++) block[8 + i] = (byte) tail[i];
        return block;
    }

    @Test
    public void classicBlock0() {
        assertFalse(ClassicCloneDetection.detectCloneCard(block0(0x22)));
        assertTrue("wrong BCC", ClassicCloneDetection.detectCloneCard(block0(0x23)));
        assertTrue("blank-card data", ClassicCloneDetection.detectCloneCard(block0(0x22, 0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69)));
        assertFalse("7-byte NXP UID has no BCC", ClassicCloneDetection.detectCloneCard(
                bytes(0x04, 0xA1, 0xB2, 0xC3, 0xD4, 0xE5, 0x80, 0x08, 0x44, 0x00, 0x12, 0x01, 0x00, 0x00, 0x00, 0x16)));
        assertTrue(ClassicCloneDetection.detectCloneCard(
                bytes(0x1D, 0xA1, 0xB2, 0xC3, 0xD4, 0xE5, 0x80, 0x08, 0x44, 0x00, 0x12, 0x01, 0x00, 0x00, 0x00, 0x16)));
        assertFalse("short block", ClassicCloneDetection.detectCloneCard(new byte[15]));
    }

    @Test
    public void nxpUid() {
        assertFalse(ClassicCloneDetection.checkNxpCard(bytes(0x04, 0xA1, 0xB2, 0xC3, 0xD4, 0xE5, 0x80)));
        assertTrue(ClassicCloneDetection.checkNxpCard(bytes(0x1D, 0xA1, 0xB2, 0xC3, 0xD4, 0xE5, 0x80)));
    }

    private static NfcA nfcA(int sak, byte[] uid) {
        Bundle extras = new Bundle();
        extras.putShort("sak", (short) sak);
        extras.putByteArray("atqa", bytes(0x44, 0x00));
        return NfcA.get(Tag.createMockTag(uid, new int[] {1}, new Bundle[] {extras}, 0L));
    }

    @Test
    public void mikronUltralight() {
        assertTrue(UltralightCloneDetection.detectMikron(nfcA(0x00, bytes(0x34, 0x12, 0x34, 0x56, 0x78, 0x9A, 0xBC))));
        assertFalse(UltralightCloneDetection.detectMikron(nfcA(0x00, bytes(0x04, 0x12, 0x34, 0x56, 0x78, 0x9A, 0xBC))));
        assertFalse(UltralightCloneDetection.detectMikron(nfcA(0x08, bytes(0x34, 0x12, 0x34, 0x56, 0x78, 0x9A, 0xBC))));
    }
}

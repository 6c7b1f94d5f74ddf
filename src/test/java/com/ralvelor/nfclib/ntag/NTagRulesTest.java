/*
 * Drives NTagI2C through LibraryManager, with scripted IApduHandler objects answering in place of
 * a tag. The first test answers every command with pass-through set and checks that
 * setSRamMirrorPage refuses after one exchange. The second keeps two 1 KB sectors and follows
 * sector selects. That lets an NDEF write, a read and two lock calls be checked against the bytes
 * the tag would hold and the sector it ends in.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.NdefMessage;
import com.ralvelor.nfclib.sysinterfaces.IApduHandler;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import android.nfc.NdefRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** NTAG I2C configuration rules, against a recorded tag. */
@RunWith(RobolectricTestRunner.class)
public class NTagRulesTest {

    @Test
    public void theSramMirrorPageIsRefusedWhilePassThroughIsOn() throws Exception {
        // Records each command so the test can count how many reached the tag before the refusal.
        final List<byte[]> sent = new ArrayList<>();
        LibraryManager manager = new LibraryManager();
        manager.setApduHandler(new IApduHandler() {
            public byte[] apduExchange(byte[] command) {
                sent.add(command);
                // Every command gets the same 16 bytes, so whatever page is read, its first byte
                // has pass-through set.
                byte[] pages = new byte[16];
                pages[0] = 0x40; // pass-through on
                return pages;
            }

            public IReader getReader() {
                return null;
            }
        });
        NTagI2C tag = new NTagI2C(manager.getSupportModules(), INTag.NTagType.NTAGI2C1K);
        try {
            tag.setSRamMirrorPage(0x01);
            fail("mirror page written while pass-through is on");
        } catch (SmartCardException expected) {
            // Exactly one command, the read that found pass-through, may go out before the
            // refusal.
            assertEquals(1, sent.size());
        }
    }

    /** A 2K tag: two sectors of 256 pages, chosen by C2 FF and then the sector, which gets no answer. */
    private static final class TwoSectorTag implements IApduHandler {
        /**
         * Each sector is 1024 bytes, which is 256 pages of 4 bytes, so a page number times 4 gives
         * its offset.
         */
        final byte[][] memory = new byte[2][1024];
        int sector;
        /**
         * Set by a C2 command so that the next command is taken as the sector number.
         */
        boolean selecting;

        public byte[] apduExchange(byte[] command) {
            if (selecting) {
                selecting = false;
                // The sector byte is used directly as an array index, so only 0 and 1 address
                // memory.
                sector = command[0];
                return new byte[] { 0x00 };
            }
            // Offset of the page named in byte 1: page 0xE0 gives 896. A one-byte command names no
            // page and maps to 0.
            int at = command.length > 1 ? (command[1] & 0xFF) * 4 : 0;
            if (command[0] == (byte) 0xC2) {
                selecting = true;
            } else if (command[0] == 0x30) {
                // A read returns four pages. Near the end, for example at page 0xFF (offset 1020),
                // the range runs past 1024 and copyOfRange pads the rest with zeros.
                return Arrays.copyOfRange(memory[sector], at, at + 16);
            } else {
                // Any other command is taken as a write of the four bytes that follow the page
                // number.
                System.arraycopy(command, 2, memory[sector], at, 4);
            }
            return new byte[] { 0x0A };
        }

        public IReader getReader() {
            return null;
        }
    }

    @Test
    public void a2kTagWorksAcrossItsSectorsAndReturnsToTheFirst() throws Exception {
        TwoSectorTag chip = new TwoSectorTag();
        LibraryManager manager = new LibraryManager();
        manager.setApduHandler(chip);
        NTagI2C tag = new NTagI2C(manager.getSupportModules(), INTag.NTagType.NTAGI2C2K);

        // Byte 12 is the first byte of page 3 in sector 0.
        chip.memory[0][12] = (byte) 0xE1;
        // The 1100-byte payload makes the message longer than sector 0's 1024 bytes, so writing
        // and reading it must cross into sector 1.
        byte[] ndef = new android.nfc.NdefMessage(NdefRecord.createMime("text/plain", new byte[1100])).toByteArray();
        tag.writeNDEF(new NdefMessage(ndef));
        // After the write, and again after the read, the tag must be back in sector 0.
        assertEquals(0, tag.currentSector);
        assertArrayEquals(ndef, tag.readNDEF().toByteArray());
        assertEquals(0, tag.currentSector);

        // The second lock finds the lock bytes cached; they still belong to sector 1.
        tag.lockBlockOfPage(0x20);
        tag.lockBlockOfPage(0x40);
        // Page 0xE0 of sector 1 (offset 896) holds the written lock byte, and the same offset in
        // sector 0 stays zero.
        assertEquals(0x0A, chip.memory[1][0xE0 * 4]);
        assertEquals(0, chip.memory[0][0xE0 * 4]);
    }
}

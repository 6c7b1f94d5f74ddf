package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.IApduHandler;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** NTAG I2C configuration rules, against a recorded tag. */
@RunWith(RobolectricTestRunner.class)
public class NTagRulesTest {

    @Test
    public void theSramMirrorPageIsRefusedWhilePassThroughIsOn() throws Exception {
        final List<byte[]> sent = new ArrayList<>();
        LibraryManager manager = new LibraryManager();
        manager.setApduHandler(new IApduHandler() {
            public byte[] apduExchange(byte[] command) {
                sent.add(command);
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
            assertEquals(1, sent.size());
        }
    }
}

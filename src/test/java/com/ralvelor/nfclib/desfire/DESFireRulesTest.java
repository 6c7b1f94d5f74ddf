package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.sysinterfaces.IApduHandler;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** DESFire EV1 command framing, additional frames and status handling, against a recorded card. */
@RunWith(RobolectricTestRunner.class)
public class DESFireRulesTest {

    private final List<byte[]> sent = new ArrayList<>();
    private final ArrayDeque<byte[]> answers = new ArrayDeque<>();
    private DESFireEV1 card;

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Before
    public void card() {
        LibraryManager manager = new LibraryManager();
        manager.setApduHandler(new IApduHandler() {
            public byte[] apduExchange(byte[] command) {
                sent.add(command);
                return answers.remove();
            }

            public IReader getReader() {
                return null;
            }
        });
        card = new DESFireEV1(manager.getSupportModules());
    }

    @Test
    public void nativeAndIsoFraming() throws Exception {
        answers.add(bytes(0x00));
        card.selectApplication(0x010203);
        assertArrayEquals(bytes(0x5A, 0x03, 0x02, 0x01), sent.get(0));

        card.setCommandSet(DESFireEV1.CommandSet.ISO);
        answers.add(bytes(0x91, 0x00));
        card.selectApplication(0x010203);
        assertArrayEquals(bytes(0x90, 0x5A, 0x00, 0x00, 0x03, 0x03, 0x02, 0x01, 0x00), sent.get(1));

        // A class-00 ISO command has no 90 AF continuation, so a long body goes out whole.
        assertEquals(75, new DESFireCommand((byte) 0xD6, (byte) 0, (byte) 0, new byte[70], DESFireEV1.CommunicationType.Plain).nextChunk().length);
    }

    @Test
    public void additionalFramesAreFetchedAndJoined() throws Exception {
        answers.add(bytes(0xAF, 1, 2, 3, 4, 5, 6, 7));
        answers.add(bytes(0xAF, 8));
        answers.add(bytes(0x00, 9));
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8, 9), card.getVersion());
        assertArrayEquals(bytes(0xAF), sent.get(2));
    }

    @Test
    public void anErrorStatusThrowsWithItsCode() throws Exception {
        answers.add(bytes(0xAE));
        try {
            card.getFreeMem();
            fail("status AE was taken as success");
        } catch (DESFireException e) {
            assertEquals(0xAE, e.getSW2() & 0xFF);
        }
    }
}

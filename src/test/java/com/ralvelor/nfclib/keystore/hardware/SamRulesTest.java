/*
 * Checks how SamCommunication treats the SAM's answers. checkStatus is fed one-frame
 * ResponseFrameBuffer answers that hold only two status bytes, and getVersion is called on an
 * instance that was given no reader.
 */
package com.ralvelor.nfclib.keystore.hardware;

import com.ralvelor.nfclib.exceptions.SAMException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.fail;

/** How the SAM's answers are taken. */
@RunWith(RobolectricTestRunner.class)
public class SamRulesTest {

    /**
     * The two status bytes form the answer's single frame. The casts keep the low eight bits, so
     * 0x90 becomes the byte -112.
     */
    private static ResponseFrameBuffer answer(int sw1, int sw2) {
        ResponseFrameBuffer answer = new ResponseFrameBuffer();
        answer.addFrame(new byte[] { (byte) sw1, (byte) sw2 });
        return answer;
    }

    @Test
    public void onlySuccessAndMoreFramesPassTheStatusCheck() throws Exception {
        SamCommunication sam = new SamCommunication();
        // 90 00 and 90 AF must return without throwing, while 63 00 must raise SAMException.
        sam.checkStatus(answer(0x90, 0x00));
        sam.checkStatus(answer(0x90, 0xAF));
        try {
            sam.checkStatus(answer(0x63, 0x00));
            fail("an error status outside the message table was taken as success");
        } catch (SAMException expected) {
        }
    }

    @Test
    public void aCommandWithoutAReaderThrows() {
        try {
            // The instance has no reader, so the command can only end in SAMException and never in
            // a result.
            new SamCommunication().getVersion();
            fail("a command that reached no SAM returned");
        } catch (SAMException expected) {
        }
    }
}

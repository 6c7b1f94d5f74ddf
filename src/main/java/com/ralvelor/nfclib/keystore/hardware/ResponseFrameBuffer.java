package com.ralvelor.nfclib.keystore.hardware;

import com.ralvelor.nfclib.utils.Utilities;

import java.util.Arrays;

/**
 * Buffer for response frames received from the SAM
 */
final class ResponseFrameBuffer {

    private SamAV2.CommunicationType communicationType = null;

    private boolean ready = true;
    byte statusWord1 = 0;
    byte statusWord2 = 0;
    private int frameIndex = -1;
    private static byte[] responseData;

    private byte retryCount = 10;

    public ResponseFrameBuffer() {

    }

    /**
     * Appends a response frame, keeping its two status word bytes separately.
     *
     * @param frame response frame including the status word
     */

    public final void addFrame(byte[] frame) {

        if( frame == null)
            throw new NullPointerException("SAMResponse addFrame - frame == null");

        // The frame must hold at least two bytes. The last two are kept as the status word and the
        // rest is appended to responseData. A shorter frame throws ArrayIndexOutOfBoundsException.
        this.statusWord1 = frame[frame.length - 2];
        this.statusWord2 = frame[frame.length - 1];

        // Copies the response data to a temporary buffer after excluding the response status word bytes
        responseData = Utilities.append(responseData, Arrays.copyOfRange(frame, 0, frame.length - 2));

    }

}

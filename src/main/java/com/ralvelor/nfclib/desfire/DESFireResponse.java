/*
 * Accumulates a DESFire response that may span several frames. getFrameCommand builds the command
 * that fetches the next frame. Each received frame goes to addFrame, which strips the status
 * bytes, appends the payload to data and sets sw1, sw2 and moreFrames. processFrames then checks
 * the collected response through DESFireEV1. In the Native command set a frame leads with one
 * status byte, while in the ISO set it ends with two.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.DESFireException;

import java.util.Arrays;

final class DESFireResponse {

    byte sw1= 0;
    byte sw2= 0;
    byte[] data= null;
    int frameCounter= -1;
    /**
     * Starts true; addFrame sets it false when a frame's status byte is anything other than 0xAF.
     */
    boolean moreFrames= true;

    final DESFireEV1.CommunicationType communicationType;

    private byte isoCla= (byte)0xA;
    private DESFireEV1.CommandSet commandSet;

    public DESFireResponse(DESFireEV1.CommunicationType communicationType, DESFireEV1.CommandSet commandSet)
    {
        this.communicationType= communicationType;
        this.commandSet= commandSet;
    }

    public final byte[] getFrameCommand()
    {
        byte[] rv= null;
        switch(commandSet)
        {
            case Native:
                // In Native mode the next frame is requested with the single byte 0xAF.
                rv= new byte[]{(byte)0xAF};
                break;
            case ISO:
                boolean firstFrame= ((sw1 == (byte)0x91) & (sw2 == (byte)0xAF));
                if(!firstFrame)
                {
                    // 0x0A | 0xA0 gives 0xAA, so this sends AA 01 whenever the last status was not
                    // 91 AF.
                    rv= new byte[]{(byte) (isoCla | 0xA0), (byte) 0x01};
                }else{
                    // After a 91 AF status, the next frame is fetched with a wrapped APDU: class
                    // 0x90, instruction 0xAF, and zero P1, P2 and Le.
                    rv= new byte[]{(byte)0x90, (byte)0xAF, (byte)0x00, (byte)0x00, (byte)0x00};
                }
                break;
        }
        return rv;
    }
    /**
     * Appends one received frame to data and updates sw1, sw2 and moreFrames. A null frame throws; a
     * frame too short for its status bytes throws an index error.
     */
    public final void addFrame(byte[] frame)
    {
        if(frame == null)throw new NullPointerException("DESFireResponse addFrame - frame == null");

        switch(commandSet)
        {
            case Native:
                // sw1 is fixed at 0x91 so that Native frames match the ISO-wrapped status, and sw2
                // takes the leading byte; e.g. frame AF 01 02 gives sw2 0xAF, payload 01 02 and
                // moreFrames true.
                sw1= (byte)0x91;
                sw2= frame[0];
                // strip the status byte
                byte[] framePayload= Arrays.copyOfRange(frame, 1, frame.length);
                data= CustomModules.getUtility().append(new byte[][]{data, framePayload});
                moreFrames= (frame[0] == (byte)0xAF);
                break;
            case ISO:
                // In an ISO frame the last two bytes are SW1 SW2. A pair whose SW1 is not 0x91,
                // such as 90 00, ends the exchange.
                if(frame[frame.length-2] != (byte)0x91)
                {
                    sw1= frame[frame.length-2];
                    sw2= frame[frame.length-1];
                    data= CustomModules.getUtility().append(new byte[][]{data, Arrays.copyOfRange(frame, 0, frame.length-2)});
                    moreFrames= false;
                }else {
                    sw1 = frame[frame.length - 2];
                    sw2 = frame[frame.length - 1];
                    data = CustomModules.getUtility().append(new byte[][]{data, Arrays.copyOfRange(frame, 0, frame.length - 2)});
                    // Under SW1 0x91, only an SW2 of 0xAF leaves moreFrames set, so that another
                    // frame is fetched.
                    if(sw2 != (byte)0xAF)
                    {
                        moreFrames= false;
                    }
                }
                break;
        }
    }
    public final void processFrames() throws DESFireException {
        switch(commandSet)
        {
            case Native:
                DESFireEV1.checkResponse(this);
                // falls through to ISO
            case ISO:
                DESFireEV1.checkResponse(this);
        }
    }
}

/*
 * Builds SAM command frames with class byte 0x80, either from an instruction and P1, from an
 * instruction, length byte and data, or from raw bytes. toBytes serializes a frame as its header
 * followed by any data.
 */
package com.ralvelor.nfclib.keystore.hardware;

import com.ralvelor.nfclib.utils.Utilities;

import java.util.Arrays;

/*package*/final class SamCommand {
    
    
    protected SamCommand(byte ins, byte p1) {
        this.header = new byte[] {(byte)0x80, ins, p1 , 0, 0 };
        this.lengthByte = 0x00;
        this.isDirect = true;
    }
    /**
     * The data is copied, so later changes to the caller's array leave the command unchanged, and
     * the length byte is taken as given rather than counted from data.
     */
    protected SamCommand(byte ins, byte lc, byte[] data) {
        if (data == null)
            throw new NullPointerException("SAMCommand constructor - data == null");
        this.header = new byte[] {(byte)0x80, ins, 0, 0, lc };
        this.isDirect = false;
        this.data = Arrays.copyOf(data, data.length);
    }
    /**
     * The whole raw array becomes the header, with no separate data.
     */
    protected SamCommand(byte[] rawCommand) {
        this.header = Arrays.copyOf(rawCommand, rawCommand.length);
        this.isDirect = true;
    }
    // Header followed by the data, if any
    protected final byte[] toBytes() {
        // Each constructor sets header, so result is non-null before data is appended, and each
        // call returns a fresh array.
        byte[] result = null;
        // The header and data are concatenated on every call, and their length is cached.
        if(this.header != null){
            result = Arrays.copyOf(header, header.length);
        }
        if(this.data != null){
            result = Utilities.append(result, data);
        }
        cachedLength = result.length;
        result = Arrays.copyOf(result, cachedLength);
        needsBuild = false;
        return result;
    }
    private byte[] header = null;
    private byte lengthByte;
    private byte[] data = null;
    private int cachedLength = -1;
    private SamAV2.CommunicationType commType = null;
    private boolean needsBuild = true;

    private boolean isDirect;
}

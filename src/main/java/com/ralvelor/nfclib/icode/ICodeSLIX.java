/*
 * Sends ICODE SLIX commands through the inherited rawCmd. Each method picks a command code, a flag
 * byte and a payload, and returns the tag's raw response. The EAS/AFI password methods delegate to
 * the inherited setPassword, writePassword and lockPassword with identifier 0x10. Most methods
 * first log a debug line whose text decodeString rebuilds from encodedTable, so the table, the
 * three-argument calls and the decode loop must stay in step.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

/**
 * ICODE SLIX tag operations.
 */
public class ICodeSLIX extends ICodeCommands implements IICodeSLIX{
    /**
     * Source bytes for decodeString. Each argument triple at a call site indexes into this table,
     * so inserting or removing entries shifts every logged string.
     */
    private static final byte[] encodedTable = {51, 4, -71, -73, -7, -11, 9, -17, -23, 15, 16, -2, 2, -10, 1, -16, -33, 26, 16,
            -52, 35, 1, -75, 78, -17, 16, -2, 2, -10, 1, -16, -44, -28, 1, 7, -1, -1, -20, 8, 1, -14, 6, 1, 5, -10, -13,
            1, 11, -84, -15, -6, 1, -25, 38, -11, 6, -13, 5, -6, -9, -37, 40, 1, -14, 6, 6, -85, 68, 4, -13, 4, 10, -59,
            -28, -16, 13, -38, 15, 16, -2, 2, -10, 1, -16, -33, 26, 16, -52, 35, 1, -75, 86, -11, 1, -36, 15, 16, -2, 2,
            -10, 1, -16, -44, -28, 3, 6, -19, 7, 4, -7, 1, 5, -41, 17, -6, 1, -70, 46, -17, 15, -19, 10, -10, 13, -17,
            11, -1, -27, -28, 68, 4, -13, 4, 10, -85, 24, 1, 7, -1, -1, -52, 40, 1, -14, 6, 1, 5, -10, -53, -28, -8, 42,
            -13, -1, -20, -9, -5, 13, 76, 5, -10, -45, 40, 1, -14, 6, 6, -59, -28, -14, 16, -10, -51, -28, 5, -10, -13,
            1, 11, -5, -11, -6, 8, 1, -14, 6, 6, -59, -28, -4, 13, -41, 38, -11, 6, -13, 5, -6, -9, -37, 40, 1, -14, 6,
            -26, 16, -4, 16, -5, -11, 9, 3, -40, 31, -21, 17, -1, -4, -85, 68, 4, -13, 4, 10, -59, -28};
    /**
     * Read only in masked form to build a decodeString argument. Here 0x6A & 0xB0 gives 0x20.
     */
    private static int keyOffset = 0x6A;

    public ICodeSLIX(CustomModules module, ProtocolDetails dataBundle) {
        super(module, dataBundle);
        this.modules = module;
        // mType is assigned after super() returns, so SLIX is the value the object keeps.
        mType = ICode.Icodetype.SLIX;
    }

    @Override
    public void setPasswordEasAfi(byte[] password)
            throws IOException, SmartCardException {
    	// Both logger arguments are decoded on every call, even when debug output is off.
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x92, (byte) 0x29, (byte) 0x03), decodeString(0x46, (byte) 0x53, (byte) 0x19));
        // 0x10 is the password identifier shared by the set, write and lock calls in this class.
        setPassword((byte) 0x10, password);
    }

    @Override
    public void writePasswordEasAfi(byte[] password)
            throws IOException, SmartCardException {
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x92, (byte) 0x29, (byte) 0x03), decodeString(0x00, (byte) 0x57, (byte) 0x18));
        writePassword((byte) 0x10, password);
    }

    @Override
    public void lockPasswordEasAfi()
            throws IOException, SmartCardException {
        // No payload beyond the identifier, and unlike the set and write calls this one logs
        // nothing.
        lockPassword((byte) 0x10);
    }

    @Override
    public byte[] passwordProtectAfi() throws IOException, SmartCardException {
        // Sends command 0xA6 with fixed flags 0x60 and an empty payload, whatever flags the caller
        // would otherwise use.
        return rawCmd((byte) 0xA6, (byte) 0x60, new byte[0]);
    }

    @Override
    public byte[] readMultipleBlocks(byte flags, int offset, int len) throws IOException, SmartCardException {
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x92, (byte) 0x29, (byte) 0x03), decodeString(0x2D, (byte) 0x52, (byte) 0x14) + flags + decodeString(0x84, (byte) 0x46, (byte) 0x09) + offset + decodeString(0x9A, (byte) 0x00, (byte) 0x06) + len);
        // A zero count never reaches the tag. The caller gets the two bytes {0x01, 0x02} shaped
        // like an error response instead.
        if(len == 0)
        	return new byte[] {IICodeBase.NFCV_FLAG_ERROR,IICodeBase.NFCV_ERROR_CMDNOTRECOGNISED};

        byte[] offsetWithLen = new byte[2];
        // offset and the count are both truncated to one byte each.
        offsetWithLen[0] = (byte) offset;
        // The count is sent as len minus one. For example, offset 4 with len 3 gives the payload
        // {0x04, 0x02}.
        offsetWithLen[1] = (byte) (len - 1);
        byte[] retVal = rawCmd((byte) 0x23, flags, offsetWithLen);
        return retVal;
    }

    @Override
    public byte[] getMultipleBlockSecurityStatus(byte flags, int offset, int len) throws IOException, SmartCardException{
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x92, (byte) 0x29, (byte) 0x03), decodeString(0xB9, (byte) 0x47, (byte) (keyOffset & 0xB0)) + flags + decodeString(0x84, (byte) 0x46, (byte) 0x09) + offset + decodeString(0x9A, (byte) 0x00, (byte) 0x06) + len);
        byte[] offsetWithLen = new byte[2];
        offsetWithLen[0] = (byte) offset;
        // The count is sent minus one, as in readMultipleBlocks, but a zero len is not intercepted
        // here.
        offsetWithLen[1] = (byte) (len - 1);
        byte[] retVal = rawCmd((byte) 0x2C, flags, offsetWithLen);
        return retVal;
    }

    @Override
    public byte[] inventoryRead(byte flag, byte afiVal, byte maskLen, byte[] uidMask, byte offset, byte len) throws IOException, SmartCardException {
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x92, (byte) 0x29, (byte) 0x03), decodeString(0x64, (byte) 0x49, (byte) 0x1B) + flag + decodeString(0xA5, (byte) 0x4D, (byte) 0x00) + CustomModules.getUtility().dumpBytes(uidMask) + decodeString(0x1D, (byte) 0x46, (byte) 0x0B) + offset + decodeString(0xAA, (byte) 0x4E, (byte) 0x0A) + len);
        // The inventory bit 0x04 is forced on top of the caller's flags.
        byte invenFlags = (byte) (IICodeBase.NFCV_FLAG_INVENTORY | flag);
        // With the inventory bit set, 0x10 selects the AFI byte, so afiLen is 1 only when the
        // caller set that bit.
        byte flagExtractor = (byte) (IICodeBase.NFCV_FLAG_AFI & flag);
        int afiLen = flagExtractor != 0 ? 1 : 0;
        // Sized for optional AFI, the mask length byte and, for a positive maskLen, the whole mask;
        // uidMask must not be null.
        byte[] hdr = new byte[afiLen + (maskLen > 0 ? uidMask.length : 0) + 1];
        int hdrLength = 0;
        if (afiLen != 0) {
            hdr[0] = afiVal;
            hdrLength = 1;
        }

        // The mask length byte and the mask go in only for a positive maskLen. The whole uidMask
        // array is copied, whatever maskLen says.
        if(maskLen > 0){
            hdr[hdrLength] = maskLen;
            hdrLength++;
            System.arraycopy(uidMask, 0, hdr, hdrLength, uidMask.length);
        }
        // The payload is the header followed by offset and len. For example, flags with 0x10,
        // maskLen 8 and a one-byte mask give {afi, 8, mask, offset, len}.
        byte[] offsetWithLen = CustomModules.getUtility().append(new byte[][]{hdr, CustomModules.getUtility().append(offset, len)});
        // 0xA0 is the inventory-read command code, and the flags already include the inventory
        // bit.
        byte[] retVal = rawCmd((byte) 0xA0,invenFlags, offsetWithLen);
        return retVal;
    }

    @Override
    public byte[] fastInventoryRead(byte flag, byte afiVal, byte maskLen, byte[] uidMask, byte offset, byte len) throws IOException, SmartCardException {
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x92, (byte) 0x29, (byte) 0x03), decodeString(0x64, (byte) 0x49, (byte) 0x1B) + flag + decodeString(0xA5, (byte) 0x4D, (byte) 0x00) + CustomModules.getUtility().dumpBytes(uidMask) + decodeString(0x1D, (byte) 0x46, (byte) 0x0B) + offset + decodeString(0xAA, (byte) 0x4E, (byte) 0x0A) + len);
        byte invenFlags = (byte) (IICodeBase.NFCV_FLAG_INVENTORY | flag);
        byte flagExtractor = (byte) (IICodeBase.NFCV_FLAG_AFI & flag);
        int afiLen = flagExtractor != 0 ? 1 : 0;
        byte[] hdr = new byte[afiLen + (maskLen > 0 ? uidMask.length : 0) + 1];
        int hdrLength = 0;
        if (afiLen != 0) {
            hdr[0] = afiVal;
            hdrLength = 1;
        }

        if(maskLen > 0){
            hdr[hdrLength] = maskLen;
            hdrLength++;
            System.arraycopy(uidMask, 0, hdr, hdrLength, uidMask.length);
        }
        byte[] offsetWithLen = CustomModules.getUtility().append(new byte[][]{hdr, CustomModules.getUtility().append(offset, len)});
        // This is built exactly like inventoryRead; only the command code 0xA1 differs.
        byte[] retVal = rawCmd((byte) 0xA1,invenFlags, offsetWithLen);
        return retVal;
    }

    // Decodes a string from encodedTable.
    private static String decodeString(int off, short start, short length){length+=6;byte[] out=new byte[length]; for (int i=0,j=start+32,k=off+4;;j+= encodedTable[k]+2,k++){ out[i]=(byte)j; if (i==(length-1)) return new String(out,0).intern(); else i++;}}
}

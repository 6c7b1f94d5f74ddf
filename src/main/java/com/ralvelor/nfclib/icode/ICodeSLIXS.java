/*
 * Sends ICODE SLIX-S commands through the inherited rawCmd. passwordProtectAfi takes no payload,
 * while destroy and enablePrivacy forward the caller's password bytes with the address flag set.
 * Each method first logs through the module logger, with text that decodeString rebuilds from
 * encodedTable.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

/**
 * ICODE SLIX-S tag operations.
 */
public class ICodeSLIXS extends ICodeSCommonBase implements IICodeSLIXS{

    /**
     * Byte source for decodeString. An argument triple chooses the output length, the starting
     * index and the first value.
     */
    private static final byte[] encodedTable = {92, 91, -97, 70, -3, -53, 2, -10, 9, -2, -6, -24, -4, 6, -27, -9, -13, -1, -12, 5,
            11, -43, -6, -14, 6, -7, -26, 42, -46, -12, -18, 4, -10, -19, -2, 12, -43, 0, -22, 12, -11, -31, 54, 17,
            -10, -23, -10, -7, -6, -19, 54, 17};
    /**
     * Used only as keyOffset & 0x7F, which is 0x27, passed as destroy's decode offset.
     */
    private static int keyOffset = 0xA7;

    public ICodeSLIXS(CustomModules module, ProtocolDetails dataBundle) {
        super(module, dataBundle);
        mType = ICode.Icodetype.SLIX_S;
    }




    @Override
    public byte[] passwordProtectAfi() throws IOException, SmartCardException {

    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, (byte) 0xFF, 0x27).intern(), decodeString(0, (byte) 8, 0).intern());
        // Masking with 0xFF leaves 0xA6 unchanged before the cast to byte, so the command code
        // matches the other variants.
        return rawCmd((byte)(0xA6 & 0xFF), (byte) 0x60, new byte[0]);

    }

    @Override
    public byte[] destroy(byte[] pwd) throws IOException, SmartCardException{
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, (byte) 0xFF, 0x27).intern(), decodeString(9, (byte) (keyOffset & 0x7f), 12).intern());
        // The payload is the caller's pwd as given, with only the address flag set.
        return rawCmd((byte)(0xB9 & 0xFF), IICodeBase.NFCV_FLAG_ADDRESS, pwd);
    }

    @Override
    public byte[] enablePrivacy(byte[] pwd) throws IOException, SmartCardException{
    	// This call logs at INFO level, while the other two methods in this class log at DEBUG.
    	modules.getLogger().log(ILogger.LogLevel.INFO, decodeString(8, (byte) 0xFF, 0x27).intern(), decodeString(3, (byte) 25, 11).intern());
        // Command 0xBA uses the same flags and payload layout as destroy.
        return rawCmd((byte)(0xBA & 0xFF), IICodeBase.NFCV_FLAG_ADDRESS, pwd);
    }

    // Decodes a string from encodedTable.
    private static String decodeString(int lengthBase, byte offset, int seed) {int length = 18 - lengthBase; byte[] out = new byte[length]; int index = offset + 4; int value = 112 - seed; for (int i = 0;;) { out[i] = (byte) value; if (++i == length) return new String(out, 0); index++; value = value - encodedTable[index] - 9; }}
}

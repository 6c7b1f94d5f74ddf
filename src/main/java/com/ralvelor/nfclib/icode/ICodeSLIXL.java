/*
 * Sends ICODE SLIX-L commands through the inherited rawCmd. passwordProtectAfi uses fixed flags
 * and no payload. destroy and enablePrivacy send the caller's password bytes unchanged as payload,
 * with the address flag set, after logging a debug line whose text decodeString rebuilds from
 * encodedTable.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

/**
 * ICODE SLIX-L tag operations.
 */
public class ICodeSLIXL extends ICodeLCommon implements IICodeSLIXL{

    /**
     * Byte source for decodeString. The seed, offset and length at each call site select a run of
     * it.
     */
    private static final byte[] encodedTable = {97, 10, 115, -15, 1, 14, 1, -2, -3, 10, -89, 88, -9, 3, -34, 17, 18, 0, 4, -8, 3,
            -14, -42, -26, -6, 44, -11, 1, -18, -7, -3, 15, -12, 9, -13, 1, 10, -7, -21, 34, -9, 13, -21, 2, 22, -89,
            88, -9, 3, -34, 17, 18, 0, 4, -8, 3, -14, -42, -26};
    /**
     * Used only masked: 0x7C & 0x1F is 0x1C, and that plus one, 0x1D, becomes the offset argument.
     */
    private static int keyOffset = 0x7C;

    @Override
    public byte[] passwordProtectAfi() throws IOException, SmartCardException {
        // Same request as the SLIX variant: command 0xA6, flags 0x60, empty payload.
        return rawCmd((byte) 0xA6, (byte) 0x60, new byte[0]);
    }

    @Override
    public byte[] destroy(byte[] pwd) throws IOException, SmartCardException{
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) 0x00, (byte) 0x14, (byte) 0x00).intern(), decodeString((byte) 0x1B, (byte) 0x00, (byte) 0x0B).intern());
        // pwd goes into the payload as given; nothing checks its length or whether it is null
        // here.
        return rawCmd((byte) 0xB9, IICodeBase.NFCV_FLAG_ADDRESS, pwd);
    }

    @Override
    public byte[] enablePrivacy(byte[] pwd) throws IOException, SmartCardException{
    	modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) 0x00, (byte) 0x14, (byte) 0x00).intern(), decodeString((byte) (keyOffset & 0x1F), (byte) ((keyOffset & 0x1F) + 1), (byte) 0x11).intern());
        // Differs from destroy only in command code 0xBA and the logged text.
        return rawCmd((byte) 0xBA, IICodeBase.NFCV_FLAG_ADDRESS, pwd);
    }

    public ICodeSLIXL(CustomModules module, ProtocolDetails dataBundle){
        super(module, dataBundle);
        // mType is set after super() returns, so SLIX_L is the value the object keeps.
        mType = ICode.Icodetype.SLIX_L;
    }

    // Decodes a string from encodedTable.
    private static String decodeString(byte seed, byte offset, short length) {length+=10; byte[] out=new byte[length]; int i = 0;offset+=4;seed+=73; for (;;i++) { out[i]=(byte)(seed); if (i+1 == length) return new String(out,0); else seed+=encodedTable[offset++];}}
}

/*
 * Builds the tag object for an ICODE-family tag from the UID bytes in ProtocolDetails: byte 5
 * selects the family, and bits of byte 4 select the variant within it. getInstance first requires
 * a valid license and then returns one lazily created shared instance. get chooses between full
 * tag classes and Lite wrappers depending on whether the license is advanced. Log and error texts
 * are built by decodeString from the class's byte table.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

public class ICodeFactory {

	private static ICodeFactory instance = null;

	protected ICodeFactory() {
	}

	public static ICodeFactory getInstance() {
		// An invalid license throws before any instance is created.
		if(!LicenseManager.isLicenseValid()){
		    throw new RuntimeException(decodeString((byte)lookupTable[28],(byte)(lookupTable[29]-1),(byte)lookupTable[14]));
		}

		// Created on the first licensed call and reused on every call after that.
		if(instance == null){
		    instance = new ICodeFactory();
		}
		return instance;
	}

	public static boolean isICODE(ProtocolDetails protocolParams) {
		if(protocolParams != null) {
			ICode.getFrameCommand();
		}

		return false;
	}

	public IICode get(CustomModules modules, ProtocolDetails params) {
		// Anything short of an advanced license yields a Lite wrapper rather than a full tag
		// class.
		boolean isLite = !LicenseManager.isAdvanced();
		if(isLite) {
		    return createLiteCode(modules, params);
		}else {
		    return createAdvancedCode(modules, params);
		}
	}

	private static ICode createAdvancedCode(CustomModules modules, ProtocolDetails params) {
		ICode rv= null;
		byte[] uid= params.uid;
		// A UID of four bytes or fewer yields null, because bytes 4 and 5 are read below.
		if(uid.length <= 4)
		{
			return null;
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte)lookupTable[28],(byte)(lookupTable[8]-1),(byte)-lookupTable[12]),
				CustomModules.getUtility().dumpHex(uid,decodeString((short)82,(byte)lookupTable[42],(byte)(lookupTable[42]+1)),decodeString((byte)lookupTable[14],(byte)lookupTable[14],(byte)(lookupTable[14]|0xe))));
        // Bit 0x10 of UID byte 4 selects ICodeSLIX, ICodeSLIXS or ICodeSLIXL within families 1, 2
        // and 3.
        boolean extendedMemory= (uid[4] & 0x10) != 0;
		modules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((short)73,(byte)lookupTable[8],(byte)(lookupTable[8]|0x1a)),decodeString((byte)lookupTable[14],(byte)lookupTable[14],(byte)(lookupTable[14]|0xe))+extendedMemory);
        // Bit 0x08 matters only in family 1 when bit 0x10 is clear, where it selects ICodeSLIX2;
        // e.g. byte 4 = 0x18 still gives ICodeSLIX.
        boolean blockAdressing= (uid[4] & 8) != 0;
		// The byte is sign-extended, so a value above 0x7F falls to default and yields a plain
		// ICode; e.g. byte 5 = 2 with bit 0x10 clear yields ICodeSLIS.
		switch (((int) uid[5]))
		{
			case 1:
				if(extendedMemory) {
					rv = new ICodeSLIX(modules, params);
				}else if(blockAdressing){
					rv = new ICodeSLIX2(modules, params);
					modules.getLogger().log(ILogger.LogLevel.DEBUG,"","");
				}else {
					rv = new ICodeSLI(modules, params);
				}
				break;
			case 2:
				if(extendedMemory) {
					rv = new ICodeSLIXS(modules, params);
				}else {
					rv = new ICodeSLIS(modules, params);
				}
				break;
			case 3:
				if(extendedMemory) {
					rv = new ICodeSLIXL(modules, params);
				}else {
					rv = new ICodeSLIL(modules, params);
				}
				break;
			default:
				rv = new ICode(modules, params);
		}
		try
        {
            // The new tag's reader is closed before the tag is returned; a ReaderException is
            // logged with the UID, and the tag is still returned.
            rv.getReader().close();
        }catch(ReaderException notpossible)
		{
			modules.getLogger().log(ILogger.LogLevel.ERROR,decodeString((byte)lookupTable[28],(byte)lookupTable[22],(short)36),CustomModules.getUtility().dumpHex(uid,decodeString((short)82,(byte)lookupTable[42],(byte)(lookupTable[42]+1)),decodeString((byte)lookupTable[14],(byte)lookupTable[14],(byte)(lookupTable[14]|0xe))));
		}
		return rv;
	}
    /**
     * Decodes the UID the same way as createAdvancedCode, but each case wraps a plain ICode in a
     * Lite class, except the block-addressing case, which wraps an ICodeSLIX2.
     */
    private static LiteICodeWrapper createLiteCode(CustomModules modules, ProtocolDetails params) {
        LiteICodeWrapper rv= null;
        byte[] uid= params.uid;
        if(uid.length <= 4)
        {
            return null;
        }
        modules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte)lookupTable[28],(byte)(lookupTable[8]-1),(byte)-lookupTable[12]),
                CustomModules.getUtility().dumpHex(uid,decodeString((short)82,(byte)lookupTable[42],(byte)(lookupTable[42]+1)),decodeString((byte)lookupTable[14],(byte)lookupTable[14],(byte)(lookupTable[14]|0xe))));
        boolean extendedMemory= (uid[4] & 0x10) != 0;
        modules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((short)73,(byte)lookupTable[8],(byte)(lookupTable[8]|0x1a)),decodeString((byte)lookupTable[14],(byte)lookupTable[14],(byte)(lookupTable[14]|0xe))+extendedMemory);
        boolean blockAdressing= (uid[4] & 8) != 0;
        switch (((int) uid[5]))
        {
            case 1:
                if(extendedMemory) {
                    rv = new LiteSlix(new ICode(modules, params));
                }else if(blockAdressing){
                    rv = new ICodeSLIX2Lite(new ICodeSLIX2(modules, params));
                    modules.getLogger().log(ILogger.LogLevel.DEBUG,"","");
                }else {
                    rv = new ICodeSLILite(new ICode(modules, params));
                }
                break;
            case 2:
                if(extendedMemory) {
                    rv = new LiteSlixS(new ICode(modules, params));
                }else {
                    rv = new ICodeSLISLite(new ICode(modules, params));
                }
                break;
            case 3:
                if(extendedMemory) {
                    rv = new LiteSlixL(new ICode(modules, params));
                }else {
                    rv = new LiteSliL(new ICode(modules, params));
                }
                break;
            default:
                rv = new LiteICodeWrapper(new ICode(modules, params));
        }
        try
        {
            // A failure to close is printed to standard error rather than sent to the module
            // logger.
            rv.getReader().close();
        }catch(ReaderException notpossible)
        {
            notpossible.printStackTrace();
        }
        return rv;
	}

	/**
	 * Produces count+1 bytes. The first byte is 32+offset, and each later byte takes the previous
	 * one, subtracts the table entry at endIndex0+4, then endIndex0+5 and so on, and adds 2. The
	 * bytes become chars with a zero high byte, and the resulting String is interned.
	 */
	private static String decodeString(short offset,short count, short endIndex0)
    {
        byte[] chars= new byte[count+1];
        int index= 0;
        int endIndex= chars.length-1;
        int seed= 32+offset;
        endIndex0 += 4;
        for(; true; seed= seed - lookupTable[endIndex0++] + 2)
        {
            chars[index]= (byte) (seed);
            if(index == endIndex)
            {
                return new String(chars, 0).intern();
            }
            index++;
        }
    }
    /**
     * Used both for the arguments at the call sites and for the per-byte steps in decodeString, so
     * editing any entry changes every string built from it.
     */
    private static final byte[] lookupTable= new byte[]{52,106,-10,-33,-35,-6,23,-9,5,7,70,-42,-27,8,0,-7,-3,16,19,-20,54,-40,11,44,28,-65,-8,11,41,15,-70,7,12,28,-27,-8,29,58,2,-27,8,-42,13,1,33,-25,0,-15,7,-1,-5,};
}

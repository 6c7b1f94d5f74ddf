/*
 * Implements the SLI tag's multi-block read, block security status and two inventory-read
 * commands. Each builds its parameter bytes and passes a command code, flags and payload to the
 * inherited rawCmd. Each command method first writes a debug log whose labels come from
 * decodeString over the class's byte table. Block counts are sent as the count minus one. The two
 * inventory reads share one AFI and mask layout and differ only in command code.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

public class ICodeSLI extends ICode implements IICodeSLI{

	/**
	 * Used only masked with 0x7e as a decodeString seed: 167 & 0x7e = 38.
	 */
	private static int decodeSeed= 167;
	public ICodeSLI(CustomModules modules, ProtocolDetails params) {
        super(modules, params);
        // Marks the tag as SLI once the superclass constructor has run.
        mType= Icodetype.SLI;
    }

	@Override
	public byte[] readMultipleBlocks(byte flags, int firstBlock,
			int numOfBlocks) throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte)(decodeSeed & 0x7e),(byte)-lookupTable[21],(byte)-lookupTable[101]),
				decodeString(109,(byte)lookupTable[110],(byte)lookupTable[129])+Integer.toString(flags)+
						decodeString(52,(byte)lookupTable[14],(byte)lookupTable[9])+Integer.toString(firstBlock)+
						decodeString(31,(byte)-lookupTable[15],82)+Integer.toString(numOfBlocks));
		if(numOfBlocks == 0)
		{
			return new byte[]{1,2};
		}
		// Command 0x23 with the first block and the count less one; e.g. firstBlock 4 and
		// numOfBlocks 3 send 04 02. Both values are cast to a byte, so values above 255 wrap.
		return rawCmd((byte) 0x23, flags,
				new byte[] { (byte) firstBlock, (byte) (numOfBlocks - 1) });
	}

	@Override
	public byte[] getMultipleBlockSecurityStatus(byte flags, int firstBlock,
			int numOfBlocks) throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte)(decodeSeed & 0x7e),(byte)-lookupTable[21],(byte)-lookupTable[101]),
				decodeString((byte)lookupTable[129],(byte)(lookupTable[129]|32),(byte)lookupTable[5])+Integer.toString(flags)+
						decodeString(52,(byte)lookupTable[14],(byte)lookupTable[9])+Integer.toString(firstBlock)+
						decodeString(31,(byte)-lookupTable[15],82)+Integer.toString(numOfBlocks));
		// Same payload as readMultipleBlocks under code 0x2C; a numOfBlocks of 0 sends 0xFF as the
		// count byte.
		return rawCmd((byte) 0x2C, flags, new byte[] { (byte) firstBlock,
				(byte) (numOfBlocks - 1) });
	}

	@Override
	public byte[] inventoryRead(byte flags, byte afi, byte maskLength,
			byte[] maskValue, byte firstBlock, byte numberOfBlocks)
			throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte)(decodeSeed & 0x7e),(byte)-lookupTable[21],(byte)-lookupTable[101]),
				decodeString(84,(byte)(lookupTable[76]-1),(byte)lookupTable[14])+Integer.toString(flags)+
						decodeString((byte)lookupTable[110],(byte)lookupTable[129],(byte)lookupTable[4])+CustomModules.getUtility().dumpBytes(maskValue)+
						decodeString(125,(byte)lookupTable[5],(byte)lookupTable[9])+Integer.toString(firstBlock)+
						decodeString((byte)lookupTable[18],(byte)lookupTable[12],(byte)-lookupTable[91])+Integer.toString(numberOfBlocks));

		// Flag bit 0x04 is always added to the caller's flags; e.g. flags 0x02 become 0x06.
		flags |= (byte) (1 << 2);
		// Flag bit 0x10 means an AFI byte leads the payload.
		boolean isAFI= (((flags) & (1 << 4)) != 0);
        // Leaves room for the optional AFI byte, the mask length byte and the mask; e.g. with AFI
        // and a 2-byte mask, 4 bytes. A null maskValue throws, since its length sizes the array.
        byte[] afiField= new byte[isAFI ? maskValue.length + 1 + 1 : maskValue.length + 1];
        int maskIndex= 0;
        if(isAFI)
        {
            afiField[0]= (byte)afi;
            maskIndex= 1;
        }
		// With maskLength 0 neither the length byte nor the mask is written, and those slots stay
		// zero; e.g. an empty mask without AFI leaves one zero byte.
		if(maskLength > 0)
		{
			afiField[maskIndex++]= maskLength;
			System.arraycopy(maskValue,0,afiField,maskIndex,maskValue.length);
		}
		// The payload is the AFI and mask field followed by the first block and the count less
		// one; e.g. no AFI, mask length 8, mask E0, first block 0 and 4 blocks give 08 E0 00 03.
		return rawCmd((byte) 0xA0, flags,
				CustomModules.getUtility().append(new byte[][]{afiField,CustomModules.getUtility().append(firstBlock,(byte)(numberOfBlocks-1))}));
	}

	@Override
	public byte[] fastInventoryRead(byte flags, byte afi,byte maskLength,
			byte[] maskValue, byte firstBlock, byte numberOfBlocks)
			throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte)(decodeSeed & 0x7e),(byte)-lookupTable[21],(byte)-lookupTable[101]),
				decodeString(84,(byte)(lookupTable[76]-1),(byte)lookupTable[14])+Integer.toString(flags)+
						decodeString((byte)lookupTable[110],(byte)lookupTable[129],(byte)lookupTable[4])+CustomModules.getUtility().dumpBytes(maskValue)+
						decodeString(125,(byte)lookupTable[5],(byte)lookupTable[9])+Integer.toString(firstBlock)+
						decodeString((byte)lookupTable[18],(byte)lookupTable[12],(byte)-lookupTable[91])+Integer.toString(numberOfBlocks));

		// Same forced flag bit and payload layout as inventoryRead; only the command code 0xA1
		// differs.
		flags |= (byte) (1 << 2);

        boolean isAFI= (((flags) & (1 << 4)) != 0);
        byte[] afiField= new byte[isAFI ? maskValue.length + 1 + 1 : maskValue.length + 1];
        int maskIndex= 0;
        if(isAFI)
        {
            afiField[0]= (byte)afi;
            maskIndex= 1;
        }
        if(maskLength > 0)
        {
            afiField[maskIndex++]= maskLength;
            System.arraycopy(maskValue,0,afiField,maskIndex,maskValue.length);
        }

	    // As in inventoryRead, the tag takes the block count less one.
	    return rawCmd((byte) 0xA1, flags, CustomModules.getUtility().append(new byte[][]{afiField,
				CustomModules.getUtility().append(firstBlock,(byte)(numberOfBlocks-1))}));

	}

	/**
	 * Produces offset+6 bytes. The first byte is 114 - endIndex, and each later byte adds
	 * lookupTable[129 - seed], then lookupTable[130 - seed] and so on, and subtracts 2. The
	 * endIndex parameter is then reused as the write position. The result is an interned String
	 * with a zero high byte per char.
	 */
	private static String decodeString(int seed, short offset, int endIndex)
    {
        byte[] chars= new byte[offset+5+1];
        int index= 114-endIndex;
        int seed0= 128-seed;
        int endIndex0= chars.length-1;
        endIndex= 0;
        for(; true; index= index + lookupTable[++seed0] - 2)
        {
            chars[endIndex]= (byte) (index);
            if(endIndex == endIndex0)
            {
                return new String(chars, 0).intern();
            }
            endIndex++;
        }
    }
    /**
     * Read both for the arguments at the call sites and for the per-byte steps in decodeString, so
     * editing any entry alters every label derived from it.
     */
    private static final byte[] lookupTable= new byte[]{119,-81,-108,-103,5,11,3,3,-16,12,5,-10,10,5,9,-6,-9,5,15,-80,-11,-2,5,-21,42,-7,10,-9,9,-2,-5,-33,44,5,-10,10,10,-81,72,8,-9,8,14,-55,-24,7,10,-15,11,8,-3,5,9,-37,21,-2,5,-66,50,-13,19,-15,14,-6,17,-13,15,3,-23,-24,72,8,-9,8,14,-81,28,5,11,3,3,-48,44,5,-10,10,5,9,-6,-49,-24,-4,46,-9,3,-16,-5,-1,80,9,-6,-41,44,5,-10,10,10,-55,-24,-10,20,-6,-47,-24,9,-6,-9,5,15,-1,-7,-2,12,5,-10,10,10,-55,-24,0,17,-37,42,-7,10,-9,9,-2,-5,-33,44,5,-10,10,-22,20,0,20,-1,-7,13,7,-36,35,-17,21,3,0,-81,72,8,-9,8,14,-55,-24,};
}

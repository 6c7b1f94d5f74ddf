/*
 * Maps named password kinds and page-read inventories onto the raw command helpers inherited from
 * ICodeCommands. The set, write and lock methods for each kind share one identifier byte: 0x10 for
 * EAS/AFI, 0x08 for destroy and 0x04 for privacy. The two page-read methods build the same payload
 * of optional AFI, mask length, mask bytes, first page and page count, and differ only in command
 * code. Set and write calls log at DEBUG before sending; lock calls do not log.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

abstract class ICodeLCommon extends ICodeCommands implements ICodeLBase{

	public ICodeLCommon(CustomModules customModules, ProtocolDetails param) {
		super(customModules,param);
	}

	public void setPasswordEasAfi(byte xorPassword[]) throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeLCommon", "setPasswordEasAfi");
		setPassword((byte) 0x10, xorPassword);
	}

	public void setPasswordDestroy(byte xorPassword[]) throws IOException,SmartCardException{
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeLCommon", "setPasswordDestroy");
		setPassword((byte) 0x08, xorPassword);
	}

	public void setPasswordPrivacy(byte xorPassword[]) throws IOException,SmartCardException{
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeLCommon", "setPasswordPrivacy");
		setPassword((byte) 0x04, xorPassword);
	}

	/**
	 * Uses the same identifier 0x10 as setPasswordEasAfi but goes through writePassword, which
	 * sends command 0xB4 instead of 0xB3.
	 */
	public void writePasswordEasAfi(byte xorPassword[]) throws IOException,SmartCardException{
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeLCommon", "writePasswordEasAfi");
		writePassword((byte) 0x10, xorPassword);
	}

	public void writePasswordDestroy(byte xorPassword[]) throws IOException,SmartCardException{
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeLCommon", "writePasswordDestroy");
		writePassword((byte) 0x08, xorPassword);
	}

	public void writePasswordPrivacy(byte xorPassword[]) throws IOException,SmartCardException{
		modules.getLogger().log(ILogger.LogLevel.DEBUG,"ICodeLCommon", "writePasswordPrivacy");
		writePassword((byte) 0x04, xorPassword);
	}

	/**
	 * Only the identifier byte is sent; no password bytes are needed.
	 */
	public void lockPasswordEasAfi() throws IOException,SmartCardException{
		lockPassword((byte) 0x10);
	}

	public void lockPasswordDestroy() throws IOException,SmartCardException{
		lockPassword((byte) 0x08);
	}

	public void lockPasswordPrivacy() throws IOException,SmartCardException{
		lockPassword((byte) 0x04);
	}
	
	/**
	 * Logs a byte dump of the input, then sends it unchanged as the payload with flag 0x20 and
	 * returns the raw response.
	 */
	public byte[] writeEasId(byte easIdInput[]) throws IOException,SmartCardException{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon", "writeEasId easId: "+modules.getUtility().dumpBytes(easIdInput));
		return rawCmd((byte) 0xA7, (byte) 0x20, easIdInput);
	}

	/**
	 * The payload layout is the afi byte if the AFI flag is set, then the mask length byte, the
	 * mask bytes, firstPageno and pagecount.
	 */
	public byte[] inventoryPageRead(byte flags, byte afi, byte firstPageno,byte pagecount, byte maskLength, byte[] maskValue) throws IOException,SmartCardException{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon","inventoryPageRead flags: "+flags+"afi: "+afi+"firstBlockNo: "+firstPageno
				+"noOfBlocks: "+pagecount
				+"masklength: "+maskLength+"maskValue: "+modules.getUtility().dumpBytes(maskValue));
		// Forces bit 0x04, the ISO 15693 inventory flag, so bit 0x10 below is read in its
		// inventory meaning.
		flags|=0x04;
		// With the inventory flag set, bit 0x10 is the ISO 15693 AFI flag; only then is the afi
		// byte placed first.
		boolean addAfi=((flags & 0x10) != 0);
		byte[] cmdData1;
		// The buffer holds the mask bytes, one mask length byte, and one more byte when AFI is
		// set. With no AFI and a null mask this gives one byte that stays 0, which encodes mask
		// length zero. With AFI and a 2-byte mask it gives 4 bytes.
		int length=0;
		if(maskValue != null) {
			length=maskValue.length;
		}
		if(addAfi) {
			length+=2;
		}else {
			length+=1;
		}
		cmdData1=new byte[length];
		int offset=0;
		if(addAfi) {
			cmdData1[offset++]=afi;
		}
		// When maskLength is positive, maskValue must be non-null, or arraycopy throws
		// NullPointerException.
		if(maskLength > 0) {
			cmdData1[offset++]=maskLength;
			System.arraycopy(maskValue, 0, cmdData1, offset, maskValue.length);
		}
		// The page range always goes last, after the AFI and mask part.
		byte[] cmdData2=new byte[]{firstPageno,pagecount};
		byte cmdData[]=modules.getUtility().append(cmdData1, cmdData2);
		return rawCmd((byte) 0xB0, flags, cmdData);
	}

	/**
	 * Builds exactly the same payload as inventoryPageRead; only the command code 0xB1 differs.
	 */
	public byte[] fastinventoryPageRead(byte flags, byte afi, byte firstPageno,byte pagecount, byte maskLength, byte[] maskValue) throws IOException,SmartCardException{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeLCommon","fastinventoryPageRead flags: "+flags+"afi: "+afi+"firstBlockNo: "+firstPageno
				+"noOfBlocks: "+pagecount
				+"masklength: "+maskLength+"maskValue: "+modules.getUtility().dumpBytes(maskValue));
		flags|=0x04;
		boolean addAfi=((flags & 0x10) != 0);
		byte[] cmdData1;
		int length=0;
		if(maskValue != null) {
			length=maskValue.length;
		}
		if(addAfi) {
			length+=2;
		}else {
			length+=1;
		}
		cmdData1=new byte[length];
		int offset=0;
		if(addAfi) {
			cmdData1[offset++]=afi;
		}
		if(maskLength > 0) {
			cmdData1[offset++]=maskLength;
			System.arraycopy(maskValue, 0, cmdData1, offset, maskValue.length);
		}
		byte[] cmdData2=new byte[]{firstPageno,pagecount};
		byte cmdData[]=modules.getUtility().append(cmdData1, cmdData2);
		return rawCmd((byte) 0xB1, flags, cmdData);
	}

	/**
	 * Unlike the other commands here, the caller supplies the flag byte, which is changed before
	 * sending.
	 */
	public byte[] easAlarm(byte flags, byte afi,byte data[]) throws IOException,SmartCardException{
		byte cmdData[]=new byte[0];
		// Bit 0x20 is forced on whatever the caller passed.
		flags|=0x20;
		// Only when bit 0x40 is set is the payload afi followed by data. Otherwise an empty
		// payload is sent and afi and data are ignored.
		if((flags & 0x40) != 0){
			cmdData=modules.getUtility().append(afi,data);
		}
		return rawCmd((byte) 0xA5, flags, cmdData);
	}
}

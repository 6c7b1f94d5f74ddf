package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;

/**
 * Shared base for the password, page protection and block status commands. Every method here
 * builds one fixed command byte with 0x20 as the second argument to rawCmd.
 */
abstract class ICodeSCommonBase extends ICodeLCommon implements ICodeSBase {

	public ICodeSCommonBase(CustomModules customModules, ProtocolDetails protocolDetails) {
		super(customModules, protocolDetails);
		
	}
	
	/**
	 * This function sets the EAS/AFI password.
	 * 
	 * @param xorPassword
	 *            new password xored with tag id
	 * @throws SmartCardException
	 * @throws IOException
	 */
	@Override
	public void setPasswordEasAfi(byte[] xorPassword) throws IOException,SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "setPasswordEasAfi xorPassword: [hidden]");
		// Each password kind is chosen by a single bit value: read 0x01, write 0x02, privacy 0x04,
		// destroy 0x08, EAS/AFI 0x10. The set, write and lock methods all share these values and
		// must stay in step.
		setPassword((byte) 0x10, xorPassword);
	}

	@Override
	public void setPasswordDestroy(byte[] xorPassword) throws IOException,SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "setPasswordDestroy xorPassword: [hidden]");
		setPassword((byte) 0x08, xorPassword);
	}

	@Override
	public void setPasswordPrivacy(byte[] xorPassword) throws IOException,SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "setPasswordPrivacy xorPassword: [hidden]");
		setPassword((byte) 0x04, xorPassword);
	}

	/**
	 * This function sets the read password.
	 * 
	 * @param xorPassword
	 *            new password xored with tag id
	 * @throws SmartCardException
	 * @throws IOException
	 */
	public void setPasswordRead(byte[] xorPassword) throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "setPasswordRead xorPassword: [hidden]");
		setPassword((byte) 0x01, xorPassword);
	}

	/**
	 * This function sets the write password.
	 * 
	 * @param xorPassword
	 *            new password xored with tag id
	 * @throws SmartCardException
	 * @throws IOException
	 */
	public void setPasswordWrite(byte[] xorPassword) throws IOException,SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "setPasswordWrite xorPassword: [hidden]");
		setPassword((byte) 0x02, xorPassword);
	}

	/**
	 * This function writes the new read password
	 * 
	 * @param password
	 *            new password
	 * @throws SmartCardException
	 * @throws IOException
	 */
	public void writePasswordRead(byte[] password) throws IOException,SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "writePasswordRead PARAMS :password [hidden]");
		// The write method passes the new password through unchanged. The set methods take a value
		// already xored with the tag id.
		writePassword((byte) 0x01, password);
	}

	/**
	 * This function writes the new write password
	 * 
	 * @param password
	 *            new password
	 * @throws SmartCardException
	 * @throws IOException
	 */
	public void writePasswordWrite(byte[] password) throws IOException,SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "writePasswordWrite password: [hidden]");
		writePassword((byte) 0x02, password);
	}

	/*
	 * This function locks the read password.
	 * 
	 * @throws SmartCardException
	 * @throws IOException
	 */
	public void lockPasswordRead() throws IOException,SmartCardException {
		// Locking sends no password data, only the bit value for the kind.
		lockPassword((byte) 0x01);
	}

	/*
	 * This function locks the write password.
	 * 
	 * @throws SmartCardException
	 * @throws IOException
	 */
	public void lockPasswordWrite() throws IOException,SmartCardException {
		lockPassword((byte) 0x02);
	}

	/**
	 * This function writes the new EAS/AFI password.
	 * 
	 * @param password
	 *            new password
	 * @throws SmartCardException
	 * @throws IOException
	 */
	@Override
	public void writePasswordEasAfi(byte[] password) throws IOException,SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "writePasswordEasAfi password: [hidden]");
		writePassword((byte) 0x10, password);
	}

	/**
	 * This function writes the new destroy password.
	 * 
	 * @param password
	 *            new password
	 * @throws SmartCardException
	 * @throws IOException
	 */
	@Override
	public void writePasswordDestroy(byte[] password) throws IOException,SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "writePasswordDestroy password: [hidden]");
		writePassword((byte) 0x08, password);
	}

	/**
	 * This function writes the new privacy password.
	 * 
	 * @param password
	 *            new password
	 * @throws SmartCardException
	 * @throws IOException
	 */
	@Override
	public void writePasswordPrivacy(byte[] password) throws IOException,SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "writePasswordPrivacy password: [hidden]");
		writePassword((byte) 0x04, password);
	}

	/*
	 * This function locks the EAS/AFI password.
	 * 
	 * @throws SmartCardException
	 * @throws IOException
	 */
	@Override
	public void lockPasswordEasAfi() throws IOException,SmartCardException {
		lockPassword((byte) 0x10);
	}

	/*
	 * This function locks the destroy password.
	 * 
	 * @throws SmartCardException
	 * @throws IOException
	 */
	@Override
	public void lockPasswordDestroy() throws IOException,SmartCardException {
		lockPassword((byte) 0x08);
	}

	/*
	 * This function locks the privacy password.
	 * 
	 * @throws SmartCardException
	 * @throws IOException
	 */
	@Override
	public void lockPasswordPrivacy() throws IOException,SmartCardException {
		lockPassword((byte) 0x04);
	}

	/**
	 * This function sends the 64 bit password protection command.
	   
	 * @throws SmartCardException
	 * @throws IOException
	 */
	public void sixtyfourbitPasswordProtection() throws IOException,
	SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "sixtyfourbitPasswordProtection");
		// Sends command byte 0xBB with no data bytes. The result of rawCmd is dropped.
		rawCmd((byte) 0xBB,
				(byte)0x20, new byte[] {});
	}
	
	/**
	 * The function takes 2 input values: 1. page number 2. page protection status.
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public void protectPage(byte pageNum, byte accessRights)
			throws IOException, SmartCardException {
		// Only the page number and rights are logged. Password methods in this class log
		// "[hidden]" in place of the value.
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "protectPage: pageNum"+pageNum+"protectionStatus: "+accessRights);
		// Sends page number and access rights as two raw bytes in that order. No range check is
		// made on either value.
		rawCmd((byte) 0xB6,
				(byte) 0x20, new byte[] { pageNum, accessRights });
	}

	/**
	 * Use this function to lock the page protection condition. 
	   This function takes page num as input parameter 
	 * @throws SmartCardException
	 * @throws IOException
	 * 
	 */
	public byte[] lockPageProtectionCondition(byte pageNum)
			throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "lockPageProtectionCondition: pageNum"+pageNum);
		// Unlike protectPage, this returns the bytes from rawCmd to the caller.
		return rawCmd((byte) 0xB7, (byte) 0x20,
				new byte[] { pageNum });
	}

	
	/**
	 * Using this function, you can get the protection status of multiple blocks.
	 * 
	 * @param firstBlockNum
	 *            the first block to check
	 * @param numBlocks
	 *            the total number of blocks to check
	 * @return block protection status for each block checked
	 * @throws SmartCardException
	 * @throws IOException
	 */
	public byte[] getMultipleBlockProtectionStatus(int firstBlockNum, int numBlocks) throws IOException,SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, "ICodeSCommon", "getMultipleBlockProtectionStatus firstBlocknum: " +firstBlockNum + "numBlocks: " + numBlocks);
		// The count goes on the wire as numBlocks minus one, so numBlocks 4 from block 10 sends 10
		// and 3. Both values are cast to byte, so block numbers above 255 or a count above 256
		// wrap silently, and numBlocks 0 sends 0xFF.
		return rawCmd((byte) 0xB8, (byte)0x20, new byte[] {(byte)firstBlockNum,(byte)(numBlocks-1)});
	}

}

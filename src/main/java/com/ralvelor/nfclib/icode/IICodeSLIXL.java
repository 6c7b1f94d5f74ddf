package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * Declares the same three operations as IICodeSLIXS. Neither interface inherits them from the
 * other, because ICodeSBase extends ICodeLBase and not this interface.
 */
public interface IICodeSLIXL extends ICodeLBase {
	/**
	 * Command to enable Privacy mode. 
	 * Command executed is Privacy mode.
	 * 
	 * @param data Password
	 */
	public byte[] enablePrivacy(byte[] data) throws IOException, SmartCardException;

	/**
	 * Command to enable destroy mode. 
	 * Command executed is Destroy.
	 * 
	 * @param data Password
	 */
	public byte[] destroy(byte[] data) throws IOException, SmartCardException;
	
	/**
	 * Command to set password for the EAS/AFI mode. 
	 * Command executed is Password Protect AFI.
	 * 
	 */
	public byte[] passwordProtectAfi() throws IOException, SmartCardException;


}

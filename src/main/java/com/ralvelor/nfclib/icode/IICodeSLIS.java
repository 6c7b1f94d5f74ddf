package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * Interface for SLIS specific high level operations.
 */
public interface IICodeSLIS extends ICodeSBase{

	/**
	 * API to destroy SLIS tag
	 * @return status byte. (No error if 0x00). 
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public byte[] destroy() throws IOException, SmartCardException;

	/**
	 * API to enable Privacy on SLIS tag
	 * @return status byte. (No error if 0x00).
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public byte[] enablePrivacy() throws IOException, SmartCardException;

	/**
	 * API to read EPC code of SLIS tag
	 * @param flags flag byte. See constants such as NFCV_FLAG_NB_SLOTS
	 * @return byte array containing EPC Code
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public byte[] readEPC(byte flags) throws IOException, SmartCardException;
}

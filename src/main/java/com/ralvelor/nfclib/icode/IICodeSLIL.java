package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * Interface for SLIL specific high level operations.
 */
public interface IICodeSLIL extends ICodeLBase{

	/**
	 * API to destroy SLI-L tag
	 * @return status byte. (No error if 0x00).
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public byte[] destroy() throws IOException, SmartCardException;

	/**
	 * API to enable Privacy SLI-L tag
	 * @return status byte. (No error if 0x00).
	 * @throws IOException
	 * @throws SmartCardException
	 */
	public byte[] enablePrivacy() throws IOException, SmartCardException;

}

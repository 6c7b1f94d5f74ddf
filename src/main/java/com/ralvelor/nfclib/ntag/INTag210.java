/*
 * Declares what a caller can ask of an NTAG210-class tag beyond INTag: password and PACK setup,
 * mirroring, protection, configuration bytes, the signature, fast reads and locking. Every method
 * that talks to the tag declares SmartCardException and IOException, and getCardDetails declares
 * neither.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * NTAG210 and the types built on it: password, mirroring, configuration and originality.
 */
public interface INTag210 extends INTag {
	/**
	 * Returns the nested NTag210.CardDetails type, which INTag213215216 and INTag213F216F inherit
	 * unchanged.
	 */
	NTag210.CardDetails getCardDetails();

	void programPWDPack(byte[] pwd, byte[] pack) throws SmartCardException, IOException;

	void enableMirroring(NTag210.MirrorType mirrorType, int startByte, byte posOfASCIIMirror) throws SmartCardException, IOException;

	void setMirrorPage(int mirrorPage) throws SmartCardException, IOException;

	void enablePasswordProtection(boolean enable, int value) throws SmartCardException, IOException;

	void setNegativePwdLimit(byte limit) throws SmartCardException, IOException;

	/**
	 * This is the only method here that can also throw NoSuchAlgorithmException, so callers must
	 * catch or declare it as well as the tag exceptions.
	 */
	boolean doOriginalityCheck() throws NoSuchAlgorithmException, SmartCardException, IOException;

	void authenticatePwd(byte[] pwd, byte[] ack) throws SmartCardException, IOException;

	byte[] getVersion() throws SmartCardException, IOException;

	void enableConfigPwdProtection(boolean enable) throws SmartCardException, IOException;

	byte[] readSignature() throws SmartCardException, IOException;

	byte[] fastRead(int startPage, int endPage) throws SmartCardException, IOException;

	byte[] getConfigBytes() throws SmartCardException, IOException;

	void writeConfigBytes(byte[] configBytes) throws SmartCardException, IOException;

	void makeCardReadOnly() throws SmartCardException, IOException;

	void disableLockingAndConfiguration() throws SmartCardException, IOException;

	void lockTheConfiguration() throws SmartCardException, IOException;
}

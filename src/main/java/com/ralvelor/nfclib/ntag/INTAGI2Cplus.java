/*
 * Declares the NTAG I2C plus operations on top of INTagI2C: setting the password and its
 * acknowledge, choosing what password protection covers, an originality check built on the tag's
 * signature, fast writes, and reading the configuration and protection bytes back.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * NTAG I2C plus: password protection, fast write and originality on top of {@link INTagI2C}.
 */
public interface INTAGI2Cplus extends INTagI2C {
	void programPWDPack(byte[] pwd, byte[] pack) throws SmartCardException, IOException;

	void enablePasswordProtection(boolean bWriteProtected, int AuthLimit) throws SmartCardException, IOException;

	/**
	 * Returns a yes-or-no verdict; the NoSuchAlgorithmException means a cryptographic algorithm is
	 * looked up at run time for the check.
	 */
	boolean doOriginalityCheck() throws NoSuchAlgorithmException, SmartCardException, IOException;

	byte[] readSignature() throws SmartCardException, IOException;

	/**
	 * expAuthAck is the acknowledge the caller expects from the tag.
	 */
	void authenticatePwd(byte[] pwd, byte[] expAuthAck) throws SmartCardException, IOException;

	void enableConfigPwdProtection(boolean bWriteProtection) throws SmartCardException, IOException;

	void fastWrite(byte[] data) throws SmartCardException, IOException;

	void setNegativePwdLimit(byte negativeLimit) throws SmartCardException, IOException;

	/**
	 * This and the next three each take an enum declared in NTAGI2Cplus, so only that enum's
	 * values can be passed.
	 */
	void enablePwdProtection2k(NTAGI2Cplus.PasswordProtectionBit bitValue) throws SmartCardException, IOException;

	void enablePwdSRAMProtection(NTAGI2Cplus.PassThroughModePWDProtection bitValue) throws SmartCardException, IOException;

	void enableNfcDisSector1(NTAGI2Cplus.NfcDisSec1 bitValue) throws SmartCardException, IOException;

	void enablePwdI2CProtection(NTAGI2Cplus.ProtectionI2C bitValue) throws SmartCardException, IOException;

	byte[] getConfiguration() throws SmartCardException, IOException;

	byte[] getProtectionBits() throws SmartCardException, IOException;
}

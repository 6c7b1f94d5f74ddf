package com.ralvelor.nfclib.keystore.hardware;

import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Operations on a SAM AV2 module for host/PICC authentication, MIFARE Plus sessions, MAC and
 * cipher operations, and key-entry management.
 */
public interface ISamAV2 {
	/**
	 * set param for SAM param
	 */

	/**
	 * This AllowDumpSessionKey flag will allow to export the sessionkeys from
	 * SAM after mutual authentication using
	 * {@link #dumpSessionKey(byte keyno)}.
	 * <p/>
	 * NOTE:This flag will have an impacton the performance because every
	 * sessionkey derivation will instruct SAM to internally copy the generated
	 * sessionkeys into cache, so that they can be exported through a seperate
	 * command.
	 */
	byte SAM_SET_PARAM_ALLOW_DUMP_SESSION_KEY = 0x01;
	/**
	 * If AES is used and this flag is activated the initialization vector of
	 * the previous AES operation is reused and no new initialization vector for
	 * the next AES operation is generated internally.
	 */
	byte SAM_SET_PARAM_KEEP_INIT_VECTOR = 0x04;

	/**
	 * Selects the Type and Length used for an AES session.
	 */
	byte SAM_SET_PARAM_TYPE_AES128_STANDARD = 0x20;

	/**
	 * get extset param for SAM param
	 */

	/**
	 * This parameter sets the required comm mode between SAM and PICC.
	 */

	byte SAM_EXTSET_PARAM_PICC_CLASS = 0x01;

	/**
	 * This parameter defines if the SAM should encipher or decipher.
	 *
	 */

	byte SAM_EXTSET_PARAM_OFFLINE_CRYPTO_CLASS = 0x04;

	/**
	 * Piccauthmode Flag Definition
	 */

	/** authentication and key derivation is conducted in classic PICC mode */
	byte SAM_AV1_AUTH_PARAM_NO_DIVERSIFY = 0x00;
	/**
	 * Diversification of Session Keys for PICC
	 */
	byte SAM_AV1_AUTH_PARAM_DIVERSIFY = 0x01;

	/**
	 * Bit flag; it combines with the other authentication mode bits through getPiccAuthModeFlag.
	 */
	byte SAM_AV1_AUTH_PARAM_DIVERSIFY_USING_ONE_ENCRYPTION_ROUND = 0X08;

	/**
	 * MIFARE Plus authentication option bits; they can be combined.
	 */
	byte SAM_AV2_AUTHENTICATE_MFP_AUTH_FIRST = 0x01;
	byte SAM_AV2_AUTHENTICATE_MFP_SL3_KDF = 0x08;

	/**
	 * MFP Read command
	 */
	byte SAM_AV2_COMBINED_READ_MFP_COMMAND = 0x00;

	/**
	 * MFP Read response
	 */
	byte SAM_AV2_COMBINED_READ_MFP_RESPONSE = 0x04;

	/**
	 * MFP Read command response
	 */
	byte SAM_AV2_COMBINED_READ_MFP_COMMAND_RESPONSE = 0x08;

	/**
	 * MFP Write command
	 */

	byte SAM_AV2_COMBINED_WRITE_MFP_COMMAND = 0x00;

	/**
	 * MFP Write response
	 */

	byte SAM_AV2_COMBINED_WRITE_MFP_RESPONSE = 0x04;

	/**
	 * PiccKeyCompMethod Key is involve
	 * 
	 * @see #changeKeyPICC(int, int, int, int, int, int, byte[])
	 */
	byte SAM_PICC_KEY_COMP_METHOD_KEY_IS_INVOLVE = 0x01;

	/**
	 * PiccKeyCompMethod New KeyVersion Diversify
	 * 
	 * @see #changeKeyPICC(int, int, int, int, int, int, byte[])
	 */

	byte SAM_PICC_KEY_COMP_NEW_KEY_DIVERSIFY = 0x02;

	/**
	 * PiccKeyCompMethod Current Key Version Diversify
	 * 
	 * @see #changeKeyPICC(int, int, int, int, int, int, byte[])
	 */

	byte SAM_PICC_KEY_COMP_CURRENT_KEY_DIVERSIFY = 0X04;

	/**
	 * PiccKeyCompMethod New KeyVersion Diversify Using One encryption round
	 * 
	 * @see #changeKeyPICC(int, int, int, int, int, int, byte[])
	 */

	byte SAM_PICC_KEY_COMP_NEW_KEY_ONE_ENCRYPTION_ROUND = 0X08;

	/**
	 * PiccKeyCompMethod Current KeyVersion Diversify Using One encryption round
	 * 
	 * @see #changeKeyPICC(int, int, int, int, int, int, byte[])
	 */

	byte SAM_PICC_KEY_COMP_CURRENT_KEY_ONE_ENCRYPTION_ROUND = 0X10;

	/**
	 * PiccKeyCompMethod Diversify using AV2 mode Key diversification method
	 * 
	 * @see #changeKeyPICC(int, int, int, int, int, int, byte[])
	 */

	byte SAM_PICC_KEY_COMP_DIVERSIFY_USING_AV2_MODE_KEY_DIV_METHOD = 0x20;

	/**
	 * Begin authentication with a PICC. The function must be called first
	 * before the {@link #authenticatePICCPart2(byte[])} call
	 *
	 * @param keyNr
	 *            Key number in the SAM
	 * @param keyVersion
	 *            Key version
	 * @param div_uidLength
	 *            The total length in bytes of the diversification data
	 * @param div_uid
	 *            8 Bytes UID
	 * @param diversification
	 *            8 bytes of optional diversification data
	 * @throws SAMException
	 */
	byte[] authenticatePICCPart1(byte keyNr, int keyVersion, int div_uidLength, byte[] div_uid, byte[] diversification)
			throws SAMException;

	/**
	 * Submit the response of the PICC
	 *
	 * @param picc_response
	 *            The response received from PICC
	 * @throws SAMException
	 */
	void authenticatePICCPart2(byte[] picc_response) throws SAMException;

	/**
	 * Begin authentication with an ISO PICC. The function must be called first
	 * before the {@link #isoAuthenticatePICCPart2(byte[])} call
	 *
	 * @param keyNr
	 *            Key number in the SAM
	 * @param keyVersion
	 *            Key version
	 * @param div_uidLength
	 *            The total length in bytes of the diversification data
	 * @param div_uid
	 *            UID used for diversification
	 * @param diversification
	 *            8 bytes of optional diversification data
	 * @throws SAMException
	 */
	byte[] isoAuthenticatePICCPart1(int keyNr, int keyVersion, int div_uidLength, byte[] div_uid, byte[] diversification)
			throws SAMException;

	/**
	 * Submit the response of the ISO PICC
	 *
	 * @param picc_response
	 *            The response received from ISO PICC
	 * @throws SAMException
	 */
	void isoAuthenticatePICCPart2(byte[] picc_response) throws SAMException;

	/**
	 * Starts MIFARE Plus authentication and returns data for the PICC. authenticateMfPlusPart2
	 * must follow with the PICC's response.
	 */
	byte[] authenticateMfPlusPart1(byte keyNr, int keyVersion, int div_uidLength, byte[] div_uid, byte[] ks1ks2Use)
			throws SAMException, IOException;

	/**
	 * Completes the exchange begun by authenticateMfPlusPart1.
	 */
	void authenticateMfPlusPart2(byte[] picc_response) throws SAMException;

	/**
	 * Starts a MIFARE Plus key change and returns the data to send. changeKeyMfPlusPart2 must
	 * follow with the PICC's response.
	 */
	byte[] changeKeyMfPlusPart1(byte keyNr, int keyVersion, int newKeyVersion, int div_uidLength, byte[] div_uid)
			throws SAMException;

	void changeKeyMfPlusPart2(byte[] picc_response) throws SAMException;

	/**
	 * The options take one of the SAM_AV2_COMBINED_READ_MFP_* values.
	 */
	byte[] combinedReadMfPlus(byte combinedReadOpts, byte[] readdata) throws SAMException;

	/**
	 * The options take one of the SAM_AV2_COMBINED_WRITE_MFP_* values.
	 */
	byte[] combinedWriteMfPlus(byte combinedWriteOpts, byte[] WriteData) throws SAMException;

	/**
	 * Kill Authentication with SAM. If this function is called with
	 * KILL_AUTH_TYPE_PICC only a previous PICC authentication is reset. If it
	 * is called with KILL_AUTH_TYPE_HOST a previously authenticated host is
	 * reset
	 *
	 * @param killAuthType
	 *            Host or PICC
	 * @throws SAMException
	 */
	void killAuthentication(byte killAuthType) throws SAMException;

	/**
	 * Failure to verify is reported as a SAMException.
	 */
	void verifyMac(byte macOpts, byte[] macTobeverify) throws SAMException;

	byte[] generateMac(byte plainMsgLen, byte[] plainMsg) throws SAMException;

	/**
	 * Needs SAM_SET_PARAM_ALLOW_DUMP_SESSION_KEY to have been set before the session key was
	 * derived.
	 */
	byte[] dumpSessionKey(byte keyType) throws SAMException, IOException;

	/**
	 * PiccKeyCompMthod is built from the SAM_PICC_KEY_COMP_* bits, for example through
	 * getPiccKeyCompMethod.
	 */
	byte[] changeKeyPICC(int RefkeyNr, int RefkeyVer, int keyNo, int keyVersion, int refkeyVersion,
			int PiccKeyCompMthod, byte[] uid) throws SAMException;

	/**
	 * HardwareKeyStore passes {0,1,2} as key and relies on the loaded software keystore. It also
	 * passes the same number as both the logical and the reference key number.
	 */
	void changeKeyEntry(int logicalKeyNo, int keyVersion, int refLogicalKeyNo, byte targetConfig, byte[] protectionConf,
			byte accessConditionForWriting, byte accessConditionForReading, byte accessConditionForChanging,
			byte accessContionRefKeyno, byte[] setFlagByte, byte[] key, byte class_Nr)
					throws GeneralSecurityException, SmartCardException;

	/**
	 * Combines the given codes into the set-flag bytes for changeKeyEntry, for example a key type
	 * code plus 4.
	 */
	byte[] getSetFlag(short... flags);

	byte[] encipherData(byte plaindatalength, byte[] plainData) throws SAMException;

	byte[] decipherData(byte[] encrypteddata, int padLength) throws SAMException;

	/**
	 * Builds the extended set-flag byte; HardwareKeyStore passes 0 for entry 0 and 1 for all other
	 * entries.
	 */
	byte getExtSetFlag(byte... options);

	byte getPiccAuthModeFlag(byte... flags);

	byte getPiccKeyConfig(byte keyCompMethod, boolean ignoreCase);

	byte getPiccKeyCompMethod(byte... isInvolve);
}

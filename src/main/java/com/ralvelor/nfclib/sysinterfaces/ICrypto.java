package com.ralvelor.nfclib.sysinterfaces;

import java.security.NoSuchAlgorithmException;

/**
 * Using this interface you can get the crypto engine and related
 * helper functions such as random generation and CRC computation.
 */
public interface ICrypto {
	/**
	 * Block cipher modes the crypto getters accept.
	 */
	public enum CryptAlgoMode {
		ECB, CBC
	}

	/**
	 * Padding choices; ZERO_PADDING fills the last block with zero bytes.
	 */
	public enum CryptPaddingPreference {
		NO_PADDING, ZERO_PADDING;
	}

    /** Number of bytes of a CRC16 checksum. */
	public static final int CRC16BYTECOUNT = 2;
	/** Number of bytes of a CRC32 checksum. */
	public static final int CRC32BYTECOUNT = 4;

	/**
	 * Returns an AES crypto object for the given mode.
	 */
	public abstract ICryptoGram getAESCrypto(
			CryptAlgoMode cryptAlgoMode);

	/**
	 * Returns a 3DES crypto object for the given mode.
	 */
	public abstract ICryptoGram getTrippleDESCrypto(
			CryptAlgoMode cryptAlgoMode);
	
	/**
	 * Returns a 2 key 3DES crypto object for the given mode.
	 */
	public abstract ICryptoGram getTwoKeyTrippleDESCrypto(
			CryptAlgoMode cryptAlgoMode);

	
	/**
	 * Returns a 3 key 3DES crypto object for the given mode.
	 */

	public abstract ICryptoGram getThreeKeyTrippleDESCrypto(
			CryptAlgoMode cryptAlgoMode);

	/**
	 * Generates random bytes of the given size.
	 */
	public abstract byte[] generateRandom(int nsize);

	/**
	 * Checks an EC signature over the given UID data using the named curve.
	 */
	public abstract boolean checkEcdaSignature(String strECDACurveName,
			byte[] rawUIDData, byte[] encodedECSignature)
			throws NoSuchAlgorithmException;

	/**
	 * The CRC methods here mirror the ones on IUtility, and their widths match CRC16BYTECOUNT and
	 * CRC32BYTECOUNT.
	 */
	public abstract int crc16(byte[] buffer);
	
	/**
	 * True when the buffer passes the CRC16 check.
	 */
	public abstract boolean checkCRC16(byte[] buffer);

	/**
	 * The 32-bit result is held in an int, so it can be negative when the top bit is set.
	 */
	public abstract int crc32(byte[] buffer);
	
	/**
	 * True when the buffer passes the CRC32 check.
	 */
	public abstract boolean checkCRC32(byte[] buffer);
}

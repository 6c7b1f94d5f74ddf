/*
 * Shared constants for the keystore code: sentinel and default key ids, diversification option
 * bytes, version limits, key lengths in bytes per algorithm, and the KeyType enum that lists the
 * supported key algorithms.
 */
package com.ralvelor.nfclib.keystore.common;

/**
 * Interface to keep the Keystore Mechanism related Constants
 * 
 */
public interface IKeyConstants {
	public static final int KEYSTORE_INVALID_ID = 0xFFFF;
	public static final int KEYSTORE_DEFAULT_ID = 0x0;
	public static final int KEYSTORE_CONFIG_SET_DEFAULT = 0xFFFF;

	public static final byte DIV_OPTION_NODIVERSIFICATION = 0x00;
	public static final byte DIV_OPTION_DESFIRE = 0x01;
	public static final byte DIV_OPTION_MIFARE_PLUS = 0x02;
	/**
	 * Unlike the other options, 0x80 exceeds Byte.MAX_VALUE, so it needs the byte cast and ends up
	 * stored as -128.
	 */
	public static final byte DIV_OPTION_HALF_KEY_DIVERSIFICATION = (byte) 0x80;

	public static final int KEYSTORE_MAX_ALL_KEY_VERSIONS = 3;
	public static final int KEYSTORE_MAX_AES198_KEY_VERSIONS = 2;

	public static final int KEYSTORE_CRYPTOSYM_AES_BLOCK_SIZE = 16;

	public static final int KEYSTORE_DES_KEY_SIZE = 8;
	public static final int KEYSTORE_2K3DES_KEY_SIZE = 16;
	public static final int KEYSTORE_3K3DES_KEY_SIZE = 24;
	public static final int KEYSTORE_AES128_KEY_SIZE = 16;
	public static final int KEYSTORE_AES192_KEY_SIZE = 24;
	public static final int KEYSTORE_MIFARE_KEY_SIZE = 12;
	public static final int KEYSTORE_MAX_KEY_SIZE = 32;

	public enum KeyType {
		KEYSTORE_KEY_TYPE_INVALID(-1), KEYSTORE_KEY_TYPE_AES128(0), KEYSTORE_KEY_TYPE_AES192(
				1), KEYSTORE_KEY_TYPE_AES256(
						2), KEYSTORE_KEY_TYPE_DES(3), KEYSTORE_KEY_TYPE_2K3DES(
								4), KEYSTORE_KEY_TYPE_3K3DES(
										5), KEYSTORE_KEY_TYPE_MIFARE(6);
		/**
		 * The -1 default is always overwritten, since each constant passes its own code to the
		 * constructor.
		 */
		private int code = -1;

		private KeyType(int c) {
			code = c;
		}

	}

};

package com.ralvelor.nfclib.sysinterfaces;

/**
 * A block cipher with its padding and CMAC helpers, as handed out by {@link ICrypto}.
 */
public interface ICryptoGram {

	/**
	 * METHOD1 pads with zero bytes; METHOD2 puts 0x80 after the data and then zero bytes.
	 */
	public enum PaddingMethod {
		/**
		 * METHOD1 cannot be undone when the data itself ends in zero bytes, since the padding
		 * looks the same. The 0x80 of METHOD2 marks where the data ends.
		 */
		METHOD1, METHOD2
	}

	/**
	 * Encrypts the data, whose length must be a multiple of the block size.
	 */
	public abstract byte[] encrypt(byte[] key, byte[] iv, byte[] data);

	/**
	 * Decrypts the data, whose length must be a multiple of the block size.
	 */
	public abstract byte[] decrypt(byte[] key, byte[] iv, byte[] data);

	/**
	 * Pads the data up to the block size; offset counts extra bytes toward the alignment.
	 */
	public abstract byte[] addPadding(byte[] data, PaddingMethod method, int offset);

	/**
	 * CMAC of the data with an all-zero IV.
	 */
	public abstract byte[] getCMAC(byte[] key, byte[] data);

	/**
	 * CMAC of the data starting from the given IV.
	 */
	public abstract byte[] getCMAC(byte[] key, byte[] data, byte[] iv);

	/**
	 * NIST CMAC of the data with an all-zero IV.
	 */
	public abstract byte[] getNISTCMAC(byte[] key, byte[] data);

	/**
	 * NIST CMAC of the data starting from the given IV.
	 */
	public abstract byte[] getNISTCMAC(byte[] key, byte[] data, byte[] iv);

	/**
	 * The cipher's block size in bytes.
	 */
	public abstract int getBlockSize();
}

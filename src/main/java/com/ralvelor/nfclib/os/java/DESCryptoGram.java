/*
 * Performs triple-DES ("DESede", no padding) operations in CBC or ECB mode, which is chosen once
 * at construction. Every method works through one shared JCE Cipher and re-initialises it with the
 * key it is given. encrypt and decrypt return the raw cipher output. getCMAC chains blocks into an
 * 8-byte MAC through explicit XOR, and getNISTCMAC builds a CMAC with two derived subkeys; both
 * first zero-extend the input with addPadding. Because the cipher is shared and re-initialised on
 * each call, calls on one instance must not overlap.
 */
package com.ralvelor.nfclib.os.java;

import com.ralvelor.nfclib.exceptions.SmartCardRunTimeException;
import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ICryptoGram;
import com.ralvelor.nfclib.sysinterfaces.IUtility;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DESCryptoGram implements ICryptoGram{

	/**
	 * Shared by all methods; each call re-initialises it, so its key and IV are always those of
	 * the latest call.
	 */
	private Cipher cipher = null;
	private IUtility utility = null;
	/**
	 * Decides whether init receives an IV: CBC does, and ECB is initialised with the key alone.
	 */
	private ICrypto.CryptAlgoMode mode = null;

	/**
	 * With NoPadding, every input to doFinal must be a whole number of 8-byte DESede blocks.
	 */
	public DESCryptoGram(ICrypto.CryptAlgoMode mode, IUtility utility) {
		this.utility = utility;
		this.mode = mode;//NOPMD
		switch (mode) {
		case CBC:
			try {
				cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			} catch (NoSuchAlgorithmException exception) {
			} catch (NoSuchPaddingException exception) {
			}
			break;
		case ECB:
			try {
				cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			} catch (NoSuchAlgorithmException exception) {
			} catch (NoSuchPaddingException exception) {
			}
			break;
		}
	}

	@Override
	public byte[] encrypt(byte[] key, byte[] iv, byte[] data) {
		byte[] result;
		if (iv == null) {
			// A null IV becomes a zero block of the cipher's block size, which is 8 bytes for
			// DESede.
			iv = new byte[cipher.getBlockSize()];
		}
		IvParameterSpec ivspec = new IvParameterSpec(iv);
		try {
			if (mode == ICrypto.CryptAlgoMode.CBC) {
				cipher.init(Cipher.ENCRYPT_MODE,
						new SecretKeySpec(key, "DESede"), ivspec);
			} else {
				cipher.init(Cipher.ENCRYPT_MODE,
						new SecretKeySpec(key, "DESede"));
			}
		} catch (InvalidKeyException exception) {
			// If the provider rejects the key, the call ends with null before any data is
			// processed.
			return null;
		} catch (InvalidAlgorithmParameterException exception) {
		}
		try {
			// If the input is not a multiple of 8 bytes, doFinal raises IllegalBlockSizeException
			// and the method returns null; 12 bytes of data return null, while 16 bytes return 16
			// bytes of ciphertext.
			result = cipher.doFinal(data);
		} catch (IllegalBlockSizeException exception) {
			result = null;
		} catch (BadPaddingException exception) {
			result = null;
		}
		return result;
	}

	@Override
	public byte[] decrypt(byte[] key, byte[] iv, byte[] data) {
		byte[] result;
		if (iv == null) {
			// This uses the same zero-IV default as encrypt, so decrypting with a null IV matches
			// an encryption done with a null IV.
			iv = new byte[cipher.getBlockSize()];
		}
		IvParameterSpec ivspec = new IvParameterSpec(iv);
		try {
			if (mode == ICrypto.CryptAlgoMode.CBC) {
				cipher.init(Cipher.DECRYPT_MODE,
						new SecretKeySpec(key, "DESede"), ivspec);
			} else {
				cipher.init(Cipher.DECRYPT_MODE,
						new SecretKeySpec(key, "DESede"));
			}
		} catch (InvalidKeyException exception) {
			return null;
		} catch (InvalidAlgorithmParameterException exception) {
		}

		try {
			// The output has the same length as data; a length that is not a multiple of 8 yields
			// null.
			result = cipher.doFinal(data);
		} catch (IllegalBlockSizeException exception) {
			result = null;
		} catch (BadPaddingException exception) {
			result = null;
		}
		return result;
	}

	@Override
	public byte[] getCMAC(byte[] key, byte[] data) {
		// In CBC mode the IV is zero, and doFinal returns the cipher to its initialised state.
		// Each single-block doFinal below is therefore a plain block encryption, and the chaining
		// comes from the explicit XOR with mac.
		byte[] iv = new byte[this.cipher.getBlockSize()];
		IvParameterSpec ivspec = new IvParameterSpec(iv);
		try {
			if (mode == ICrypto.CryptAlgoMode.CBC) {
				cipher.init(Cipher.ENCRYPT_MODE,
						new SecretKeySpec(key, "DESede"), ivspec);
			} else {
				cipher.init(Cipher.ENCRYPT_MODE,
						new SecretKeySpec(key, "DESede"));
			}
		} catch (InvalidKeyException exception) {
			// A rejected key gives null, as in encrypt and decrypt.
			return null;
		} catch (InvalidAlgorithmParameterException exception) {
		}
		int bloksize = cipher.getBlockSize();
		byte[] mac = new byte[bloksize];
		// addPadding zero-pads to a multiple of 8 and does not read the method argument. Empty
		// data stays empty, so the loop never runs and the initial zero block is returned.
		data = this.addPadding(data, PaddingMethod.METHOD2, 0);
		// Example: 10 bytes pad to 16, giving two rounds: mac = E(0 XOR block0), then mac = E(mac
		// XOR block1).
		for (int index = 0; index < data.length; index += bloksize) {
			try {
				mac = cipher.doFinal(this.utility.xor(mac, Arrays
						.copyOfRange(data, index, index + bloksize)));
			} catch (IllegalBlockSizeException exception) {
			} catch (BadPaddingException exception) {
			}
		}
		// The whole 8-byte last block is returned, without truncation.
		return mac;
	}

	@Override
	public byte[] getCMAC(final byte[] key, final byte[] data, final byte[] IV) {
		return null;
	}

	/**
	 * Zero-pads so that data.length + extraDataLen becomes a multiple of 8, copying only data; the
	 * extraDataLen positions and the padding stay zero. Example: 5 data bytes with extraDataLen 2
	 * give mod 7 and padding 1, producing an 8-byte array of the 5 bytes followed by 3 zeros. When
	 * the sum is already a multiple of 8, the input array itself is returned even if extraDataLen
	 * is nonzero, so 6 bytes plus 2 return the 6-byte array. Null and empty input are returned as
	 * they are.
	 */
	@Override
	public byte[] addPadding(byte[] data, PaddingMethod method,
			int extraDataLen) {
		if (data != null && data.length != 0) {
			int mod = (data.length + extraDataLen) % 8;
			// The outer % 8 turns mod 0 into padding 0 instead of a full extra block.
			int paddinglength = (8 - mod) % 8;
			if (paddinglength > 0) {
				byte[] paddeddata = new byte[paddinglength
						+ (data.length + extraDataLen)];
				System.arraycopy(data, 0, paddeddata, 0, data.length);
				data = paddeddata;
			}
		}
		return data;
	}

	@Override
	public int getBlockSize() {
		// The value comes from the cipher, which is 8 for DESede.
		return this.cipher.getBlockSize();
	}

	/**
	 * Delegates with an IV of one zero block.
	 */
	@Override
	public byte[] getNISTCMAC(byte[] key, byte[] data) {
		byte[] iv = new byte[this.cipher.getBlockSize()];
		Arrays.fill(iv, (byte) 0);
		// IV is all Zeroes
		return getNISTCMAC(key, data, iv);
	}

	/**
	 * Computes a CMAC. L is E(zero block); subkey1 is L shifted left one bit with a conditional
	 * constant XOR, and subkey2 is derived from subkey1 the same way. The last block is XORed with
	 * subkey1 if it was complete, or marked with 0x80 and XORed with subkey2 if not. A CBC chain
	 * starting from IV then runs over all blocks, and its full last block is returned.
	 */
	@Override
	public byte[] getNISTCMAC(final byte[] key, byte[] data, byte[] IV) {
		byte[] output = IV;
		int blockSize = cipher.getBlockSize();
		// length checks below use the unpadded input
		byte[] originalData = data;
		// Zero-pads to a multiple of 8; for example, 5 bytes become 8 and 16 bytes stay 16.
		data = addPadding(data, PaddingMethod.METHOD1, 0);
		// addPadding leaves empty input empty, so one zero block is supplied here to hold the 0x80
		// marker.
		if (data.length == 0) {
			data = new byte[blockSize];
		}
		byte[] subKey1 = new byte[blockSize];
		byte[] subKey2 = new byte[blockSize];
		try {
			if (mode == ICrypto.CryptAlgoMode.CBC) {
				// CBC gets a zero IV and ECB none, because subkey derivation and the chain below
				// need raw single-block encryption.
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[blockSize]));
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
			}
		} catch (InvalidKeyException exception) {
			// Unlike encrypt and decrypt, this method reports failures as
			// SmartCardRunTimeException with code 1.
			throw new SmartCardRunTimeException(exception.getMessage(), 1);
		} catch (InvalidAlgorithmParameterException exception) {
			throw new SmartCardRunTimeException(exception.getMessage(), 1);
		} 
		
		try {
			// Generating Sub KEY's :
			output = cipher.doFinal(new byte[blockSize]);//NOPMD
			// subkey1 is L shifted left one bit. If L's top bit was set, its last byte is XORed
			// with the reduction constant: 0x1b for the 8-byte DESede block, with 0x87 applying
			// only to 16-byte blocks.
			System.arraycopy(this.utility.shiftOneBitLeft(output), 0, subKey1, 0, blockSize);
			if ((output[0] & 0x80) != 0) {
				subKey1[blockSize - 1] ^= ((blockSize == 16) ? 0x87 : 0x1b);
			}
			// Complete final block: xor the last block with subkey 1.
			if (originalData.length != 0 && (originalData.length % blockSize) == 0) {
				// Example: 16 input bytes need no padding, so bytes 8 to 15 are replaced by
				// themselves XOR subkey1.
				System.arraycopy(utility.xor(Arrays.copyOfRange(data, data.length - blockSize, data.length),subKey1),
						0, data, data.length - blockSize, blockSize);
			} else {
				// Partial or empty final block: the byte right after the data becomes the 0x80 marker over
				// the zero padding, and the block is xored with subkey 2.
				data[originalData.length] = (byte) 0x80;
				// Example: 5 input bytes are padded to 8 and byte 5 becomes 0x80; for empty input,
				// byte 0 of the supplied block becomes 0x80. subkey2 is subkey1 shifted left with
				// the same conditional XOR, based on subkey1's top bit.
				System.arraycopy(this.utility.shiftOneBitLeft(subKey1), 0,subKey2, 0, blockSize);
				if ((subKey1[0] & 0x80) != 0) {
					subKey2[blockSize - 1] ^= ((blockSize == 16) ? 0x87: 0x1b);
				}
				System.arraycopy(
						this.utility.xor(Arrays.copyOfRange(data,data.length - blockSize, data.length), subKey2),
							0, data, data.length - blockSize, blockSize);
			}

			// CMAC Calculation
			for (int index = 0; index < data.length; index += blockSize) {
				// Each step encrypts the running value XOR the next block, and IV is reassigned to
				// the output, so after the last block it holds the MAC.
				output = cipher.doFinal(this.utility.xor(IV, Arrays.copyOfRange(data, index, index + blockSize)));//NOPMD
				IV = output;
			}
		} catch (IllegalBlockSizeException exception) {
			throw new SmartCardRunTimeException(exception.getMessage(), 1);
		} catch (BadPaddingException exception) {
			throw new SmartCardRunTimeException(exception.getMessage(), 1);
		}
		return IV;
	}
}

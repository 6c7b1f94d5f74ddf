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

public class AESCryptoGram implements ICryptoGram {

	/**
	 * One Cipher is shared by all calls and re-initialised on each one, so an instance must not be
	 * used from two threads at once.
	 */
	private Cipher cipher = null;
	private IUtility utility = null;
	private ICrypto.CryptAlgoMode mode = null;

	AESCryptoGram(ICrypto.CryptAlgoMode mode, IUtility utility) {
		super();
		this.utility = utility;
		this.mode = mode;
		try {
			// NoPadding means every input to encrypt and decrypt must already be a multiple of 16
			// bytes; addPadding is used for that.
			cipher = Cipher.getInstance("AES/" + mode.toString() + "/NoPadding");
		} catch (NoSuchAlgorithmException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (NoSuchPaddingException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		}
	}

	@Override
	public byte[] encrypt(byte[] key, byte[] iv, byte[] data) {
		byte[] result = null;

		try {
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
			result = cipher.doFinal(data);
		} catch (InvalidKeyException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (InvalidAlgorithmParameterException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (IllegalBlockSizeException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (BadPaddingException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		}
		return result;
	}

	@Override
	public byte[] decrypt(byte[] key, byte[] iv, byte[] data) {

		byte[] result = null;

		try {
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
			result = cipher.doFinal(data);
		} catch (InvalidKeyException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (InvalidAlgorithmParameterException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (IllegalBlockSizeException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (BadPaddingException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		}

		return result;
	}

	@Override
	public byte[] addPadding(byte[] data, PaddingMethod method, int offset) {

		if (data != null) {
			if (data.length != 0) {
				// Example: 20 bytes with offset 0 give (16 - 4) % 16 = 12, so the result is 32
				// bytes. A length that is already a multiple of 16 gives 0.
				int paddingLen = (16 - (data.length + offset) % 16) % 16;

				switch (method) {
				case METHOD1: // Zero Padding
					// The offset adds further zero bytes on top of the block padding.
					byte[] newData = new byte[data.length + paddingLen + offset];
					System.arraycopy(data, 0, newData, 0, data.length);
					data = newData;
					break;
				case METHOD2: // CMAC Padding
					// CMAC-style padding puts 0x80 after the data and fills the rest with zeros,
					// and only when padding is needed.
					if (paddingLen > 0) {
						newData = new byte[data.length + paddingLen + offset];
						System.arraycopy(data, 0, newData, 0, data.length);
						newData[data.length] = (byte) 0x80;
						data = newData;
					}
					break;
				}
			}
		}
		// Null or empty input is returned unchanged.
		return data;
	}

	@Override
	public byte[] getNISTCMAC(byte[] key, byte[] data, byte[] iv) {
		return null;
	}

	@Override
	public byte[] getCMAC(byte[] key, byte[] data, byte[] iv) {

		// Zero padding makes room for the last block. The 0x80 marker is written later, only for
		// empty data or data of partial length.
		byte[] input = addPadding(data, PaddingMethod.METHOD1, 0);
		if (input.length == 0) {
			input = new byte[16];
		}

		byte[] k1 = new byte[16];
		byte[] k2 = new byte[16];

		byte[] mn = null;
		try {
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
			// A chained mode restarts from a zero IV on every doFinal, so each call is a single block
			// encryption.
			if (mode == ICrypto.CryptAlgoMode.CBC) {
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(new byte[16]));
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
			}
			int blockSize = cipher.getBlockSize();
			// Encrypting an all-zero block gives L, from which both subkeys are derived.
			byte[] n = cipher.doFinal(new byte[blockSize]);

			System.arraycopy(utility.shiftOneBitLeft(n), 0, k1, 0, 16);

			// if MSB1 (Kn) is 1
			if ((n[0] & 0x80) != 0) {
				// take the rb constant as per the length of block
				byte rb = (byte) ((blockSize == 16) ? 0x87 : 0x1B);

				// do xor with k1
				k1[15] = (byte) (k1[15] ^ rb);
			}

			// if message/data is multiple of block size
			// then Cn = Mn xor k1
			if (data.length != 0 && (data.length % blockSize) == 0) {
				// take the last block of the message/data
				// xor it with k1
				byte[] lastBlock = Arrays.copyOfRange(input, input.length - blockSize, input.length);
				lastBlock = utility.xor(lastBlock, k1);

				// Update the Cn to message array
				int lastBlockIndex = input.length - blockSize;
				System.arraycopy(lastBlock, 0, input, lastBlockIndex, blockSize);
			} else // if last message/last block is not multiple of block size
			{
				// Cn = Mn . padding . k2
				input[data.length] = (byte) 0x80;
				// k2 = k1 shifted left by one bit
				System.arraycopy(utility.shiftOneBitLeft(k1), 0, k2, 0, 16);

				// if MSB1 (K1) is 1
				if ((k1[0] & 0x80) != 0) {

					// take the rb constant as per the length of block
					byte rb = (byte) ((blockSize == 16) ? 0x87 : 0x1B);

					// do xor with k2
					k2[15] = (byte) (k2[15] ^ rb);
				}

				// take the last block of the message/data
				// xor with k2
				byte[] M = Arrays.copyOfRange(input, input.length - blockSize, input.length);
				M = utility.xor(M, k2);

				// Update the Cn to message array
				int lastBlockIndex = input.length - blockSize;
				System.arraycopy(M, 0, input, lastBlockIndex, blockSize);
			}

			// This is CBC chaining done by hand: each block is XORed into the running value and
			// then encrypted, and the final value is the MAC.
			for (int i = 0; i < input.length; i += blockSize) {
				iv = utility.xor(iv, Arrays.copyOfRange(input, i, i + blockSize));
				iv = cipher.doFinal(iv);
			}
			mn = iv;
		} catch (InvalidAlgorithmParameterException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (IllegalBlockSizeException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (BadPaddingException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		} catch (InvalidKeyException e) {
			throw new SmartCardRunTimeException(e.getMessage(), 1);
		}

		return mn;
	}

	@Override
	public int getBlockSize() {
		return cipher.getBlockSize();
	}

	@Override
	public byte[] getNISTCMAC(byte[] key, byte[] _data) {
		return null;
	}

	@Override
	public byte[] getCMAC(byte[] key, byte[] _data) {
		// IV of all zero bytes
		byte[] iv = new byte[16];
		return getCMAC(key, _data, iv);
	}
}

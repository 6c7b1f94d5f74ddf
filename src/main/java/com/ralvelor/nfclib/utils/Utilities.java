package com.ralvelor.nfclib.utils;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.os.java.Crypto;
import com.ralvelor.nfclib.sysinterfaces.ICrypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static byte helpers. Multi-byte numbers are little-endian (low byte first) and CRCs are appended
 * low byte first, as the cards expect them.
 */
public final class Utilities {

	/**
	 * The CRC and random number rules live in the library's crypto object.
	 */
	private static final ICrypto crypto = new Crypto(CustomModules.getUtility());

	private Utilities() {
	}

	/**
	 * The array followed by the byte; a null array counts as empty.
	 */
	public static byte[] append(byte[] byteArray, byte byteVal) {
		return append(byteArray, new byte[] { byteVal });
	}

	/**
	 * The byte followed by the array; a null array counts as empty.
	 */
	public static byte[] append(byte byteVal, byte[] byteArray) {
		return append(new byte[] { byteVal }, byteArray);
	}

	/**
	 * The arrays joined in the order given; null arrays are skipped, so all-null gives an empty
	 * array.
	 */
	public static byte[] append(byte[]... byteArrays) {
		int length = 0;
		for (byte[] array : byteArrays) {
			// Null arrays count as length 0 in both passes, so the offsets stay aligned.
			length += (array == null) ? 0 : array.length;
		}
		byte[] result = new byte[length];
		int offset = 0;
		for (byte[] array : byteArrays) {
			if (array != null) {
				System.arraycopy(array, 0, result, offset, array.length);
				offset += array.length;
			}
		}
		return result;
	}

	/**
	 * The two buffers joined, first then second.
	 */
	public static byte[] concat(byte[] dataBuffer1, byte[] dataBuffer2) {
		return append(dataBuffer1, dataBuffer2);
	}

	/**
	 * length bytes of the data starting at offset.
	 */
	public static byte[] truncate(byte[] data, int offset, int length) {
		// If offset + length runs past the end, the result is padded with zeros. An offset past
		// the end throws.
		return Arrays.copyOfRange(data, offset, offset + length);
	}

	/**
	 * The data followed by count zero bytes.
	 */
	public static byte[] addZeroPadding(byte[] data, int count) {
		// count must not be negative, or copyOf throws NegativeArraySizeException.
		return Arrays.copyOf(data, data.length + count);
	}

	/**
	 * The bytes as upper-case hex pairs separated by spaces, e.g. "90 00"; null gives "null".
	 */
	public static String dumpBytes(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", bytes[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * The low nByteCount bytes of the value, low byte first: intToBytes(0x0102, 2) is {0x02, 0x01}.
	 */
	public static byte[] intToBytes(int nValue, int nByteCount) {
		byte[] result = new byte[nByteCount];
		for (int i = 0; i < nByteCount; i++) {
			// The long cast keeps shifts of 32 and more meaningful. An int shift uses only the low
			// 5 bits, so byte 4 would repeat byte 0. With the cast, intToBytes(1, 5) ends in a
			// zero and intToBytes(-1, 5) is five 0xFF.
			result[i] = (byte) ((long) nValue >> (8 * i));
		}
		return result;
	}

	/**
	 * The bytes read low byte first as an unsigned number: {0x02, 0x01} is 0x0102, {0xFF} is 255.
	 * Bytes past the fourth do not fit and are dropped.
	 */
	public static int bytesToInt(byte[] bytes) {
		int value = 0;
		for (int i = bytes.length - 1; i >= 0; i--) {
			// Starting from the last byte puts it highest. An empty array gives 0, and four bytes
			// ending in 0x80 give a negative int.
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}

	/**
	 * The bytes in reverse order.
	 */
	public static byte[] reverseBytes(byte[] dataBuffer) {
		byte[] result = new byte[dataBuffer.length];
		for (int i = 0; i < dataBuffer.length; i++) {
			result[i] = dataBuffer[dataBuffer.length - 1 - i];
		}
		return result;
	}

	/**
	 * The first byte moved to the end.
	 */
	public static byte[] rotateOneByteLeft(byte[] dataBuffer) {
		// At least one byte is needed; an empty buffer throws.
		return append(Arrays.copyOfRange(dataBuffer, 1, dataBuffer.length), Arrays.copyOf(dataBuffer, 1));
	}

	/**
	 * The first two bytes moved to the end.
	 */
	public static byte[] rotateTwoByteLeft(byte[] dataBuffer) {
		// At least two bytes are needed; a single byte throws.
		return append(Arrays.copyOfRange(dataBuffer, 2, dataBuffer.length), Arrays.copyOf(dataBuffer, 2));
	}

	/**
	 * The whole buffer shifted left by one bit; the top bit is dropped and a zero enters at the
	 * bottom.
	 */
	public static byte[] shiftOneBitLeft(byte[] data) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// The top bit of the next byte carries into this one, and the last byte takes a zero.
			// {0x01, 0x80} becomes {0x03, 0x00}.
			int next = (i + 1 < data.length) ? (data[i + 1] & 0xFF) >>> 7 : 0;
			result[i] = (byte) ((data[i] << 1) | next);
		}
		return result;
	}

	/**
	 * Each byte of the left operand XORed with the byte at the same index of the right one.
	 */
	public static byte[] xor(byte[] leftBytes, byte[] rightBytes) {
		byte[] result = new byte[leftBytes.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) (leftBytes[i] ^ rightBytes[i]);
		}
		return result;
	}

	/**
	 * The bytes at odd indexes (1, 3, 5, ...), as used to shorten a 16-byte CMAC to 8 bytes.
	 */
	public static byte[] getOddBytes(byte[] data) {
		// An odd length drops the last byte. 16 bytes give 8, taken from indexes 1, 3, ... up to
		// 15.
		byte[] result = new byte[data.length / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = data[2 * i + 1];
		}
		return result;
	}

	/**
	 * ISO/IEC 14443-A CRC_A (start value 0x6363, no final inversion).
	 */
	public static int crc16(byte[] data) {
		return crypto.crc16(data);
	}

	/**
	 * True when the last two bytes are the CRC_A of the bytes before them, low byte first.
	 */
	public static boolean checkCRC16(byte[] data) {
		return crypto.checkCRC16(data);
	}

	/**
	 * Reflected CRC-32 (polynomial 0xEDB88320) starting from 0xFFFFFFFF, with no final inversion.
	 */
	public static int crc32(byte[] data) {
		return crypto.crc32(data);
	}

	/**
	 * Random bytes of the given count.
	 */
	public static byte[] generateRandom(int count) {
		return crypto.generateRandom(count);
	}

	/**
	 * AES in CBC mode without padding; mode is Cipher.ENCRYPT_MODE (1) or Cipher.DECRYPT_MODE (2).
	 */
	public static byte[] aes(byte[] data, int mode, byte[] iv, byte[] key) throws GeneralSecurityException {
		// With NoPadding, the data must be a multiple of 16 bytes, the IV must be 16 bytes and the
		// key 16, 24 or 32 bytes. Otherwise a GeneralSecurityException subclass is thrown.
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}

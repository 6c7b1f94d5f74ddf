package com.ralvelor.nfclib.os.java;

import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.IUtility;
import com.ralvelor.nfclib.utils.Utilities;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The IUtility the library hands out. Operations that Utilities has are handed on to it, and the
 * CRCs to Crypto, so each rule is written once.
 */
public class Utility implements IUtility {

	/**
	 * This instance is handed to Crypto, and all four CRC methods below go through that single
	 * object.
	 */
	private final ICrypto crc = new Crypto(this);

	@Override
	public byte[] getOddByte(byte[] data) {
		return Utilities.getOddBytes(data);
	}

	/**
	 * The bytes at even indexes (0, 2, 4, ...).
	 */
	@Override
	public byte[] getEvenByte(byte[] dataBuffer) {
		// (length + 1) / 2 rounds up, so an odd length keeps its last byte: 5 bytes give indexes
		// 0, 2 and 4.
		byte[] result = new byte[(dataBuffer.length + 1) / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = dataBuffer[2 * i];
		}
		return result;
	}

	/**
	 * The bit order of the whole buffer reversed: the last bit becomes the first.
	 */
	@Override
	public byte[] reverseBits(byte[] dataBuffer) {
		// Reversing the byte order and then the bits inside each byte reverses the bits of the
		// whole buffer.
		byte[] result = Utilities.reverseBytes(dataBuffer);
		for (int i = 0; i < result.length; i++) {
			// Integer.reverse moves the byte's sign-extended bits to the top of the int, and >>>
			// 24 brings the eight that matter back down. For example, 0x01 becomes 0x80 and 0x80
			// becomes 0x01.
			result[i] = (byte) (Integer.reverse(result[i]) >>> 24);
		}
		return result;
	}

	@Override
	public byte[] reverseBytes(byte[] dataBuffer) {
		return Utilities.reverseBytes(dataBuffer);
	}

	/**
	 * The byte as two upper-case hex digits followed by the separator.
	 */
	@Override
	public String dumpHex(byte byteVal, String separator) {
		// & 0xFF hands the formatter a value from 0 to 255, so -1 prints as FF.
		return String.format("%02X", byteVal & 0xFF) + separator;
	}

	/**
	 * The prefix, then the bytes as upper-case hex pairs with the separator between them.
	 */
	@Override
	public String dumpHex(byte[] bytes, String sPrefix, String separator) {
		StringBuilder sb = new StringBuilder(sPrefix);
		for (int i = 0; i < bytes.length; i++) {
			// The separator goes only between bytes and never after the last one. An empty array
			// gives just the prefix.
			sb.append(dumpHex(bytes[i], (i + 1 < bytes.length) ? separator : ""));
		}
		return sb.toString();
	}

	@Override
	public String dumpHexAscii(byte[] bytes) {
		return dumpHexAscii(bytes, 0);
	}

	/**
	 * The bytes from nOffset on as spaced hex, two spaces, then the same bytes as ASCII.
	 */
	@Override
	public String dumpHexAscii(byte[] bytes, int nOffset) {
		// nOffset must lie in 0..length. An offset equal to the length gives empty parts, and one
		// past it makes copyOfRange throw.
		return dumpHex(Arrays.copyOfRange(bytes, nOffset, bytes.length), "", " ") + "  "
				+ dumpBytesAscii(bytes, nOffset, bytes.length - nOffset);
	}

	@Override
	public String dumpBytesAscii(byte[] bytes) {
		return dumpBytesAscii(bytes, 0, bytes.length);
	}

	/**
	 * The bytes as ASCII characters; bytes outside the printable range 0x20 to 0x7E show as '.'.
	 */
	@Override
	public String dumpBytesAscii(byte[] bytes, final int offset, final int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + length; i++) {
			// Bytes are signed, so 0x80 to 0xFF are negative, fail the lower bound and show as
			// '.'.
			sb.append((bytes[i] >= 0x20 && bytes[i] < 0x7F) ? (char) bytes[i] : '.');
		}
		return sb.toString();
	}

	@Override
	public String dumpBytes(byte[] bytes) {
		return Utilities.dumpBytes(bytes);
	}

	/**
	 * Shifts by one bit, like shiftOneBitLeft.
	 */
	@Override
	public byte[] shiftBitLeft(byte[] data) {
		return Utilities.shiftOneBitLeft(data);
	}

	@Override
	public byte[] shiftOneBitLeft(byte[] data) {
		return Utilities.shiftOneBitLeft(data);
	}

	@Override
	public byte[] rotateOneByteLeft(byte[] dataBuffer) {
		return Utilities.rotateOneByteLeft(dataBuffer);
	}

	/**
	 * The last byte moved to the front.
	 */
	@Override
	public byte[] rotateOneByteRight(byte[] dataBuffer) {
		// {1, 2, 3} becomes {3, 1, 2}. An empty buffer throws, because it has no last byte.
		return Utilities.append(dataBuffer[dataBuffer.length - 1], Arrays.copyOf(dataBuffer, dataBuffer.length - 1));
	}

	@Override
	public byte[] append(byte[] byteArray, byte byteVal) {
		return Utilities.append(byteArray, byteVal);
	}

	@Override
	public byte[] append(byte byteValue, byte[] byteArray) {
		return Utilities.append(byteValue, byteArray);
	}

	@Override
	public byte[] append(byte byteValue, byte byteValue2) {
		return new byte[] { byteValue, byteValue2 };
	}

	@Override
	public byte[] append(byte byteValue, byte[]... byteArrays) {
		// The arrays are joined first, and then the single byte is put in front.
		return Utilities.append(byteValue, Utilities.append(byteArrays));
	}

	@Override
	public byte[] append(byte[]... byteArrays) {
		return Utilities.append(byteArrays);
	}

	@Override
	public byte[] append(byte byteValue, byte byteValue2, byte[]... byteVal) {
		return Utilities.append(new byte[] { byteValue, byteValue2 }, Utilities.append(byteVal));
	}

	@Override
	public byte[] concat(byte[] dataBuffer1, byte[] dataBuffer2) {
		return Utilities.concat(dataBuffer1, dataBuffer2);
	}

	@Override
	public byte[] intToBytes(int nValue, int nByteCount) {
		return Utilities.intToBytes(nValue, nByteCount);
	}

	@Override
	public int bytesToInt(byte[] bytes) {
		return Utilities.bytesToInt(bytes);
	}

	/**
	 * The bytes as upper-case hex digits with nothing between them, e.g. "9000".
	 */
	@Override
	public String byteToHexString(byte[] byteArray) {
		return dumpHex(byteArray, "", "");
	}

	/**
	 * The inverse of byteToHexString; the string must hold an even number of hex digits.
	 */
	@Override
	public byte[] hexStringToByte(String strHexString) throws Exception {
		// An odd count would leave half a byte over. A pair that is not hex makes parseInt throw
		// NumberFormatException.
		if (strHexString.length() % 2 != 0) {
			throw new IllegalArgumentException(strHexString);
		}
		byte[] result = new byte[strHexString.length() / 2];
		for (int i = 0; i < result.length; i++) {
			// parseInt gives 0 to 255 for each pair, and the cast keeps the low eight bits, so
			// "FF" becomes -1.
			result[i] = (byte) Integer.parseInt(strHexString.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}

	@Override
	public int crc16(byte[] data) {
		return crc.crc16(data);
	}

	@Override
	public boolean checkCRC16(byte[] data) {
		return crc.checkCRC16(data);
	}

	@Override
	public int crc32(byte[] data) {
		return crc.crc32(data);
	}

	@Override
	public boolean checkCRC32(byte[] data) {
		return crc.checkCRC32(data);
	}

	/**
	 * ISO/IEC 9797-1 method 2: 0x80, then zero bytes up to the next multiple of nBoundary. The
	 * 0x80 is always added, so aligned data grows by a whole block.
	 */
	@Override
	public byte[] addPadding(byte[] data, int nBoundary) {
		// With boundary 8, 3 bytes become 3 + 0x80 + 4 zeros = 8 bytes, and 8 bytes become 16.
		return addZeroPadding(Utilities.append(data, (byte) 0x80), nBoundary);
	}

	/**
	 * Zero bytes up to the next multiple of the boundary; aligned data is returned as a copy.
	 */
	@Override
	public byte[] addZeroPadding(byte[] inputData, int boundary) {
		// The outer % boundary makes aligned data gain nothing instead of a whole block. With
		// boundary 16, length 16 gives (16 - 0) % 16 = 0 and length 5 gives 11. A boundary of zero
		// throws ArithmeticException.
		return Utilities.addZeroPadding(inputData, (boundary - inputData.length % boundary) % boundary);
	}

	@Override
	public byte[] xor(byte[] leftBytes, byte[] rightBytes) {
		// The result has the left operand's length, so the right operand must be at least that
		// long.
		return Utilities.xor(leftBytes, rightBytes);
	}

	/**
	 * One byte per character (ISO-8859-1), so the byte count equals the string length.
	 */
	@Override
	public byte[] stringToBytes(String data) {
		// Characters above U+00FF have no ISO-8859-1 byte and become '?'.
		return data.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * True when min &lt;= data &lt;= max.
	 */
	@Override
	public boolean checkRange(int min, int max, int data) {
		return data >= min && data <= max;
	}
}

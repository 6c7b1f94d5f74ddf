/*
 * Helpers for SAM command handling: one turns a command's length into an op-mode, DA flag and
 * header flag triple, one reads a first byte as unsigned, and one strips trailing padding that
 * ends in 0x80 from a block-aligned buffer. The methods share no state and can be called in any
 * order.
 */
package com.ralvelor.nfclib.keystore.hardware;

import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.util.Arrays;

final class SamUtils extends SamConstants {

	/**
	 * Returns {opMode, DArInfo, header flag}, or null when the length fits none of the forms.
	 * Lengths 4 and 5 give op mode 0. Longer commands treat cmd[4] as a count of the bytes that
	 * follow.
	 */
	static byte[] parseCommandHeader(byte[] cmd) {
		byte[] cmdElements = new byte[3];
		int cmdLength = 0;
		int DArInfo, opMode = 0, totalLength;
		boolean isLpHeader = false;
		/*
		 * Parse the command length and derive: 1. op mode 2. DA info
		 * 3. header flag
		 */
		cmdLength = cmd.length;
		if (cmdLength < 4) {// header length is 4
			NxpLogUtils.d("SamUtils", "cmdLength less than header length");
			return null;
		}
		/*
		 * extract ops mode from the byte following the 4 byte header
		 */
		if (cmdLength == 4) {
			DArInfo = 0;
			opMode = 0;
		} else if (cmdLength == 5) {
			opMode = 0;
			DArInfo = 0;
			isLpHeader = true;
		} else {
			/* For computing the next min. command length if it is valid */
			byte[] headerForCompare = new byte[1];
			// The sum wraps to 0..255. For example, cmd[4]=0x03 with an 8-byte command matches 3+5
			// and yields {3,1,0}; a 9-byte command misses here and falls to the +6 check, yielding
			// {3,1,1}.
			headerForCompare[0] = (byte) (cmd[4] + 5);
			totalLength = headerForCompare[0] & 0xFF;
			if (cmdLength == totalLength) {
				opMode = cmd[4];
				DArInfo = 1;
			} else {
				/* For computing the longer command length */
				headerForCompare[0] = (byte) (cmd[4] + 6);
				totalLength = headerForCompare[0] & 0xFF;
				if (cmdLength == totalLength) {
					opMode = cmd[4];
					DArInfo = 0x01;
					isLpHeader = true;
				} else {
					NxpLogUtils.d("SamUtils", "cmdLength not matched");
					return null;
				}
			}
		}
		cmdElements[0] = (byte) opMode;
		cmdElements[1] = (byte) DArInfo;
		cmdElements[2] = (byte) (isLpHeader ? 0x01 : 0x00);
		return cmdElements;
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException on an empty array; 0xF0 gives 240.
	 */
	static final int getUnsignedFirstByte(byte[] data) {
		return data[0] & 0xFF;
	}

	static byte[] removePadding(byte[] data) {
		byte[] byteData = null;
		int i = data.length;
		int wDataInLength = 0;
		NxpLogUtils.d("SamUtils removePadding ", "" + Utilities.dumpBytes(data));
		// Lengths not divisible by 16 are returned unchanged. Trailing 0x00 bytes are skipped from
		// the end, and the first other byte must be 0x80, otherwise data is returned as is. For
		// example, 16 bytes ending 0x80 00 00 give the first 13 bytes.
		if (data.length % 16 == 0) {// the length should be a multiple of 16
			wDataInLength = data.length;
			boolean foundPadding = false;
			while (i > 0 && !foundPadding) {
				System.out.println("wDataInLength loop " + i);
				i--;
				System.out.println("wDataInLength CRYPTOSYM_PADDING_MODE_2 ");
				if (data[i] == (byte) 0x80) {
					System.out.println("wDataInLength 80 ");
					foundPadding = true;
					break;
				} else if (data[i] != (byte) 0x00) {
					System.out.println("wDataInLength 00 ");
					return data;
				}
				System.out.println("continue processing ");
				continue;
			}

			System.out.println("Final length 0");
			if (wDataInLength < i) { // xOverFlow
				System.out.println("Overflow");
				return data;
			}
			if (!Arrays.equals(data, null)) {
				System.out.println("if condition ");
				byteData = Utilities.truncate(data, 0, i);
			}
			return byteData;
		} else {
			System.out.println("Block error");
			// block error
			return data;
		}
	}
}

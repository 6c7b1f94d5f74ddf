package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.util.Arrays;

/**
 * The F variants add sleep mode and field-detect settings on top of the NTAG213/215/216 behaviour.
 */
public class NTag213F216F extends NTag213215216 implements INTag213F216F {

	private static final byte[] lookupBytes = {125, 81, -37, 15, -14, -10, -30, -4, 50, -69, -6, -33, -21, -10, -27, 7, 7, -70,
			-21, -1, -19, -21, -33, -19, 32, -39, -29, -17, -24, -12, 52, -54, -49, -36, -5, 49, -69, -38, -15, -22, 49,
			-66, -50, -17, -32, 70, -45, -25, 0, -25, -22, -7, -27, 8, -36, -25, -17, 50, -69, -6, -33, -21, -10, -27,
			-18, -21, -1, -19, -21, -33, -19};

	/**
	 * This is separate from the base class's private page-2 cache, so overrides here read page 2
	 * again the first time.
	 */
	private byte[] page2Cache = null;

	NTag213F216F(CustomModules module, INTag.NTagType type) {
		super(module, type);
	}

	/**
	 * Enables or disables sleep mode (bit 0x08 of byte 0 of the configuration
	 * page).
	 * 
	 * @param isNeeded <code>true</code> enables SleepMode, <code>false</code>
	 *        disables it.
	 * @throws SmartCardException - Thrown if there are exceptions in protocol while sending APDU.
	 * @throws IOException - Thrown if communication to the device has failed.
	 */
	@Override
	public void enableSleepMode(boolean isNeeded) throws SmartCardException, IOException {
		// It shares the 8-byte configuration cache with the base-class setters.
		if (cachedBytes == null) {
			cachedBytes = read(configPage);
		}
		byte[] tempBuff = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
		if (isNeeded) {
			tempBuff[0] |= (byte) 0x08;
		} else {
			// Only bit 0x08 of byte 0 is cleared; the other bits are kept.
			tempBuff[0] &= (byte) 0xF7;
		}
		writePage(configPage, Arrays.copyOfRange(tempBuff, 0, 4), true);
		cachedBytes = tempBuff;
	}

	/**
	 * Enable/Disable field configuration settings. See {@link FieldDetectConfig}
	 * 
	 * @param configuration - Sets the field detection configuration as per
	 *        {@link FieldDetectConfig
	 *        FieldDetectConfig}.
	 * @throws SmartCardException - Thrown if there are exceptions in protocol while sending APDU.
	 * @throws IOException - Thrown if communication to the device has failed.
	 */
	@Override
	public void enableFieldConfiguration(FieldDetectConfig configuration) throws SmartCardException, IOException {
		if (cachedBytes == null) {
			cachedBytes = read(configPage);
		}
		byte[] tempBuff = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
		// The low two bits are cleared first, so the previous field-detect setting cannot leak
		// into the new one.
		tempBuff[0] &= (byte) 0xFC;
		tempBuff[0] |= (byte) configuration.value;
		writePage(configPage, Arrays.copyOfRange(tempBuff, 0, 4), true);
		cachedBytes = tempBuff;
	}

	/**
	 * Sets the ReadOnly mode for all pages. It performs two write operations:
	 * one sets bytes 2 & 3 of page 2 and the other sets the first two bytes
	 * of the default page with the lock byte values.
	 * @throws SmartCardException - Thrown if there are exceptions in protocol while sending APDU.
	 * @throws IOException - Thrown if communication to the device has failed.
	 */
	@Override
	public void makeCardReadOnly() throws SmartCardException, IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) 3, (byte) -NTag213F216F.lookupBytes[19], (byte) -NTag213F216F.lookupBytes[20]).intern(),
				(decodeString((byte) -NTag213F216F.lookupBytes[47], (byte) NTag213F216F.lookupBytes[48], (byte) NTag213F216F.lookupBytes[48])).intern());
		// Uses the same sequence as the base class: page 2 lock bytes first, then the default
		// page. Both steps OR bits in.
		if (page2Cache == null) {
			page2Cache = read(2);
		}
		byte[] tempBuff = Arrays.copyOfRange(page2Cache, 0, page2Cache.length);
		tempBuff[2] |= (byte) 0xF0;
		tempBuff[3] |= (byte) 0xFF;
		writePage(2, Arrays.copyOfRange(tempBuff, 0, 4), true);
		if (cachedPageData == null) {
			cachedPageData = read(defaultPage);
		}
		tempBuff = Arrays.copyOfRange(cachedPageData, 0, cachedPageData.length);
		tempBuff[0] |= lockByteZero;
		tempBuff[1] |= lockByteOne;
		writePage(defaultPage, Arrays.copyOfRange(tempBuff, 0, 4), true);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) 3, (byte) -NTag213F216F.lookupBytes[19], (byte) -NTag213F216F.lookupBytes[20]).intern(),
				(decodeString((short) 46, 42, (byte) (-NTag213F216F.lookupBytes[19]))).intern() + (true));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((short) 3, (byte) -NTag213F216F.lookupBytes[19], (byte) -NTag213F216F.lookupBytes[20]).intern(),
				(decodeString((byte) NTag213F216F.lookupBytes[48], (byte) (NTag213F216F.lookupBytes[48] | 0x1f), (byte) -NTag213F216F.lookupBytes[19])).intern());
	}

	/**
	 * Sets the lock bits in byte 2 of the default page, depending on the tag
	 * type.
	 * 
	 * @throws SmartCardException - Thrown if there are exceptions in protocol while sending APDU.
	 * @throws IOException - Thrown if communication to the device has failed.
	 */
	@Override
	public void lockTheBlockingOfAllDynamicPages() throws SmartCardException, IOException {
		byte[] tempBuff = null;
		tempBuff = read(defaultPage);
		tempBuff = Arrays.copyOfRange(tempBuff, 0, tempBuff.length);
		// Only the F types set bits here; any other type rewrites the page unchanged.
		if (type == INTag.NTagType.NTAG213F) {
			tempBuff[2] |= 0x3F;
		}else if (type == INTag.NTagType.NTAG216F) {
			tempBuff[2] |= 0x7F;
		}
		writePage(defaultPage, Arrays.copyOfRange(tempBuff, 0, 4), true);
	}

	// Decodes a string from the lookup table.
	private static String decodeString(short startKey, int seedKey, short lengthKey) {
		byte[] table = lookupBytes;
		int length = 23 - lengthKey;
		byte[] buffer = new byte[length];
		int lookupPos = 49 - startKey;
		int value = seedKey + 77;
		int bufferPos = 0;
		while (true) {
			buffer[bufferPos] = (byte) value;
			bufferPos++;
			lookupPos++;
			if (bufferPos == length) {
				return new String(buffer, 0);
			}
			value = value - table[lookupPos] - 19;
		}
	}

	/**
	 * Field detect configuration values.
	 */
	public enum FieldDetectConfig {
		NO_FIELD_DETECT((byte) 0), ENABLE_BY_FIRST_SOF((byte) 1), ENABLE_BY_TAG_SEL(
				(byte) 2), ENABLE_BY_FIELD_PRESENCE((byte) 3);
		byte value = 0;

		FieldDetectConfig(byte val) {
			value = val;
		}
	}
}

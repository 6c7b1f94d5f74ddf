/*
 * Works out which NTag variant a card is from its GetVersion response, then builds the matching
 * INTag implementation. getInstance checks LicenseManager.isLicenseValid on every call and hands
 * out one lazily created shared factory. getNTagType reads the eight-byte version through
 * NTag.getVersionInfo, logs it, and compares it against the signature arrays below. getNTAG checks
 * LicenseManager.isNtagAllowed and maps a type, such as one returned by getNTagType, to a concrete
 * class. Exception messages and log texts are built at run time by decodeString from lookupTable.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.util.Arrays;

/**
 * This factory class instantiates all NTag type of cards. It validates the
 * available license from LicenseManager before it creates instances; without
 * a valid license an exception is thrown.
 */
public class NTagFactory {
	
	/**
	 * Created on the first licensed call to getInstance and returned unchanged on later calls.
	 */
	private static NTagFactory instance = null;
	/**
	 * Read by decodeString as its step table; some entries are also passed to decodeString as key
	 * arguments.
	 */
	private static final byte[] lookupTable = {100, 43, 25, -89, 36, 7, -22, 10, -4, -6, -69, 43, 28, -7, 1, 8, 4, -15, 5, 12, 5,
			-34, 26, 1, 16, -6, 2, 6, 5, 12, 5, -72, 76, 1, -12, 16, -10, -8, -70, 72, 9, -84, 77, 0, 4, -85, 64, 10,
			-1, 2, 7, -19, -2, -69, 86, -15, 10, -13, -73, 83, -13, 0, 9, -84, 75, -4, -7, 1, 8, 4, -15, -70, 69, 2, 2,
			-8, -56};
	// Tag signatures as returned by the GetVersion command.
	static final byte sigNTAG210[] = { 0x00, 0x04, 0x04, 0x01, 0x01, 0x00, 0x0B, 0x03 };
	static final byte sigNTAG212[] = { 0x00, 0x04, 0x04, 0x01, 0x01, 0x00, 0x0E, 0x03 };
	static final byte sigNTAG213[] = { 0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x0F, 0x03 };
	static final byte sigNTAG215[] = { 0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x11, 0x03 };
	static final byte sigNTAG216[] = { 0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x13, 0x03 };
	static final byte sigNTAG213F[] = { 0x00, 0x04, 0x04, 0x01, 0x01, 0x00, 0x0F, 0x03 };
	/**
	 * NTAG216F and the I2C 1K/2K types each accept two signatures (A and B). Only the B arrays are
	 * package-visible, and NTag213215216 reports sigNTAG216FVariantB as the version of an
	 * NTAG216F.
	 */
	private static byte sigNTAG216FVariantA[] = { 0x00, 0x04, 0x04, 0x04, 0x01, 0x00, 0x13, 0x03 };
	static final byte sigNTAG216FVariantB[] = { 0x00, 0x04, 0x04, 0x01, 0x01, 0x00, 0x12, 0x03 };
	private static byte sigNTAGI2C1KVariantA[] = { 0x00, 0x04, 0x04, 0x05, 0x02, 0x00, 0x13, 0x03 };
	static final byte sigNTAGI2C1KVariantB[] = { 0x00, 0x04, 0x04, 0x05, 0x02, 0x01, 0x13, 0x03 };
	private static byte sigNTAGI2C2KVariantA[] = { 0x00, 0x04, 0x04, 0x05, 0x02, 0x00, 0x15, 0x03 };
	static final byte sigNTAGI2C2KVariantB[] = { 0x00, 0x04, 0x04, 0x05, 0x02, 0x01, 0x15, 0x03 };
	static final byte sigNTAGI2CPLUS1K[] = { 0x00, 0x04, 0x04, 0x05, 0x02, 0x02, 0x13, 0x03 };
	static final byte sigNTAGI2CPLUS2K[] = { 0x00, 0x04, 0x04, 0x05, 0x02, 0x02, 0x15, 0x03 };

	protected NTagFactory() {
		super();
	}

	public static NTagFactory getInstance() {
		// The check runs on every call, not only on the first one, so a licence that becomes
		// invalid later also blocks access to the cached instance.
		if (!LicenseManager.isLicenseValid()) {
			throw new RuntimeException(
					decodeString((byte) (NTagFactory.lookupTable[4] - 1), (byte) NTagFactory.lookupTable[14], (byte) NTagFactory.lookupTable[19]).intern());
		} else {
			if (instance == null) {
				instance = new NTagFactory();
			}
			return instance;
		}
	}

	/**
	 * Determines the tag type from the GetVersion response of the tag.
	 */
	public static INTag.NTagType getNTagType(CustomModules module, ProtocolDetails info) {
		byte[] version = null;
		try {
			version = NTag.getVersionInfo(module);
			module.getLogger().log(ILogger.LogLevel.INFO, decodeString(39, (byte) NTagFactory.lookupTable[43], (byte) NTagFactory.lookupTable[18]).intern(),
					CustomModules.getUtility().dumpBytes(version));
		} catch (SmartCardException e) {
			// A tag that fails GetVersion, by protocol or I/O error, is classed as NTAG203, so
			// getNTAG builds an NTag203x for it.
			return INTag.NTagType.NTAG203;
		} catch (IOException e) {
			return INTag.NTagType.NTAG203;
		}
		// Arrays.equals requires the same length and the same bytes, so a response with any other
		// length or content falls through every branch.
		if (Arrays.equals(version, sigNTAG210)) {
			return INTag.NTagType.NTAG210;
		} else if (Arrays.equals(version, sigNTAG212)) {
			return INTag.NTagType.NTAG212;
		} else if (Arrays.equals(version, sigNTAG213)) {
			return INTag.NTagType.NTAG213;
		} else if (Arrays.equals(version, sigNTAG215)) {
			return INTag.NTagType.NTAG215;
		} else if (Arrays.equals(version, sigNTAG216)) {
			return INTag.NTagType.NTAG216;
		} else if (Arrays.equals(version, sigNTAG213F)) {
			return INTag.NTagType.NTAG213F;
		} else if (Arrays.equals(version, sigNTAG216FVariantA)) {
			return INTag.NTagType.NTAG216F;
		} else if (Arrays.equals(version, sigNTAG216FVariantB)) {
			return INTag.NTagType.NTAG216F;
		} else if (Arrays.equals(version, sigNTAGI2C1KVariantA)) {
			return INTag.NTagType.NTAGI2C1K;
		} else if (Arrays.equals(version, sigNTAGI2C1KVariantB)) {
			return INTag.NTagType.NTAGI2C1K;
		} else if (Arrays.equals(version, sigNTAGI2C2KVariantB)) {
			return INTag.NTagType.NTAGI2C2K;
		} else if (Arrays.equals(version, sigNTAGI2C2KVariantA)) {
			return INTag.NTagType.NTAGI2C2K;
		} else if (Arrays.equals(version, sigNTAGI2CPLUS1K)) {
			return INTag.NTagType.NTAGI2CPLUS_1K;
		} else if (Arrays.equals(version, sigNTAGI2CPLUS2K)) {
			return INTag.NTagType.NTAGI2CPLUS_2K;
		}
		// An unrecognised signature gives null, and getNTAG then also returns null.
		return null;
	}

	/**
	 * Creates the INTag instance for the given tag type. Returns null if no
	 * protocol details are given or the type is not handled.
	 */
	public INTag getNTAG(CustomModules module, ProtocolDetails info, INTag.NTagType cardType) {
		NTag ntag = null;
		// This check comes before the null checks, so a disallowed caller gets an exception even
		// when info or cardType is null.
		if (!LicenseManager.isNtagAllowed()) {
			throw new RuntimeException(
					decodeString((byte) NTagFactory.lookupTable[43], (byte) NTagFactory.lookupTable[43], (byte) NTagFactory.lookupTable[43]).intern());
		}
		// info is only tested for null here and is not otherwise used.
		if (info == null || cardType == null) {
			return ntag;
		}
		switch (cardType) {
		case NTAG210:
			ntag = new NTag210(module);
			break;
		case NTAG212:
			// NTAG212 gets the NTag210Card base class rather than NTag210.
			ntag = new NTag210Card(module);
			break;
		case NTAG203:
		case NTAG203F:
			ntag = new NTag203x(module);
			break;
		case NTAG213:
		case NTAG215:
		case NTAG216:
			// The NTag213215216 constructor picks the page layout, the signature and the lock-byte
			// value from cardType.
			ntag = new NTag213215216(module, cardType);
			break;

		case NTAG213F:
		case NTAG216F:
			// The F variants get the subclass that adds sleep-mode and field-detection settings on
			// top of the same page layout.
			ntag = new NTag213F216F(module, cardType);
			break;
		case NTAGI2C1K:
		case NTAGI2C2K:
			ntag = new NTagI2C(module, cardType);
			break;
		case NTAGI2CPLUS_1K:
		case NTAGI2CPLUS_2K:
			ntag = new NTAGI2Cplus(module, cardType);
			break;
		default:
			break;
		}
		return ntag;
	}

	// Decodes a string from the lookup table.
	private static String decodeString(int lengthKey, int seedKey, byte startKey) {
		byte[] table = lookupTable;
		int length = 50 - lengthKey;
		byte[] buffer = new byte[length];
		int lastPos = length - 1;
		// Produces 50 - lengthKey bytes. The first byte is 78 - 5*seedKey, and each later byte
		// adds the next table entry plus one, starting at index 28 - 2*startKey. Each value is
		// truncated to a byte.
		int value = 78 - seedKey * 5;
		int lookupPos = 27 - startKey * 2;
		int bufferPos = 0;
		while (true) {
			lookupPos++;
			buffer[bufferPos] = (byte) value;
			if (bufferPos == lastPos) {
				// The high-byte constructor sets the top 8 bits of each char to zero, so each byte
				// becomes an unsigned Latin-1 character.
				return new String(buffer, 0);
			}
			bufferPos++;
			value = value + table[lookupPos] + 1;
		}
	}
}

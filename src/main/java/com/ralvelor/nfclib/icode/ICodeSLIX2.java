/*
 * Sends ICODE SLIX2 tag commands through the inherited rawCmd, each method choosing a command
 * code, a flag byte and a payload built from its arguments. The password methods map each password
 * kind to a one-bit identifier and pass it to the inherited setPassword, writePassword or
 * lockPassword helpers. readCounter and incrementCounter share block 0x4F: the increment reads the
 * current value, adds to it and writes it back in the tag's byte order. doOriginalityCheck feeds
 * readSignature and getUID into the crypto module's signature check with a static key. Log text
 * and that key are built at run time by decodeString from decodeTable.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;

/**
 * The class keeps no state of its own beyond the static table and key. Tag I/O goes through
 * members it inherits from ICodeCommands: rawCmd, the logger and crypto under modules, getUID, and
 * the single-block read and write calls.
 */
public class ICodeSLIX2 extends ICodeCommands implements IICodeSLIX2


{
	
	/**
	 * Holds the start values and deltas that decodeString turns into strings. Every entry is a
	 * signed delta or seed, so inserting or removing one shifts every string that reads past it.
	 */
	private static final byte[] decodeTable = {
		103, -59, 61, 121, 4, 4, 0, -1, 1, 9, -15, 15, -15, 18, -17, 18, 0, -2, -16, 0, 3,
		12, -14, 18, -20, 4, -5, 16, -17, 8, -6, 16, 2, -13, -6, 21, -13, 9, 3, -20, 0,
		18, -15, 17, -19, 19, -13, 1, -3, 0, -2, 4, 10, -15, -1, 19, 1, -5, -12, 4, 10,
		2, -4, -11, 15, -16, 4, 13, -22, -10, 15, -4, 5, -19, 9, 6, -3, -16, 7, 11,
		-36, 17, 18, 0, 4, -8, 3, -14, -20, 34, -3, 5, -15, -2, 17, -11, 6, -1, -5,
		-9, 11, -15, -21, 17, 18, 0, 4, -8, 3, -14, -31, 28, 18, -50, 37, 3, -73,
		80, -15, 18, 0, 4, -8, 3, -14, -42, -26, 3, -12, 8, -27, 17, 6, -2, -21, 34,
		-3, 5, -15, -2, 17, -11, 6, -1, -43, 44, -1, -10, 5, 11, -11, 6, -1, -52,
		-26, 80, -15, 6, -2, -23, 39, -8, 2, -3, 5, -15, -2, 17, -11, 6, -1, -27, 33,
		-19, 19, 1, -2, -57, -26, 3, 9, 1, 1, -18, 10, 3, -12, 8, 3, 7, -8, -11, 3,
		13, -82, -14, 15, -36, 17, 18, 0, 4, -8, 3, -14, -13, 27, -9, 11, -15, -69,
		88, -9, 3, -34, 17, 18, 0, 4, -8, 3, -14, -42, -26, 5, -11, 15, -13, 8, -8,
		9, 6, -84, -5, -9, 11, -15, -21, 17, 18, 0, 4, -8, 3, -14, -18, 19, -4, 3,
		-68, 26, -26, -2, 15, -39, 40, -9, 8, -11, 7, -4, -7, -35, 42, 3, -12, 8, -27,
		34, -3, 5, -15, -2, 17, -11, 6, -1, -27, 33, -19, 19, 1, -2, -83, 70, 3, 9, 1,
		1, -50, 42, 3, -12, 8, 3, 7, -8, -51, -26, -13, -4, 3, -23, 40, -9, 8, -11, 7,
		-4, -7, -35, 42, 3, -12, 8, 8, -83, 70, 6, -11, 6, 12, -57, -26, -14, 15, -36,
		17, 18, 0, 4, -8, 3, -14, -18, 19, -4, 3, -68, 88, -9, 3, -34, 17, 18, 0, 4,
		-8, 3, -14, -42, -26, 1, 14, 1, -2, -3, 10, -89, 88, -9, 3, -34, 17, 18, 0, 4,
		-8, 3, -14, -42, -26, -14, 15, -36, 17, 18, 0, 4, -8, 3, -14, -20, 34, -9, 13,
		-21, 2, 22, -89, 88, -9, 3, -34, 17, 18, 0, 4, -8, 3, -14, -42, -26, -13, -4,
		3, -33, 44, 6, -7, 6, -15, 13, -82, -14, 15, -36, 17, 18, 0, 4, -8, 3, -14, -31,
		28, 18, -50, 37, 3, -73, 88, -9, 3, -34, 17, 18, 0, 4, -8, 3, -14, -42, -26, -14,
		15, -36, 17, 18, 0, 4, -8, 3, -14, -32, 33, 14, 1, -2, -3, 10, -89, 88, -9, 3, -34,
		17, 18, 0, 4, -8, 3, -14, -42, -26, -12, 18, -8, -31, 25, 9, -7, 13, -12, -46,
		-26, 5, 8, -17, 9, 6, -5, 3, 7, -39, 19, -4, 3, -68, 48, -15, 17, -17, 12, -8, 15,
		-15, 13, 1, -25, -26, 70, 6, -11, 6, 12, -83, 26, 3, 9, 1, 1, -50, 42, 3, -12, 8, 3,
		7, -8, -51, -26, 3, -9, -2, 2, 5, -13, 11, -3, 11, 5, -54, 37, -3, -2, 8, -75, 0,
		-6, 44, -11, 1, -18, -7, -3, 15, -38, 5, -11, 15, -13, 8, -8, 9, 6, -84, 66, 23, -5,
		-15, 14, -57, -26, -5, -9, 11, -15, -21, 17, 18, 0, 4, -8, 3, -14, -13, 27, -9, 11,
		-15, -69, 80, -15, 18, 0, 4, -8, 3, -14, -42, -26, 7, -8, -43, 42, 3, -12, 8, 8, -57,
		-26, 78, 7, -8, -43, 42, 3, -12, 8, 8, -57, -26, -5, -9, 11, -15, -21, 17, 18, 0, 4
		, -8, 3, -14, -32, 33, 14, 1, -2, -3, 10, -89, 80, -15, 18, 0, 4, -8, 3, -14, -42,
		-26, -5, -9, 11, -15, -21, 17, 18, 0, 4, -8, 3, -14, -20, 34, -9, 13, -21, 2, 22, -89,
		80, -15, 18, 0, 4, -8, 3, -14, -42, -26, 3, -9, -2, 2, 5, -13, 11, -3, 11, 5, -54, 37,
		-3, -2, 8, -75, 86, -17, 13, -9, -3, 3, -6, -2, 19, -11, 6, -1, -78, -12, 18, -8, -49,
		-26, 9, -13, 1, 10, -7, -21, 34, -9, 13, -21, 2, 22, -89, 88, -9, 3, -34, 17, 18, 0,
		4, -8, 3, -14, -42, -26, 12, 6, -7, 6, -15, 13, -32, 19, -4, 3, -68, 50, -13, 14, 2,
		-9, 8, -26, -26, 67, 12, 6, -7, 6, -15, 13, -28, 11, 11, 9, -16, 5, -11, 15, -13, 8,
		-8, 9, 6, -49, 44, 6, -7, 6, -15, 13, -82, 26, -26, 48, -15, 17, -17, 12, 2, -3, 5,
		-15, -2, 17, -36, 17, 6, -2, -43, -26, 80, -15, 6, -2, -23, 39, -8, 7, -8, -11, 3, 13,
		-3, -9, -4, 10, 3, -12, 8, 8, -57, -26, -14, 15, -36, 17, 18, 0, 4, -8, 3, -14, -17,
		22, -2, 7, -13, 19, 1, -3, -13, -69, 88, -9, 3, -34, 17, 18, 0, 4, -8, 3, -14, -42, -26,
		-5, -9, 11, -15, -32, 28, 18, -42, 27, -68, 69, -4, 18, -42, 27, -42, -26, 19, 14, -3,
		-1, -1, 5, -14, -69, 76, -7, 9, -7, 13, -12, -72, 73, 10, -83, 90, -21, 13, -3, -2, 15,
		-39, 40, -9, 8, -11, 7, -4, -7, -35, 42, 3, -12, 8, -24, 18, -2, 18, -3, -9, 11, 5,
		-38, 33, -19, 19, 1, -2, -83, 70, 6, -11, 6, 12, -57, -26
	};
	/**
	 * Combined by OR with constants to form decodeString ids. Its set bits do not overlap the ones
	 * used here, so the OR works like addition: 26|0x284 gives 670.
	 */
	private static int decodeOffset = 26;
	/**
	 * Built once at class initialisation. It must stay declared below decodeTable, because static
	 * fields initialise in textual order; moved above, decodeString would read a null table and
	 * class loading would fail.
	 */
	private static String originalityKey = decodeString(899, (byte)decodeTable[27], (byte)decodeTable[6]);
	 /**
	  * Parameterized constructor for ICodeSLIX2.
	  * <p>
	  * @param configModule CustomModules Object
	  * @param slaveDetails ProtocolDetails
	  */
	ICodeSLIX2(CustomModules configModule, ProtocolDetails slaveDetails) {
		super(configModule,slaveDetails);
		// Assigned after super(...) returns, so this is the type that stays set once construction
		// ends.
		mType = ICode.Icodetype.SLIX2;
	}
	
	@Override	
public byte[] writeEasId(byte[] easid) throws IOException, SmartCardException {
		// Every log call in this class passes the same decodeString arguments as its first string;
		// only the second string and the appended values differ.
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString((short)decodeTable[160], (byte)(decodeTable[211] - 1), (byte)decodeTable[499])
				+ CustomModules.getUtility().dumpBytes(easid));
		// Sends command 0xA7 with flag byte 0x20 and the caller's bytes as the whole payload,
		// returning the tag's response as it arrives.
		return rawCmd((byte)0xA7, (byte)0x20, easid);
	}

	@Override
	public void setPasswordEasAfi(byte[] password) throws IOException,
	SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(489, (byte)-decodeTable[283], (byte)-decodeTable[262]));
		// The password identifier is one bit per kind: 0x01 read, 0x02 write, 0x04 privacy, 0x08
		// destroy, 0x10 EAS/AFI, 0x20 signature. The set, write and lock families use the same bit
		// for the same kind.
		setPassword((byte)0x10, password);
	}

	@Override
	public void setPasswordDestroy(byte[] password) throws IOException,
	SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(459, (byte)-decodeTable[283], (byte)decodeTable[89]));
		setPassword((byte)0x08, password);
	}

	@Override
	public void setPasswordPrivacy(byte[] password) throws IOException,
	SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(531, (byte)-decodeTable[283], (byte)decodeTable[89]));
		setPassword((byte)0x04, password);
	}

	@Override
	public void setPasswordRead(byte[] password) throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(579, (byte)-decodeTable[283], (byte)decodeTable[114]));
		setPassword((byte)0x01, password);
	}

	@Override
	public void setPasswordWrite(byte[] password) throws IOException,
	SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(708, (byte)-decodeTable[283], (byte)-decodeTable[80]));
		setPassword((byte)0x02, password);
	}

	@Override
	public void setPasswordSignature(byte[] password) throws IOException,
	SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString((short)-decodeTable[895], (byte)-decodeTable[283], (byte)-decodeTable[454]));
		// 0x20 appears only in setPassword; no write or lock method here uses the signature
		// identifier.
		setPassword((byte)0x20, password);
	}

	@Override
	public void writePasswordRead(byte[] password)
			throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString((short)(decodeOffset|0x284), (byte)(decodeTable[211] - 1), (byte)-decodeTable[484]));
		// The same bit values as the setPassword calls, here passed to writePassword.
		writePassword((byte)0x01, password);
	}

	@Override
	public void writePasswordWrite(byte[] password)
			throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(329, (byte)(decodeTable[211] - 1), (byte)decodeTable[114]));
		writePassword((byte)0x02, password);
	}

	@Override
	public void lockPasswordRead() throws IOException, SmartCardException {
		// Sends no password bytes; only the identifier bit, 0x01 for read, reaches lockPassword.
		lockPassword((byte)0x01);

	}

	@Override
	public void lockPasswordWrite() throws IOException, SmartCardException {
		lockPassword((byte)0x02);
	}

	@Override
	public void writePasswordEasAfi(byte[] password) throws IOException,SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(805, (byte)(decodeTable[211] - 1), (byte)-decodeTable[80]));
		writePassword((byte)0x10, password);
	}

	@Override
	public void writePasswordDestroy(byte[] password) throws IOException,SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(280, (byte)(decodeTable[211] - 1), (byte)-decodeTable[262]));
		writePassword((byte)0x08, password);
	}

	@Override
	public void writePasswordPrivacy(byte[] password) throws IOException,SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString((short)(224|decodeOffset), (byte)(decodeTable[211] - 1), (byte)-decodeTable[262]));
		writePassword((byte)0x04, password);
	}

	@Override
	public void lockPasswordEasAfi() throws IOException, SmartCardException {
		lockPassword((byte)0x10);
	}

	@Override
	public void lockPasswordDestroy() throws IOException, SmartCardException {
		lockPassword((byte)0x08);

	}

	@Override
	public void lockPasswordPrivacy() throws IOException, SmartCardException {
		lockPassword((byte)0x04);
	}

	@Override
	public byte[] inventoryRead(byte flags, byte afi, boolean extFlag, byte initialObjId, byte[] mask, byte firstTrailerByte, byte secondTrailerByte)
			throws IOException, SmartCardException {


		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(417, (byte)decodeTable[896], (byte)decodeTable[172])
				+ flags 
				+ decodeString((short)(decodeOffset|0xA5), (byte)(decodeTable[612] - 1), (byte)(decodeTable[2] - 1)) + CustomModules.getUtility().dumpBytes(mask)
				+ decodeString(724, (byte)decodeTable[284], (byte)-decodeTable[715]) + firstTrailerByte 
				+ decodeString((short)(decodeTable[211] - 1), (byte)decodeTable[612], (byte)decodeTable[754]) + secondTrailerByte);

		// Stays zero when mask is null, which leaves the mask-length slot of the payload at zero.
		byte maskLength = 0x00;
		if (mask != null) {
			// The length is sent in bits, so a 2-byte mask gives 16.
			maskLength = (byte) (mask.length << 3);
		}

		// Whether an AFI byte goes first in the payload depends only on the AFI bit of flags, not
		// on the afi value.
		boolean hasAFI = (flags & IICodeBase.NFCV_FLAG_AFI) != 0;
		// the trailing bytes are only sent when bit 0x10 of initialObjId is clear
		boolean hasExtFlag = (initialObjId & 0x10) != 0;

		int payloadLength;
		int index = 0;

		if (hasAFI) {
			// One slot for the mask length plus one for AFI when present, on top of the mask
			// bytes.
			payloadLength = (mask != null ? mask.length : 0) + 2;
		} else {
			payloadLength = (mask != null ? mask.length : 0) + 1;
		}

		// Bit 0x80 of the length byte marks that an initialObjId byte follows it, which needs one
		// more slot. Example: AFI set, 2-byte mask, extFlag true gives 5 bytes: afi, 0x90,
		// initialObjId, mask[0], mask[1].
		if (extFlag) {
			maskLength |= 0x80;
			payloadLength++;
		}
		byte[] cmdPayload = new byte[payloadLength];
		if (hasAFI) {
			cmdPayload[index] = afi;
			index++;
		}

		// The check below uses this converted value, not maskLength directly.
		int l = CustomModules.getUtility().bytesToInt(new byte[] { maskLength });
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(428, (byte)(decodeTable[612] - 1), (byte)-decodeTable[542])
				+ l);
		// When l is zero the mask-length slot is left at its default zero, the same value it would
		// have held, and no initialObjId byte or mask is written.
		if (l > 0) {
			cmdPayload[index] = maskLength;
			index++;
			if (extFlag) {
				cmdPayload[index] = initialObjId;
				index++;
			}
			if (mask != null) {
				System.arraycopy(mask, 0, cmdPayload, index, mask.length);
			}
		}
		if(hasExtFlag) {
			return rawCmd((byte) 0xA0, flags, cmdPayload);
		}else {
			// The two trailer bytes go after the whole payload, so they follow the mask bytes.
			return rawCmd((byte) 0xA0, flags, CustomModules.getUtility().append(
					new byte[][] { cmdPayload, CustomModules.getUtility().append(firstTrailerByte, secondTrailerByte) }));
		}

	}
	
	@Override
	public byte[] fastInventoryRead(byte flags, byte afi, byte initialObjId, byte[] mask, byte firstTrailerByte, byte secondTrailerByte)
			throws IOException, SmartCardException {


		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(417, (byte)decodeTable[896], (byte)decodeTable[172])
				+ flags 
				+ decodeString((short)(decodeOffset|0xA5), (byte)(decodeTable[612] - 1), (byte)(decodeTable[2] - 1)) + CustomModules.getUtility().dumpBytes(mask)
				+ decodeString(724, (byte)decodeTable[284], (byte)-decodeTable[715]) + firstTrailerByte 
				+ decodeString((short)(decodeTable[211] - 1), (byte)decodeTable[612], (byte)decodeTable[754]) + secondTrailerByte);
		// The inventory flag is always forced on here, whatever flags the caller passes.
		flags = (byte) (flags | IICodeBase.NFCV_FLAG_INVENTORY);
		boolean hasAFI = (flags & IICodeBase.NFCV_FLAG_AFI) != 0;

		// The slot after the optional AFI byte holds initialObjId, not a bit length as in
		// inventoryRead.
		byte[] cmdPayload =  new byte[(mask != null ? mask.length : 0) + (hasAFI ? 2 : 1)];
		
		int index = 0;

		if (hasAFI) {
			cmdPayload[index] = afi;
			index++;
		}
		
		// initialObjId is a signed byte, so only 0x01 to 0x7F pass this test. For any other value
		// neither the id nor the mask is written, and those slots stay zero.
		if (initialObjId > 0) {
			cmdPayload[index] = initialObjId;
			index++;
			if (mask != null) {
				System.arraycopy(mask, 0, cmdPayload, index, mask.length);
			}
		}

		// Unlike inventoryRead, the trailer is always appended here, under command 0xA1.
		return rawCmd((byte) 0xA1, flags, CustomModules.getUtility().append(
				new byte[][] { cmdPayload, CustomModules.getUtility().append(firstTrailerByte, secondTrailerByte) }));

	}

	@Override
	public byte[] getMultipleBlockSecurityStatus(byte flags, int lockPage, int numBlocks)
			throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString((short)decodeTable[6], (byte)(decodeTable[6]|0x47), (byte)decodeTable[111])
				+ flags + decodeString(385, (byte)decodeTable[284], (byte)-decodeTable[297]) + lockPage
				+ decodeString(291, (byte)decodeTable[6], (byte)-decodeTable[542]) + numBlocks);
		// Sends the block count minus one, so numBlocks 4 goes out as 3. Both ints are cut to
		// their low byte.
		return rawCmd((byte) 0x2C, flags, new byte[] { (byte) lockPage,(byte) (numBlocks - 1) });

	}

	@Override
	public byte[] readMultipleBlocks(byte flags, int blockIndex, int numBlocks)
			throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(604, (byte)-decodeTable[194], (byte)decodeTable[255])
				+ flags + decodeString(385, (byte)decodeTable[284], (byte)-decodeTable[297]) + blockIndex
				+ decodeString(291, (byte)decodeTable[6], (byte)-decodeTable[542]) + numBlocks);
		// A zero count sends nothing to the tag and returns this fixed two-byte array instead.
		if (numBlocks == 0) {
			return new byte[] { 0x01, 0x02};
		}
		// Command 0x23 with the same count-minus-one encoding as the security-status call.
		return rawCmd((byte) 0x23, flags, new byte[] { (byte) blockIndex, (byte) (numBlocks - 1) });
		
	}

	@Override
	public byte[] passwordProtectAfi() throws IOException, SmartCardException {
		// Uses flag byte 0x60 and an empty payload, where most SLIX2-specific commands in this
		// class use 0x20.
		return rawCmd((byte) 0xA6, (byte) 0x60, new byte[] {});
	}

	@Override
	public byte[] destroy(byte[] destroyPass) throws IOException,
	SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(551, (byte)-decodeTable[249], (byte)(decodeTable[145] + 1)));
		// The destroy password bytes are the whole payload of command 0xB9.
		return rawCmd((byte) 0xB9, (byte) 0x20, destroyPass);
	}

	@Override
	public byte[] enablePrivacy(byte[] pass) throws IOException,
	SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString((short)(160|decodeOffset), (byte)decodeTable[874], (byte)decodeTable[160]));
		// Command 0xBA with the caller's bytes as payload; the response is passed back as it
		// arrives.
		return rawCmd((byte) 0xBA, (byte) 0x20, pass);
	}

	@Override
	public void sixtyfourbitPasswordProtection()
			throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(834, (byte)-decodeTable[283], (byte)-decodeTable[80]));
		// The response of command 0xBB is discarded; only an exception from rawCmd reaches the
		// caller.
		rawCmd((byte)0xBB, (byte) 0x20, new byte[] {});
	}

	@Override
	public void protectPage(byte allKeys, byte pageVerKey) throws IOException,
	SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(106, (byte)decodeTable[117], (byte)-decodeTable[484])
				+ allKeys + decodeString(741, (byte)decodeTable[117], (byte)decodeTable[499]) + pageVerKey);
		// The two bytes go out in argument order, allKeys then pageVerKey, and the response is
		// discarded.
		rawCmd((byte) 0xB6, (byte) 0x20, new byte[] { allKeys, pageVerKey });

	}

	@Override
	public byte[] lockPageProtectionCondition(byte rfu) throws IOException,
	SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(776, (byte)decodeTable[889], (byte)(decodeOffset+4))
				+ rfu);
		// The single rfu byte is the whole payload of command 0xB7.
		return rawCmd((byte) 0xB7, (byte) 0x20, new byte[] { rfu });
	}

	@Override
	public byte[] getMultipleBlockProtectionStatus(int blockIndex,
			int num) throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(651, (byte)(decodeTable[284] + 1), (byte)decodeTable[13])
				+ blockIndex + decodeString(301, (byte)decodeTable[612], (byte)55)
				+ num);
		// As with the other multi-block calls, the count is sent minus one, so num must be at
		// least 1 to fit the range.
		return rawCmd((byte) 0xB8, (byte) 0x20, new byte[] {
				(byte) blockIndex, (byte) (num - 1) });
	}

	@Override
	public byte[] readSignature() throws IOException, SmartCardException {
		// Takes no arguments; doOriginalityCheck relies on this response as the signature input.
		return rawCmd((byte) 0xBD, (byte) 0x20, new byte[] {});
	}
	
	@Override
	public int readCounter() throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(500, (byte)-decodeTable[194], (byte)-decodeTable[542]));
		int value;
		byte[] counterValue = { 0x00, 0x00, 0x00, 0x00 };
		// Block 0x4F holds the counter, read with flag byte 0x20; incrementCounter writes back to
		// the same block.
		byte[] counter = readSingleBlock((byte)(0x20), (byte)0x4F);

		if (counter.length == 0) {
			// An empty response raises SmartCardException with code 2 rather than returning zero.
			throw new SmartCardException(decodeString((short)decodeTable[388], (byte)decodeTable[754], (byte)-decodeTable[144]), 2);
		}
		// Only the first three bytes are used, so the value is read as 24 bits.
		System.arraycopy(counter, 0, counterValue, 0, 3);

		// The counter is stored little-endian; rearrange it for a big-endian read.
		counterValue[3] = counterValue[0];
		counterValue[0] = counterValue[2];
		counterValue[2] = counterValue[1];
		counterValue[1] = counterValue[0];
		// After the moves the array is {0, c2, c1, c0}. Block bytes 05 01 00 become 00 00 01 05,
		// which getInt reads as 261.
		counterValue[0] = 0x00;
		ByteBuffer wrapped = ByteBuffer.wrap(counterValue);
		value = wrapped.getInt();
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(160, (byte)decodeTable[762], (byte)decodeTable[89])
				+ (value));
		return (value);
	}

	@Override
	public void incrementCounter(final int minutes) throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(129, (byte)decodeTable[896], (byte)decodeTable[263]) + minutes);
		byte[] counterValue;
		// Reads the tag first, so each increment costs one read and one write, and the sum is
		// taken on the int value.
		int counter = readCounter() + minutes;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(679, (byte)decodeTable[896], (byte)56)
				+ counter);
		// getInt's opposite: the int is laid out big-endian, so 261 becomes 00 00 01 05.
		counterValue = ByteBuffer.allocate(4).putInt(counter).array();
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(345, (byte)decodeTable[896], (byte)-decodeTable[715])
				+ CustomModules.getUtility().dumpBytes(counterValue));

		// Now need to reverse byte order for SLIX storing of counter.
		counterValue[0] = counterValue[3];
		counterValue[3] = 0;
		byte tempByte = counterValue[1];
		counterValue[1] = counterValue[2];
		// The array ends as {b0, b1, b2, 0}: 261 becomes 05 01 00 00, the layout readCounter
		// expects. The int's top byte is never written, so only the low 24 bits reach the tag.
		counterValue[2] = tempByte;
		writeSingleBlock((byte)(0x20), (byte)0x4F, counterValue);
	}

	@Override
	public boolean doOriginalityCheck() throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(371, (byte)(decodeTable[117] - 1), (byte)decodeTable[499]));
		// Get Signature
		boolean retValue = false;
		// The signature is read before the UID; both are passed unchanged to the crypto check.
		byte[] ecdaSignature = readSignature();
		// Get UID
		byte[] uid = getUID();
		// Perform check using public crypto functions

		try {
			// If NoSuchAlgorithmException is thrown, retValue keeps its initial false, so the
			// method reports failure instead of rethrowing.
			retValue = modules.getCrypto().checkEcdaSignature( originalityKey,ecdaSignature, uid);
		} catch (NoSuchAlgorithmException e) {
			e.getStackTrace();
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(354, (byte)(decodeTable[263] - 1), (byte)56), decodeString(220, (byte)(decodeTable[117] - 1), (byte)-decodeTable[80])
				+ retValue);
		return retValue;
	}

	@Override
	public byte[] easAlarm(byte flags,byte oid,byte[] customerCode)
			throws IOException, SmartCardException {
		byte[] payload = new byte[0];
		// The oid and customer code are sent only when bit 0x40 of flags is set; otherwise the
		// payload is empty.
		if((flags&0x40) != 0) payload = CustomModules.getUtility().append(oid, customerCode);

		// Bit 0x20 is always added to the caller's flags before sending command 0xA5.
		return(rawCmd((byte) 0xA5, (byte)(flags|0x20), payload));
	}

	/**
	 * Builds a string one byte at a time: firstByte + 32 is the first byte, and each later byte
	 * adds the next table delta. lastByte sets the length, so lastByte 56 gives 10 bytes and 9
	 * deltas.
	 */
	private static String decodeString(int id, int firstByte, byte lastByte) {
		byte[] e = decodeTable;
		// lastByte must be below 66: 66 gives an empty array, and s[0] below then throws, while a
		// larger value gives a negative size.
		byte[] s = new byte[66 - lastByte];
		int j = firstByte + 32;
		// Deltas are read from index 903 - id onward, so id must keep that start and the following
		// n deltas inside decodeTable.
		for (int i = 0, n = s.length - 1, k = 903 - id;; i++) {
			s[i] = (byte) j;
			if (i == n) {
				// Each byte becomes one char with high byte zero. interning makes repeated calls
				// with the same arguments return the same String instance.
				return new String(s, 0).intern();
			}
			// The loop has no exit condition of its own; it always ends through the return above
			// once i reaches n.
			j += e[k++];
		}
	}
}

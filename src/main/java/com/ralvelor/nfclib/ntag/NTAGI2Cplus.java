/*
 * Drives an NTAG I2C plus tag, 1K or 2K variant, by building raw command frames and reading or
 * writing 4-byte pages through the inherited read, write, writePage and transceiveChecked helpers.
 * The constructor fixes the page numbers of the access, NFC-disable, password, PACK, protection,
 * configuration and session pages, and sets the user-area bounds for each variant. sectorSelect
 * later rewrites those bounds when the 2K tag moves between sectors 0, 1 and 3. Three caches feed
 * the read-modify-write setters and are replaced after each write returns: cachedPages for the
 * access pages, cachedPageData for the dynamic lock bytes and cachedBytes for the two
 * configuration pages. The lock, NDEF and capability methods switch a 2K tag to sector 0 first and
 * restore the starting sector afterwards. A static pass-through flag set by enablePassMode gates
 * fastWrite.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessage;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Implementation of {@link INTAGI2Cplus}
 * 
 */
public class NTAGI2Cplus extends NTagI2C implements INTAGI2Cplus {

	/* Encoded string data used by decodeString */
	private static final byte[] stringTable = {};

	/**
	 * OR-ed with small constants to form several decodeString arguments; the field is not final,
	 * so changing it changes every such argument.
	 */
	private static int offsetBase = 68;

	/* Key used for the originality signature check */
	private static String ecdaKey = decodeString((short) 1372, (byte) stringTable[118], (byte) stringTable[123]);

	/* Flag to tell whether pass through mode has been enabled */
	private static boolean passModeEnabled = false;

	/* Page number of the PWD page */
	private int pwdPage = 0;

	/* Page number of the PACK page */
	private int packPage = 0;

	private int reservedPage = 0;

	/**
	 * A byte array that holds a cached pages
	 */
	private byte[] cachedPages = null;

	/**
	 * A boolean to check whether user is authenticated or not.
	 */
	private boolean pwdAuthenticated = false;

	/* Page number of the ACCESS page */
	private int accessPage = 0;

	/* Page number of the NFCDIS page */
	private int nfcDisPage = 0;

	private int sramStartPage = 0;

	private int sramEndPage = 0;

	/* Page number of the PROT page */
	private int protectionPage = 0;

	/** 
	 * Constructor of NTAG I2C plus. Sets the MemoryMap and Product type
	 * @param customModules
	 * @param nttype
	 */
	NTAGI2Cplus(CustomModules customModules, NTagType nttype) {
		// The page layout below is assigned after the base constructor returns, so these are the
		// values later methods read.
		super(customModules, nttype);
		
		this.type = nttype;
		// The five control pages are consecutive, 0xE3 to 0xE7, on both variants; getConfiguration
		// and getProtectionBits reach the first and last of them as dynamicLockPage + 1 and
		// dynamicLockPage + 5.
		this.accessPage = 0xE3;
		this.nfcDisPage = 0xE4;
		this.pwdPage = 0xE5;
		this.packPage = 0xE6;
		this.protectionPage = 0xE7;
		

		// Any type other than the two plus variants leaves the sector bounds, lock geometry and
		// configuration page unset here.
		if (type == NTagType.NTAGI2CPLUS_1K) {

			this.currentSector = 0x00;
			
			//For lock bytes
			this.lockBlockSize = 0x10;
			// Each dynamic lock bit in bytes 0 and 1 covers lockBlockSize pages, 16 on this
			// variant; blockDynamicLocking multiplies by lockBlockGroup, so each bit in lock byte
			// 2 covers 32 pages.
			this.lockBlockGroup = 0x02;
			this.dynamicLockPage = 0xE2;
			this.dynamicLockHighMask = 0x3F;

			this.maxNdefLength = 1024;
			this.maxNdefLength = 888;
			this.dataLength = 0xE3;
			this.rawSize = 222;

			// Sector 0
			this.firstUserPage = 0x04;
			// User pages 0x04 to 0xE1 are 222 pages, matching rawSize, and 888 bytes, matching the
			// final maxNdefLength and the sector-0 capacity check in readNDEF.
			this.lastUserPage = 0xE1;// dynamic lock page - 1
			this.maxPage = 0xED;
			this.configPage = 0xE8;
			// The session registers are read at 0xEC, four pages past the configuration page at
			// 0xE8.
			this.sessionPage = this.configPage + 4;

			byte[] signature = NTagFactory.sigNTAGI2CPLUS1K;
			deliveryType = decodeString((short) stringTable[156],
					(byte) -stringTable[249], (byte) (offsetBase | 0x22));

		} else if (type == NTagType.NTAGI2CPLUS_2K) {
			this.currentSector = 0x00;
			
			// For lockbytes
			this.lockBlockSize = 0x20;
			this.lockBlockGroup = 0x02;
			this.dynamicLockHighMask = 0x7F;

			this.maxNdefLength = 2048;
			this.maxNdefLength = 1904;
			this.dataLength = 0x200;
			this.dynamicLockPage = 0xE2;
			this.configPage = 0xE8;
			this.sessionPage = this.configPage + 4;
			this.rawSize = 478;

			// Sector 0
			this.firstUserPage = 0x04;
			// These sector 0 bounds match the 1K variant; sectorSelect replaces them when sector 1
			// or 3 is selected.
			this.lastUserPage = 0xE1;
			this.maxPage = 0xED;

			
			byte[] signature = NTagFactory.sigNTAGI2CPLUS2K;
			deliveryType = decodeString((short) stringTable[125],
					(byte) -stringTable[249], (byte) (offsetBase | 0x22));

		}

	}

	

	/**
	 * Programs PWD and PACK bits on the tag
	 * 
	 */
	@Override
	public void programPWDPack(byte[] pwd, byte[] pack)
			throws SmartCardException, IOException {
		// PWD must be exactly 4 bytes and PACK exactly 2; any other length is rejected with error
		// code 2 before anything is written.
		if ((pwd.length != 4) || (pack.length != 2)) {
			String errorMessage = decodeString((short) 1812,
					(byte) stringTable[277], (byte) stringTable[6]);
			SmartCardException ex = new SmartCardException(errorMessage, 2);
			throw ex;
		}
		writePage(pwdPage, pwd, false);
		// PACK is widened to a full page because copyOfRange pads past the source length with
		// zeros, so {0x12, 0x34} is written as 12 34 00 00.
		writePage(packPage, Arrays.copyOfRange(pack, 0, 4),
				false);
	}

	/**
	 * Enable Password Protection
	 * 
	 */
	@Override
	public void enablePasswordProtection(boolean bWriteProtected, int AuthLimit)
			throws SmartCardException, IOException {
		// The limit is stored in a single byte, so only 0 to 255 is accepted.
		if ((AuthLimit < 0) || (AuthLimit > 255)) {
			String errorMessage = decodeString((short) 1019,
					(byte) stringTable[108], (byte) stringTable[123]);
			SmartCardException ex = new SmartCardException(errorMessage, 2);
			throw ex;
		}
		// The access pages are read once and then kept in cachedPages; later calls build on the
		// cache instead of reading the tag again, so changes made by other means are not seen.
		if (cachedPages == null) {
			cachedPages = read(accessPage);
		}

		byte[] newPages = Arrays.copyOfRange(cachedPages, 0,
				cachedPages.length);
		// Byte 3 of the first access page receives AuthLimit. It is the same byte that
		// enableConfigPwdProtection adjusts.
		newPages[3] = (byte) AuthLimit;

		writePage(accessPage, Arrays.copyOfRange(newPages, 0, 4),
				true);

		if (bWriteProtected) {
			// Only bit 7 of byte 4 is set, and the other bits of that byte, including the
			// negative-attempt limit, are kept.
			newPages[4] = (byte) (newPages[4] | (byte) 0x80);
			
			modules
					.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							decodeString((short) 322,
									(byte) -stringTable[249],
									(short) 106),
							decodeString((short) 1591,
									(byte) (offsetBase | 0x13),
									(byte) offsetBase)
									+ CustomModules.getUtility().dumpBytes(
											newPages));

			writePage(accessPage + 1,
					Arrays.copyOfRange(newPages, 4, 8), true);

		} else {
			// The whole of byte 4 is cleared, not only bit 7, so a limit written into bits 0-2 by
			// setNegativePwdLimit is zeroed as well.
			newPages[4] = (byte) 0x00;
			
			modules
					.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							decodeString((short) 322,
									(byte) -stringTable[249],
									(short) 106),
							decodeString((short) 1240,
									(byte) (offsetBase | 0x13),
									(byte) offsetBase)
									+ CustomModules.getUtility().dumpBytes(
											newPages));

			writePage(accessPage + 1,
					Arrays.copyOfRange(newPages, 4, 8), true);
		}

		// The cache is replaced only after both writes return; if either write throws, cachedPages
		// keeps its previous contents.
		cachedPages = newPages;

	}

	/**
	 * It checks whether it is originality card or not.
	 * 
	 * True means it is an originality of tag otherwise it is not originality of
	 * tag
	 * 
	 */
	@Override
	public boolean doOriginalityCheck() throws NoSuchAlgorithmException,
			SmartCardException, IOException {
		// Passes the static ecdaKey, the bytes returned by readSignature and the tag UID to the
		// crypto module's ECDSA check, and returns its verdict unchanged.
		return modules.getCrypto().checkEcdaSignature(ecdaKey, readSignature(), getUID());
	}

	/**
	 * Returns the signature of the tag which used for Originality Check
	 * 
	 */
	@Override
	public byte[] readSignature() throws SmartCardException, IOException {
		// Sends an empty frame through transceiveChecked and returns the reply as it arrives.
		return transceiveChecked(new byte[] {});
	}

	/**
	 * Authenticates NTAG with the 32 bit PWD
	 * 
	 */
	@Override
	public void authenticatePwd(byte[] pwd, byte[] expAuthAck)
			throws SmartCardException, IOException {
		// The password must be exactly 4 bytes; other lengths raise error code 2 before anything
		// is sent.
		if (pwd.length != 4) {
			String errorMessage = decodeString((short) 959,
					(byte) stringTable[1715], (byte) stringTable[13]);
			SmartCardException ex = new SmartCardException(errorMessage, 2);
			throw ex;
		}
		// The frame is the command byte 0x1B followed by the four password bytes, five bytes in
		// all.
		byte[] cmdBuf = CustomModules.getUtility().append(new byte[][] { new byte[] { 0x1B }, pwd });
		byte[] respBuf = transceiveChecked(cmdBuf);
		// A reply that is not exactly 2 bytes fails with error code 1 before it is compared with
		// the expected acknowledge.
		if (respBuf.length != 2) {
			String errorMessage = decodeString((short) 1355,
					(byte) stringTable[1715], (byte) (offsetBase | 0x18));
			SmartCardException ex = new SmartCardException(errorMessage, 1);
			throw ex;
		}

		// Arrays.equals also returns false when expAuthAck is null or has another length, so those
		// cases raise the same error.
		if (!Arrays.equals(respBuf, expAuthAck)) {
			String errorMessage = decodeString((short) 1921,
					(byte) stringTable[1715], (byte) stringTable[350]);
			SmartCardException ex = new SmartCardException(errorMessage, 1);
			throw ex;
		}

		// This is the only place pwdAuthenticated is set, and it happens only after both reply
		// checks pass; nothing in this class clears it again.
		pwdAuthenticated = true;
	}

	/**
	 * Enable Write Protection on the Configuration Pages (Pages E8-EB)
	 * 
	 */
	@Override
	public void enableConfigPwdProtection(boolean bWriteProtection)
			throws SmartCardException, IOException {
		if (cachedPages == null) {
			cachedPages = read(accessPage);
		}

		byte[] newPages = Arrays.copyOfRange(cachedPages, 0,
				cachedPages.length);
		// Reads the current limit from byte 3 of the cached access page, as bytesToInt converts
		// that single byte.
		int authLim = CustomModules.getUtility()
				.bytesToInt(new byte[] { newPages[3] });

		if (bWriteProtection) {
			// When enabling, a limit above 0xE3 is lowered to 0xE3, so 0xFF becomes 0xE3; a limit
			// already at or below 0xE3 is left unchanged.
			if (authLim > accessPage) {
				newPages[3] = (byte) accessPage;
			}

			writePage(accessPage,
					Arrays.copyOfRange(newPages, 0, 4), true);

		} else {
			if (authLim <= accessPage) {

				// accessPage + 5 is 0xE8, the configuration page; for example a limit of 0x10
				// becomes 0xE8 when protection is turned off, while a limit above 0xE3 stays as it
				// is.
				newPages[3] = (byte) (accessPage + 5);
			}

			writePage(accessPage,
					Arrays.copyOfRange(newPages, 0, 4), true);
		}
		cachedPages = newPages;
	}

	/**
	 * Fast Write pages
	 */
	@Override
	public void fastWrite(byte[] data) throws SmartCardException, IOException {

		// passModeEnabled is static, so enablePassMode on any instance of this class opens or
		// closes this gate, not only a call on this instance.
		if (passModeEnabled == false) {
			String errorMessage = decodeString((short) 475,
					(byte) stringTable[1715], (byte) stringTable[54]);
			SmartCardException ex = new SmartCardException(errorMessage, 2);
			throw ex;
		}

		// Exactly 64 bytes are required, which is 16 four-byte pages; null is rejected as well.
		if (data == null || data.length != 64) {
			String errorMessage = decodeString((short) 789,
					(byte) stringTable[112], (byte) -stringTable[386]);
			SmartCardException ex = new SmartCardException(errorMessage, 2);
			throw ex;
		}

		// The frame is 0xA6, start page 0xF0, end page 0xFF, then the 64 data bytes; pages 0xF0 to
		// 0xFF are the 16 pages the length check expects.
		byte[] cmdBuf = CustomModules.getUtility().append(new byte[][] {
				new byte[] { (byte) 0xA6, (byte) 0xF0, (byte) 0xFF }, data });
		transceiveChecked(cmdBuf);

		modules.getLogger()
				.log(ILogger.LogLevel.DEBUG, decodeString((short) 322,
						(byte) -stringTable[249], (short) 106),
						decodeString((short) stringTable[6],
								(byte) -stringTable[12],
								(byte) -stringTable[69]));

	}

	/**
	 * Fast Read pages
	 */
	@Override
	public byte[] fastRead(int startPageNum, int lastPageNum) throws SmartCardException, IOException {

		// The page numbers are cut to their low byte and are not range-checked; the tag's reply is
		// returned as it arrives.
		byte[] cmdBuf = new byte[] { 0x3A,
				(byte) startPageNum, (byte) lastPageNum };


		return transceiveChecked(cmdBuf);

	}

	/**
	 * Sets the number of password verifications permitted during negative
	 * response to Read and Write command.
	 */
	@Override
	public void setNegativePwdLimit(byte negativeLimit)
			throws SmartCardException, IOException {
		// The limit fits in three bits, so only 0 to 7 is accepted.
		if (negativeLimit < 0 || negativeLimit > 7) {
			String errorMessage = decodeString((short) 1657,
					(byte) stringTable[408], (byte) stringTable[57]);
			SmartCardException ex = new SmartCardException(errorMessage, 2);
			throw ex;
		}

		if (cachedPages == null) {
			cachedPages = read(accessPage);
		}
		byte[] newPages = Arrays.copyOfRange(cachedPages, 0,
				cachedPages.length);

		// Only bits 0-2 of byte 4 change; for example byte 4 = 0x80 with limit 5 becomes 0x85,
		// which keeps the write-protection bit set by enablePasswordProtection.
		newPages[4] = (byte) ((newPages[4] & 0xF8) | negativeLimit);

		writePage(accessPage + 1,
				Arrays.copyOfRange(newPages, 4, 8), true);

		cachedPages = newPages;

	}

	/**
	 * Disable Page Blocking and configuration Block Dynamically
	 */
	@Override
	public void disableLockingAndConfiguration() throws SmartCardException,
			IOException {

		// The inherited method locks the static and capability-container blocking first, then lock
		// byte 2 is set for the dynamic pages.
		lockTheBlockingOfAllStaticPagesAndCCPage();
		
		lockTheBlockingOfAllDynamicPages();

	}

	/**
	 * Disable Page Blocking Dynamically
	 * 
	 * 
	 */
	@Override
	public void lockTheBlockingOfAllDynamicPages() throws SmartCardException,
			IOException {
		// read the dynamic lock page
		if (cachedPageData == null) {
			// Read failures are printed and then rethrown unchanged, so the caller still receives
			// the original exception.
			try {
				cachedPageData = read(dynamicLockPage);
			} catch (SmartCardException e) {
				e.printStackTrace();
				throw e;
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}

		// Work on a copy of the cached lock bytes
		byte[] newPages = Arrays.copyOfRange(cachedPageData, 0,
				cachedPageData.length);
		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 322, (byte) -stringTable[249],
								(short) 106),
						decodeString((short) 1170, (byte) stringTable[80],
								(byte) -stringTable[155])
								+ CustomModules.getUtility().dumpBytes(
										newPages));

		// Byte 2 of the dynamic lock page is OR-ed with 0x7F on 1K and 0xFF on 2K; any other type
		// leaves the byte as it was but still writes the page back.
		if (type == NTagType.NTAGI2CPLUS_1K) {
			newPages[2] = (byte) (newPages[2] | (byte) 0x7F);
		} else if (type == NTagType.NTAGI2CPLUS_2K) {
			newPages[2] = (byte) (newPages[2] | (byte) 0xFF);
		}

		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 322, (byte) -stringTable[249],
								(short) 106),
						decodeString((short) 1170, (byte) stringTable[80],
								(byte) -stringTable[155])
								+ CustomModules.getUtility().dumpBytes(
										new byte[] { newPages[2] }));

		// Write failures are printed and rethrown, and the cache is left unchanged.
		try {
			// program dynamic lock bytes
			writePage(dynamicLockPage, Arrays.copyOfRange(
					newPages, 0, 4), true);
		} catch (SmartCardException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		// The cache is replaced only after the write returns, so the next lock operation builds on
		// these bits.
		cachedPageData = newPages;

	}

	/**
	 * Program this bit to enable password protection for NTAG2I2C plus 2K
	 * 
	 * Page E7, Byte 0, Bit 3
	 * 
	 */
	@Override
	public void enablePwdProtection2k(PasswordProtectionBit bitValue)
			throws SmartCardException, IOException {
		/* Read the protection page */
		byte[] newPages = read(protectionPage);

		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 322, (byte) -stringTable[249],
								(short) 106),
						decodeString((short) 1170, (byte) stringTable[80],
								(byte) -stringTable[155])
								+ CustomModules.getUtility().dumpBytes(
										new byte[] { newPages[0] }));
		// The mask 0x07 keeps bits 0-2 and clears bit 3 together with bits 4-7; for example 0x0D
		// becomes 0x05, and PWD_AUTH_2K_PROT then gives 0x0D again.
		newPages[0] = (byte) (newPages[0] & 0x07);
		newPages[0] = (byte) (newPages[0] | (bitValue.bitValue << 3));

		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 322, (byte) -stringTable[249],
								(short) 106),
						decodeString((short) (offsetBase | 0x423),
								(byte) stringTable[43],
								(byte) stringTable[163])
								+ CustomModules.getUtility().dumpBytes(
										new byte[] { newPages[0] }));

		// The protection page is read fresh on every call, with no cache, and only its first four
		// bytes are written back.
		writePage(protectionPage, Arrays
				.copyOfRange(newPages, 0, 4), true);
	}

	/**
	 * Enable bit to allow Read/write access to SRAM in pass through mode
	 * 
	 * Page E7, Byte 0, Bit 2
	 * 
	 */
	@Override
	public void enablePwdSRAMProtection(PassThroughModePWDProtection bitValue)
			throws SmartCardException, IOException {
		/* Read the protection page */
		byte[] newPages = read(protectionPage);

		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 322, (byte) -stringTable[249],
								(short) 106),
						decodeString((short) 1170, (byte) stringTable[80],
								(byte) -stringTable[155])
								+ CustomModules.getUtility().dumpBytes(
										new byte[] { newPages[0] }));

		// The mask 0x0B keeps bits 0, 1 and 3 and clears bit 2 and bits 4-7; for example 0x0F
		// becomes 0x0B, and PWD_SRAM_PROT restores 0x0F.
		newPages[0] = (byte) (newPages[0] & 0x0B);
		newPages[0] = (byte) (newPages[0] | (bitValue.bitValue << 2));

		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 322, (byte) -stringTable[249],
								(short) 106),
						decodeString((short) 866, (byte) stringTable[43],
								(byte) stringTable[163])
								+ CustomModules.getUtility().dumpBytes(
										new byte[] { newPages[0] }));

		writePage(protectionPage, Arrays
				.copyOfRange(newPages, 0, 4), true);
	}

	/**
	 * Enable bit NFC_DIS_SEC1, to disable the NFC access on Sector 1
	 * 
	 * Page E4, Byte 0, Bit 5
	 * 
	 */
	@Override
	public void enableNfcDisSector1(
			NfcDisSec1 bitValue)
			throws SmartCardException, IOException {
		// On anything other than the 2K variant the call returns without reading or writing.
		if (getType() != NTagType.NTAGI2CPLUS_2K) {
			return;
		}
		/* Read the page of NFC_DIS_SEC */
		byte[] newPages = read(nfcDisPage);

		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 322, (byte) -stringTable[249],
								(short) 106),
						decodeString((short) 96, (byte) stringTable[80],
								(byte) stringTable[440])
								+ CustomModules.getUtility().dumpBytes(
										new byte[] { newPages[0] }));

		// The mask 0xDF clears only bit 5, so every other bit of byte 0 is kept; for example 0x21
		// with ACCESS_SECTOR_1 becomes 0x01.
		newPages[0] = (byte) (newPages[0] & 0xDF);
		newPages[0] = (byte) (newPages[0] | (bitValue.bitValue << 5));

		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 322, (byte) -stringTable[249],
								(short) 106),
						decodeString((short) 1206, (byte) stringTable[43],
								(byte) stringTable[521])
								+ CustomModules.getUtility().dumpBytes(
										new byte[] { newPages[0] }));

		writePage(nfcDisPage, Arrays
				.copyOfRange(newPages, 0, 4), true);
	}

	/**
	 * Enable bit PWD_I2C_PROT to enable password authentication on I2C
	 * interface
	 * 
	 * Page E7, Byte 0, Bit [1..0]
	 * 
	 */
	@Override
	public void enablePwdI2CProtection(ProtectionI2C bitValue)
			throws SmartCardException, IOException {
		/* Read the protection page */
		byte[] newPages = read(protectionPage);

		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 322, (byte) -stringTable[249],
								(short) 106),
						decodeString((short) 1170, (byte) stringTable[80],
								(byte) -stringTable[155])
								+ CustomModules.getUtility().dumpBytes(
										new byte[] { newPages[0] }));

		// The mask 0x0C keeps bits 2-3 and clears bits 0-1 and 4-7; the enum value is OR-ed in
		// unshifted, so RWNAK_I2C_PROT turns 0x0F into 0x0E.
		newPages[0] = (byte) (newPages[0] & 0x0C);
		newPages[0] = (byte) (newPages[0] | bitValue.bitValue);

		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 322, (byte) -stringTable[249],
								(short) 106),
						decodeString((short) 553, (byte) stringTable[43],
								(byte) (stringTable[1080] + 1))
								+ CustomModules.getUtility().dumpBytes(
										new byte[] { newPages[0] }));

		writePage(protectionPage, Arrays
				.copyOfRange(newPages, 0, 4), true);
	}

	/**
	 * Protection Bit
	 * 
	 */
	public enum ProtectionI2C {
		/**
		 * Values 0 to 2 are OR-ed unshifted into bits 0-1 of protection byte 0 by
		 * enablePwdI2CProtection.
		 */
		FULL_MEM_I2C_PROT((byte) 0),

		RWR_I2C_PROT((byte) 1),

		RWNAK_I2C_PROT((byte) 2),

		;

		/**
		 * The value of this enum member.
		 */
		byte bitValue = (byte) 0x00;

		/* Private constructor so instances can't be created. */
		ProtectionI2C(byte theBitValue) {
			this.bitValue = theBitValue;
		}
	}

	/**
	 * Protection Bit for ensuring access on SRAM in pass through mode
	 * 
	 */
	public enum PassThroughModePWDProtection {
		/* No Password protection required for SRAM access in Pass through mode */
		NO_PWD_SRAM_PROT((byte) 0),

		/* Password protection required for SRAM access in Pass through mode */
		PWD_SRAM_PROT((byte) 1),

		/**
		 * These values are shifted into bit 2 of protection byte 0 by enablePwdSRAMProtection.
		 */
		;

		/**
		 * The value of this enum member.
		 */
		byte bitValue = (byte) 0x00;

		/* Private constructor so instances can't be created. */
		PassThroughModePWDProtection(byte theBitValue) {
			this.bitValue = theBitValue;
		}
	}

	/**
	 * Nfc Disable Sector 1
	 * 
	 */
	public enum NfcDisSec1 {

		/**
		 * These values are shifted into bit 5 of byte 0 of the NFC-disable page by
		 * enableNfcDisSector1.
		 */
		ACCESS_SECTOR_1((byte) 0),

		NO_ACCESS_SECTOR_1((byte) 1),

		;

		/**
		 * The value of this enum member.
		 */
		byte bitValue = (byte) 0x00;

		/* Private constructor so instances can't be created. */
		NfcDisSec1(byte theBitValue) {
			this.bitValue = theBitValue;
		}
	}

	/**
	 * Password Protection Bit
	 * 
	 */
	public enum PasswordProtectionBit {
		/**
		 * These values are shifted into bit 3 of protection byte 0 by enablePwdProtection2k.
		 */
		NO_PWD_AUTH_2K_PROT((byte) 0),

		PWD_AUTH_2K_PROT((byte) 1),

		;

		/**
		 * The value of this enum member.
		 */
		byte bitValue = (byte) 0x00;

		/* Private constructor so instances can't be created. */
		PasswordProtectionBit(byte theBitValue) {
			this.bitValue = theBitValue;
		}
	}

	
	
	/************************************************************
	 *                     I2C section                          * 
	 ************************************************************/
	@Override
	public void clear() throws SmartCardException, IOException {
		// On 2K both sector 0 and sector 1 are cleared, and then the sector that was selected
		// before the call is selected again; any other type clears only the currently selected
		// sector.
		if (type == NTagType.NTAGI2CPLUS_2K) {
			int sector = currentSector;
			sectorSelect((byte) 0x00);
			super.clearAllPages();
			sectorSelect((byte) 0x01);
			super.clearAllPages();
			sectorSelect((byte) sector);
		} else
			super.clearAllPages();
	}

	
	/**
	 * Switches sectors with a two-step exchange and reloads the page bounds for the new sector;
	 * asking for the sector that is already current does nothing.
	 */
	@Override
	public void sectorSelect(byte SelectedSector)
			throws SmartCardException, IOException {

		// This local copy shadows the field; comparing it with SelectedSector skips the whole
		// exchange when the tag is already there.
		int currentSector = this.currentSector;
		if (currentSector != SelectedSector) {
			if (getType() == NTagType.NTAGI2CPLUS_1K) {
				// 1K accepts sectors 0 and 3, 2K accepts 0, 1 and 3, and any other type skips this
				// validation.
				if (SelectedSector != 0x00 && SelectedSector != 0x03) {
					String errorMessage = decodeString((short) 424,
							(byte) stringTable[948], (short) 58);

					SmartCardException ex = new SmartCardException(errorMessage, 2);
					throw ex;
				}
			} else if (getType() == NTagType.NTAGI2CPLUS_2K) {
				if (SelectedSector != 0x00 && SelectedSector != 0x03
						&& SelectedSector != 0x01) {
					String errorMessage = decodeString((short) 1437,
							(byte) stringTable[948], (byte) stringTable[57]);
					SmartCardException ex = new SmartCardException(errorMessage, 2);
					throw ex;
				}
			}

			// First step is 0xC2 0xFF; an exception here propagates and leaves currentSector
			// unchanged.
			byte[] selectSectorCmd = new byte[] { (byte) 0xC2, (byte) 0xFF };
			transceiveChecked(selectSectorCmd);

			// The second step is the sector number followed by three zero bytes. The field is
			// updated only inside the catch, so if this transceive returns normally currentSector
			// keeps the old sector and the switch below reloads that sector's bounds.
			try {
				byte[] cmdBuf = new byte[] { SelectedSector, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

				transceiveChecked(cmdBuf);

			} catch (Throwable e) {

				// No response to the second step marks the sector as selected
				this.currentSector = SelectedSector;
				
			}

			// On 2K, sector 0 has user pages 0x04-0xE1, sector 3 only 0xF8-0xF9, and sector 1 the
			// full 0x00-0xFF range; readNDEF and writeNDEF continue into sector 1 from its
			// firstUserPage 0x00.
			if (getType() == NTagType.NTAGI2CPLUS_2K) {
				switch (this.currentSector) {
				case 0x00:
					this.firstUserPage = 0x04;
					this.lastUserPage = 0xE1;
					this.maxPage = 0xED;
					this.minPage = 0x00;
					this.minWritablePage = 0x02;
					break;

				case 0x03:
					this.firstUserPage = 0xF8;
					this.lastUserPage = 0xF9;
					this.maxPage = 0xF9;
					this.minPage = 0xF8;
					this.minWritablePage = 0xF8;
					break;

				case 0x01:
					this.firstUserPage = 0x00;
					this.lastUserPage = 0xFF;
					this.maxPage = 0xFF;
					this.minPage = 0x00;
					this.minWritablePage = 0x00;
					break;

				default:
					String errorMessage = decodeString((short) 1437,
							(byte) stringTable[948], (byte) stringTable[57]);
					SmartCardException ex = new SmartCardException(errorMessage, 2);
					throw ex;
				}
			} else if (getType() == NTagType.NTAGI2CPLUS_1K) {

				// 1K has no sector 1, so only sectors 0 and 3 map to bounds and any other value is
				// an error.
				switch (this.currentSector) {
				case 0x00:
					this.firstUserPage = 0x04;
					this.lastUserPage = 0xE1;
					this.maxPage = 0xED;
					this.minPage = 0x00;
					this.minWritablePage = 0x02;
					break;

				case 0x03:
					this.firstUserPage = 0xF8;
					this.lastUserPage = 0xF9;
					this.maxPage = 0xF9;
					this.minPage = 0xF8;
					this.minWritablePage = 0xF8;
					break;

				default:

					String errorMessage = decodeString((short) 424,
							(byte) stringTable[948], (short) 58);
					SmartCardException ex = new SmartCardException(errorMessage, 2);
					throw ex;
				}

			}
		}
	}
	
	/**
	 * Sets the dynamic lock bit that covers a page, working in sector 0 and returning to the
	 * caller's sector afterwards.
	 */
	@Override
	public void lockBlockOfPage(int pageNumber) throws SmartCardException,
			IOException {
		boolean MODIFY_LOCKBYTE = false;
		int offset = 0;

		int currentSector = this.currentSector;
		// On 2K a sector-1 page becomes a linear page number by adding 256, and the upper bound
		// grows by 256 to match.
		if (getType() == NTagType.NTAGI2CPLUS_2K) {
			offset = 256;
			if (this.currentSector == 1)
				pageNumber += 256;
		} 

		// The range check uses the lastUserPage of the sector that is current at call time, before
		// any switch to sector 0; pages below 16 and the lock page itself are refused.
		if (pageNumber == dynamicLockPage || pageNumber < 16 || pageNumber > offset + lastUserPage) {
			String errorMessage = decodeString((short) (offsetBase | 0x101),
					(byte) stringTable[80], (byte) stringTable[948])
					+ lastUserPage
					+ decodeString((short) (offsetBase | 0x313), (byte) stringTable[6],
							(byte) (stringTable[6] | 0x62))
					+ decodeString((short) 950, (byte) stringTable[6],
							(byte) (stringTable[6] | 0x64))
					+ dynamicLockPage;
			SmartCardException ex = new SmartCardException(errorMessage, 2);
			throw ex;

		}

		/* Read the dynamic lock page */
		if (getType() == NTagType.NTAGI2CPLUS_2K) {
			// The lock bytes are in sector 0, so a 2K tag in another sector is switched there now
			// and switched back at the end.
			if (this.currentSector != 0) {
				MODIFY_LOCKBYTE = true;
				sectorSelect((byte) 0x00);

			}
		}
		// A cached lock page is reused without a read, so this and the other lock methods all
		// build on the same bytes.
		if (cachedPageData == null) {
			cachedPageData = read(dynamicLockPage);

		}
		byte[] newPages = Arrays.copyOfRange(cachedPageData, 0,
				cachedPageData.length);

		/* calculate page offset based on block size */
		int blockNumber = (pageNumber - 16) / lockBlockSize;

		/*
		 * calculate byte number and bit position of the page in the 4 lock
		 * bytes
		 */
		int byteNumber = blockNumber / 8;
		// For example on 1K, with 16 pages per bit, page 0x40 gives block (64-16)/16 = 3, byte 0,
		// bit 3, so byte 0 is OR-ed with 0x08; on 2K, page 0x2C in sector 1 becomes 300, which
		// gives block (300-16)/32 = 8, byte 1, bit 0.
		int blockPosition = blockNumber % 8;

		newPages[byteNumber] |= 1 << blockPosition;

		writePage(dynamicLockPage, Arrays.copyOfRange(
				newPages, 0, 4), true);

		// The cache is refreshed before the sector is restored, so a failure while restoring does
		// not lose the new lock bits.
		cachedPageData = newPages;

		if (MODIFY_LOCKBYTE) {
			sectorSelect((byte) currentSector);
		}

		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 322, (byte) -stringTable[249],
								(short) 106),
						decodeString((short) 818, (byte) stringTable[408],
								(byte) stringTable[77])
								+ CustomModules.getUtility().dumpBytes(
										cachedPageData));
	}

	/**
	 * Reports whether the lock bit covering a page is set, using the same page arithmetic and
	 * range check as lockBlockOfPage.
	 */
	@Override
	public boolean isBlockOfPageLocked(int pageNumber)
			throws SmartCardException, IOException {
		int offset = 0;
		boolean MODIFY_LOCKBYTE = false;
		boolean locked = true;

		int currentSector = this.currentSector;
		if (getType() == NTagType.NTAGI2CPLUS_2K) {
			offset = 256;
			if (this.currentSector == 1)
				pageNumber += 256;
		} 

		if (pageNumber == dynamicLockPage || pageNumber < 16 || pageNumber > offset + lastUserPage) {
			String errorMessage = decodeString((short) 1281,
					(byte) stringTable[43], (byte) stringTable[43]) + lastUserPage
					+ decodeString((short) (offsetBase | 0x313), (byte) stringTable[6],
							(byte) (stringTable[6] | 0x62))
					+ decodeString((short) 950, (byte) stringTable[6],
							(byte) (stringTable[6] | 0x64))
					+ dynamicLockPage;
			SmartCardException ex = new SmartCardException(errorMessage, 2);
			throw ex;
		}

		/* read the lock page */
		if (cachedPageData == null) {
			// The sector is switched only when the cache is empty; with a cache the answer comes
			// without touching the tag.
			if (getType() == NTagType.NTAGI2CPLUS_2K) {
				if (this.currentSector != 0) {
					MODIFY_LOCKBYTE = true;
					sectorSelect((byte) 0x00);

				}
			}

			cachedPageData = read(dynamicLockPage);

		}

		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 322, (byte) -stringTable[249],
								(short) 106),
						decodeString((short) (offsetBase | 0x13b),
								(byte) -stringTable[155],
								(byte) offsetBase)
								+ CustomModules.getUtility().dumpBytes(
										cachedPageData));

		byte[] newPages = Arrays.copyOfRange(cachedPageData, 0,
				cachedPageData.length);

		int pageOffset = (pageNumber - 16) / lockBlockSize;
		int byteNumber = pageOffset / 8;

		/* check the page's bit in the lock bytes */
		byte adr = (byte) (1 << (pageOffset % 8));
		// locked stays true only when the page's bit is set; for example with byte 0 = 0x08, 1K
		// page 0x40 (block 3) answers true and page 0x30 (block 2) answers false.
		if ((newPages[byteNumber] & adr) != adr) {
			locked = false;
		}

		if (MODIFY_LOCKBYTE) {
			sectorSelect((byte) currentSector);
		}

		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 322, (byte) -stringTable[249],
								(short) 106),
						decodeString((short) 1563, (byte) -stringTable[155],
								(byte) (stringTable[440] - 1)) + adr);
		return locked;
	}

	/**
	 * Sets a bit in lock byte 2, where each bit covers a wider group of pages than the per-block
	 * bits in bytes 0 and 1.
	 */
	@Override
	public void blockDynamicLocking(int pageNumber) throws SmartCardException,
			IOException {
		boolean MODIFY_LOCKBYTE = false;
		int offset = 0;
		int currentSector = this.currentSector;
		if (getType() == NTagType.NTAGI2CPLUS_2K) {
			offset = 256;
			if (this.currentSector == 1)
				pageNumber += 256;
		}

		if (pageNumber == dynamicLockPage || pageNumber < 16 || pageNumber > offset + lastUserPage) {
			String errorMessage = decodeString((short) (offsetBase | 0x101),
					(byte) stringTable[80], (byte) stringTable[948])
					+ lastUserPage
					+ decodeString((short) (offsetBase | 0x313), (byte) stringTable[6],
							(byte) (stringTable[6] | 0x62))
					+ decodeString((short) 950, (byte) stringTable[6],
							(byte) (stringTable[6] | 0x64))
					+ dynamicLockPage;

			SmartCardException ex = new SmartCardException(errorMessage, 2);
			throw ex;
		}

		/* Read the dynamic lock page */

		if (getType() == NTagType.NTAGI2CPLUS_2K) {
			if (this.currentSector != 0) {
				MODIFY_LOCKBYTE = true;
				sectorSelect((byte) 0x00);

			}
		}
		if (cachedPageData == null) {
			cachedPageData = read(dynamicLockPage);

		}

		byte[] newPages = Arrays.copyOfRange(cachedPageData, 0,
				cachedPageData.length);

		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 322, (byte) -stringTable[249],
								(short) 106),
						decodeString((short) 227, (byte) stringTable[163],
								(byte) stringTable[350])
								+ CustomModules.getUtility().dumpBytes(
										newPages));

		// Each bit covers lockBlockGroup * lockBlockSize pages and always goes into byte 2; for
		// example 1K page 100 gives (100-16)/32 = 2, so byte 2 is OR-ed with 0x04.
		int blockNumber = (pageNumber - 16)
				/ (lockBlockGroup * lockBlockSize);
		int byteNumber = 2;
		int blockPosition = blockNumber % 8;

		newPages[byteNumber] |= 1 << blockPosition;

		writePage(dynamicLockPage, Arrays.copyOfRange(
				newPages, 0, 4), true);
		cachedPageData = newPages;

		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 322, (byte) -stringTable[249],
								(short) 106),
						decodeString((short) 187, (byte) stringTable[108],
								(byte) -stringTable[90])
								+ CustomModules.getUtility().dumpBytes(
										newPages));

		// The caller's sector is restored last, after the write and the cache update.
		if (MODIFY_LOCKBYTE) {
			sectorSelect((byte) currentSector);

		}

	}

	/**
	 * Uses READ (0x30) at configPage and keeps only the first 8 bytes, the configuration page and
	 * the page after it, in cachedBytes; the result is a fresh copy, so callers cannot change the
	 * cache through it.
	 */
	@Override
	public byte[] getConfigBytes() throws SmartCardException, IOException {
		byte[] cmdBuf = new byte[] { 0x30, (byte) configPage };
		if (cachedBytes == null) {
			cachedBytes = Arrays.copyOfRange(transceiveChecked(
					cmdBuf), 0, 8);

		}

		return Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);

	}

	/**
	 * Reads the page after the dynamic lock page, 0xE3 = accessPage, into the same cachedPages the
	 * password methods use, and returns a copy of its first 8 bytes; once cached, the tag is not
	 * read again.
	 */
	@Override
	public byte[] getConfiguration() throws SmartCardException, IOException {
		if (cachedPages == null) {
			cachedPages = read(dynamicLockPage + 1);
			return Arrays.copyOfRange(cachedPages, 0, 8);
		} else {
			return Arrays.copyOfRange(cachedPages, 0, 8);
		}

	}

	/**
	 * dynamicLockPage + 5 is 0xE7, the protection page; it is read on every call and the first
	 * four bytes are returned.
	 */
	@Override
	public byte[] getProtectionBits() throws SmartCardException, IOException {
		return Arrays.copyOfRange(read(dynamicLockPage + 5), 0, 4);

	}

	/**
	 * Needs exactly 8 bytes, written as two pages, and then stores the caller's own array as the
	 * cache, so later edits to newConf by the caller show up in cachedBytes.
	 */
	@Override
	public void writeConfigBytes(byte[] newConf) throws SmartCardException,
			IOException {
		if (newConf.length != 8) {
			String errorMessage = decodeString((short) (offsetBase | 0x21a),
					(byte) stringTable[337], (byte) stringTable[57]);
			SmartCardException ex = new SmartCardException(errorMessage, 2);
			throw ex;
		}

		/* Write the configuration pages */
		writePage(configPage, Arrays.copyOfRange(
				newConf, 0, 4), true);
		writePage(configPage + 1,
				Arrays.copyOfRange(newConf, 4, 8), true);
		cachedBytes = newConf;
	}

	
	/**
	 * The session registers at configPage + 4 are read on every call and never cached; only the
	 * first 8 bytes are returned.
	 */
	@Override
	public byte[] getSessionBytes() throws SmartCardException, IOException {
		byte[] cmdBuf = new byte[] { 0x30, (byte) sessionPage };
		return Arrays.copyOfRange(transceiveChecked(cmdBuf), 0, 8);

	}

	
	/**
	 * Toggles bit 7 of configuration byte 0. Like the other configuration setters, it loads
	 * cachedBytes once through READ, edits a copy, writes only the page that holds the changed
	 * byte and then replaces the cache.
	 */
	@Override
	public void enableSoftResetI2cRepeatedStart(boolean bDisable)
			throws SmartCardException, IOException {
		if (cachedBytes == null) {
			byte[] cmdBuf = new byte[] { 0x30, (byte) configPage };
			cachedBytes = Arrays.copyOfRange(transceiveChecked(
					cmdBuf), 0, 8);
		}
		byte[] newConf = Arrays.copyOfRange(cachedBytes, 0,
				cachedBytes.length);

		if (bDisable) {
			newConf[0] |= (1 << 7);
		} else {
			newConf[0] &= (~(1 << 7));
		}
		/* Write the configuration page */
		writePage(configPage, Arrays.copyOfRange(
				newConf, 0, 4),
				true);
		cachedBytes = newConf;

	}

	
	@Override
	public void enableI2CClockStretching(boolean bDisable)
			throws SmartCardException, IOException {
		if (cachedBytes == null) {
			byte[] cmdBuf = new byte[] { 0x30, (byte) configPage };
			cachedBytes = Arrays.copyOfRange(transceiveChecked(
					cmdBuf), 0, 8);
		}
		byte[] newConf = Arrays.copyOfRange(cachedBytes, 0,
				cachedBytes.length);

		if (bDisable) {
			newConf[5] |= 0x01;
		} else {
			// Turning this off sets all of byte 5 to zero, not only bit 0.
			newConf[5] = (byte) 0;
		}

		// Byte 5 lies in the second configuration page (bytes 4-7), so configPage + 1 is the page
		// written.
		writePage(configPage + 1,
				Arrays.copyOfRange(newConf, 4, 8), true);
		cachedBytes = newConf;

	}

	
	@Override
	public void enablePassMode(boolean bEnable) throws SmartCardException,
			IOException {
		if (cachedBytes == null) {
			byte[] cmdBuf = new byte[] { 0x30, (byte) configPage };
			cachedBytes = Arrays.copyOfRange(transceiveChecked(
					cmdBuf), 0, 8);
		}

		byte[] newConf = Arrays.copyOfRange(cachedBytes, 0,
				cachedBytes.length);

		if (bEnable) {
			// Pass-through mode is bit 6 (0x40) of byte 0; the clear path uses the mask 0xBF to
			// drop only that bit.
			newConf[0] = (byte) (newConf[0] | 0x40);

		} else {
			newConf[0] = (byte) (newConf[0] & 0xBF);

		}

		writePage(configPage, Arrays.copyOfRange(
				newConf, 0, 4), true);
		cachedBytes = newConf;

		// The static flag is set only after the write returns, so a failed write leaves
		// fastWrite's gate unchanged.
		passModeEnabled = bEnable;
	}

	
	@Override
	public void enableSRamMirroring(boolean bEnable) throws SmartCardException,
			IOException {
		if (cachedBytes == null) {
			byte[] cmdBuf = new byte[] { 0x30, (byte) configPage };
			cachedBytes = Arrays.copyOfRange(transceiveChecked(
					cmdBuf), 0, 8);
		}
		byte[] newConf = Arrays.copyOfRange(cachedBytes, 0,
				cachedBytes.length);

		if (bEnable) {
			// SRAM mirroring is bit 1 of byte 0; the mask 0xFD clears only that bit.
			newConf[0] |= (1 << 1);

		} else {
			newConf[0] &= 0xFD;

		}

		writePage(configPage, Arrays.copyOfRange(
				newConf, 0, 4), true);

		cachedBytes = newConf;

	}

	
	/**
	 * Stores the page in configuration byte 2, but refuses while bit 6, the bit enablePassMode
	 * sets, is on in the cached copy; the check comes before the write, so a refusal leaves both
	 * the tag and the cache unchanged.
	 */
	@Override
	public void setSRamMirrorPage(int srampagenum) throws SmartCardException,
			IOException {
		if (cachedBytes == null) {
			byte[] cmdBuf = new byte[] { 0x30, (byte) configPage };
			cachedBytes = Arrays.copyOfRange(transceiveChecked(
					cmdBuf), 0, 8);
		}
		byte[] newConf = Arrays.copyOfRange(cachedBytes, 0,
				cachedBytes.length);

		// The cast keeps only the low 8 bits, so 0x1F8 would be stored as 0xF8.
		newConf[2] = (byte) srampagenum;

		if ((newConf[0] & 0x40) != 0) {
			String errorMessage = decodeString((short) 693,
					(byte) stringTable[1715], (byte) stringTable[15]);
			SmartCardException ex = new SmartCardException(errorMessage, 2);
			throw ex;
		}

		writePage(configPage, Arrays.copyOfRange(
				newConf, 0, 4), true);
		cachedBytes = newConf;

	}

	
	@Override
	public void setConfigFDON(FieldDetectOnOptions fdOnOptions)
			throws SmartCardException, IOException {
		if (cachedBytes == null) {
			byte[] cmdBuf = new byte[] { 0x30, (byte) configPage };
			cachedBytes = Arrays.copyOfRange(transceiveChecked(
					cmdBuf), 0, 8);
		}
		byte[] newConf = Arrays.copyOfRange(cachedBytes, 0,
				cachedBytes.length);

		// Bits 2-3 of byte 0 hold the option: the mask 0xF3 clears them and value << 2 fills them,
		// so 0x0D with value 2 becomes 0x01 and then 0x09.
		newConf[0] &= 0xF3;
		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 322, (byte) -stringTable[249],
								(short) 106),
						decodeString((short) 282, (byte) stringTable[43],
								(byte) stringTable[359])
								+ CustomModules.getUtility().dumpBytes(
										new byte[] { newConf[0] }));
		newConf[0] |= (fdOnOptions.value << 2);

		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 322, (byte) -stringTable[249],
								(short) 106),
						decodeString((short) 1084, (byte) stringTable[43],
								(byte) stringTable[163])
								+ CustomModules.getUtility().dumpBytes(
										new byte[] { newConf[0] }));
		writePage(configPage, Arrays.copyOfRange(
				newConf, 0, 4), true);
		cachedBytes = newConf;

	}

	
	@Override
	public void setConfigFDOFF(FieldDetectOFFOptions fdOffOption)
			throws SmartCardException, IOException {
		if (cachedBytes == null) {
			byte[] cmdBuf = new byte[] { 0x30, (byte) configPage };
			cachedBytes = Arrays.copyOfRange(transceiveChecked(
					cmdBuf), 0, 8);
		}
		byte[] newConf = Arrays.copyOfRange(cachedBytes, 0,
				cachedBytes.length);

		// Bits 4-5 of byte 0 hold the option: the mask 0xCF clears them and value << 4 fills them,
		// so 0x31 with value 1 becomes 0x01 and then 0x11.
		newConf[0] &= 0xCF;
		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 322, (byte) -stringTable[249],
								(short) 106),
						decodeString((short) (offsetBase | 0x590),
								(byte) stringTable[43],
								(byte) offsetBase)
								+ CustomModules.getUtility().dumpBytes(
										new byte[] { newConf[0] }));
		newConf[0] |= (fdOffOption.value << 4);

		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 322, (byte) -stringTable[249],
								(short) 106),
						decodeString((short) 1768, (byte) stringTable[43],
								(byte) stringTable[304])
								+ CustomModules.getUtility().dumpBytes(
										new byte[] { newConf[0] }));

		writePage(configPage, Arrays.copyOfRange(
				newConf, 0, 4), true);
		cachedBytes = newConf;

	}

	
	@Override
	public void enablePassModeDataDirection(boolean bEnable)
			throws SmartCardException, IOException {
		if (cachedBytes == null) {
			byte[] cmdBuf = new byte[] { 0x30, (byte) configPage };
			cachedBytes = Arrays.copyOfRange(transceiveChecked(
					cmdBuf), 0, 8);
		}
		byte[] newConf = Arrays.copyOfRange(cachedBytes, 0,
				cachedBytes.length);

		if (bEnable) {
			// The data direction is bit 0 of byte 0; the mask 0xFE clears only that bit.
			newConf[0] |= 0x01;

		} else {
			newConf[0] &= 0xFE;

		}

		writePage(configPage, Arrays.copyOfRange(
				newConf, 0, 4), true);
		cachedBytes = newConf;

	}

	
	@Override
	public byte[] readFixedSramMirrorData() throws SmartCardException,
			IOException {
		byte[] Data = null;
		byte[] cmdBuf;

		// Issues four READ commands at pages 0xF0, 0xF4, 0xF8 and 0xFC, with the loop ending once
		// the page reaches 0x100, and joins the replies in that order; no sector switch is made
		// first.
		for (int pageNum = 0xF0; pageNum < 0xFF; pageNum = pageNum + 4) {
			cmdBuf = new byte[] { 0x30, (byte) pageNum };
			Data = CustomModules.getUtility().append(new byte[][] { Data, transceiveChecked(cmdBuf) });

		}
		return Data;

	}

	
	@Override
	public void setLastNDEFPage(int lastNdefPage) throws SmartCardException,
			IOException {

		// checkWritablePage runs before the cache is loaded or anything is written; the page
		// number then goes into configuration byte 1.
		checkWritablePage(lastNdefPage);

		if (cachedBytes == null) {
			byte[] cmdBuf = new byte[] { 0x30, (byte) configPage };
			cachedBytes = Arrays.copyOfRange(transceiveChecked(
					cmdBuf), 0, 8);
		}
		byte[] newConf = Arrays.copyOfRange(cachedBytes, 0,
				cachedBytes.length);

		newConf[1] = (byte) lastNdefPage;

		writePage(configPage, Arrays.copyOfRange(
				newConf, 0, 4), true);
		cachedBytes = newConf;

	}

	
	@Override
	public void setWatchDogTimer(byte WDT_LS, byte WDT_MS)
			throws SmartCardException, IOException {
		if (cachedBytes == null) {
			byte[] cmdBuf = new byte[] { 0x30, (byte) configPage };
			cachedBytes = Arrays.copyOfRange(transceiveChecked(
					cmdBuf), 0, 8);

		}
		byte[] newConf = Arrays.copyOfRange(cachedBytes, 0,
				cachedBytes.length);

		// Bytes 3 and 4 fall on either side of the page boundary, so both configuration pages are
		// written, configPage first.
		newConf[3] = WDT_LS;
		newConf[4] = WDT_MS;

		writePage(configPage, Arrays.copyOfRange(
				newConf, 0, 4), true);
		writePage(configPage + 1,
				Arrays.copyOfRange(newConf, 4, 8), true);

		cachedBytes = newConf;

	}

	
	@Override
	public void configRegLock(byte nfc_biterror_cfg)
			throws SmartCardException, IOException {
		if (cachedBytes == null) {
			byte[] cmdBuf = new byte[] { 0x30, (byte) configPage };
			cachedBytes = Arrays.copyOfRange(transceiveChecked(
					cmdBuf), 0, 8);
		}
		byte[] newConf = Arrays.copyOfRange(cachedBytes, 0,
				cachedBytes.length);

		// Byte 6 lies in the second configuration page, so only configPage + 1 is written.
		newConf[6] = nfc_biterror_cfg;

		writePage(configPage + 1,
				Arrays.copyOfRange(newConf, 4, 8), true);

		cachedBytes = newConf;

	}

	/************************************************************
	 *                     NDEF section                         * 
	 ************************************************************/
	@Override
	public INdefMessage readNDEF() throws SmartCardException, IOException,
			FormatException {
		// Reads the NDEF TLV from the user area of sector 0 and continues into sector 1 when the
		// message is larger than sector 0's user area.
		boolean MODIFY_LOCKBYTE = false;
		int currentSector = this.currentSector;
		if (getType() == NTagType.NTAGI2CPLUS_2K) {
			if (this.currentSector != 0) {
				MODIFY_LOCKBYTE = true;
				sectorSelect((byte) 0x00);
			}
		}

		if (!isT2T()) {
			String errorMessage = decodeString((short) 257,
					(byte) stringTable[43], (byte) -stringTable[69]);
			SmartCardException ex = new SmartCardException(errorMessage, 2);
			throw ex;
		}

		// A capability container that cannot be loaded for reading stops the read with error code
		// 2.
		if (!tryLoadCapabilityContainer(true, false)) {
			String errorMessage = decodeString((short) (offsetBase | 0x8a),
					(byte) stringTable[21], (short) 88);
			SmartCardException ex = new SmartCardException(errorMessage, 2);
			throw ex;
		}

		byte[] tagTypeBuf = read(firstUserPage);
		int size = 0;
		// The first user page must start with the NDEF TLV tag 0x03.
		if (tagTypeBuf[0] != 0x03) {
			String errorMessage = decodeString((short) 1712,
					(byte) -stringTable[249], (byte) stringTable[992]);
			SmartCardException ex = new SmartCardException(errorMessage, 2);
			throw ex;
		}
		int dataStart = 0;
		byte[] dataBuffer = new byte[0];
		// A length byte of 0xFF means the length is in the next two bytes, passed to bytesToInt in
		// the order byte 3, byte 2, which mirrors the reversed bytes writeNDEF stores.
		if (tagTypeBuf[1] == (byte) 0xFF) {
			size = CustomModules.getUtility().bytesToInt(new byte[] {
					tagTypeBuf[3], tagTypeBuf[2] });
			modules
					.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							decodeString((short) 322, (byte) -stringTable[249],
									(short) 106),
							decodeString((short) 661, (byte) -stringTable[249],
									(byte) stringTable[108]) + size);
		} else {
			
			size = CustomModules.getUtility()
					.bytesToInt(new byte[] { tagTypeBuf[1] });
		}
		// dataStart is the size of the TLV header: 2 bytes, or 4 when size is 255 or more.
		dataStart = 2;
		if (size >= 255) {
			dataStart = 4;
		}

		// When header plus message exceed the sector-0 user area, (0xE1 + 1 - 0x04) * 4 = 888
		// bytes, every sector-0 user page is read in four-page steps and sector 1 is selected;
		// MODIFY_LOCKBYTE is then forced so the starting sector is restored.
		if ((size + dataStart) > (((lastUserPage + 1) - firstUserPage) * 4)) {
			for (int index = firstUserPage; index <= lastUserPage; index += 4) {
				dataBuffer = CustomModules.getUtility().append(new byte[][] { dataBuffer, read(index) });
			}
			sectorSelect(
					(byte) 0x01);
			MODIFY_LOCKBYTE = true;

		}

		// remainingSize is what is still needed; the loop reads 16-byte chunks from the
		// firstUserPage of whichever sector is now current.
		int remainingSize = size - dataBuffer.length;
		int pageNum = 0;
		for (; pageNum < (remainingSize + dataStart) / 16; pageNum++) {
			dataBuffer = CustomModules.getUtility().append(new byte[][] { dataBuffer, read(firstUserPage + (pageNum * 4))});

		}
		// For example, size 100 in sector 0 gives dataStart 2 and 102 bytes: 6 full reads plus one
		// more for the 6 bytes left over, 112 bytes, from which messageBuf takes bytes 2 to 101.
		if (((remainingSize + dataStart) % 16) > 0) {
			dataBuffer = CustomModules.getUtility().append(new byte[][] { dataBuffer, read(firstUserPage + (pageNum * 4))});
		}

		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 322, (byte) -stringTable[249],
								(short) 106),
						decodeString((short) 909, (byte) -stringTable[249],
								(byte) stringTable[54])
								+ dataBuffer.length);

		byte[] messageBuf = Arrays.copyOfRange(dataBuffer, dataStart,
				size + dataStart);

		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 322, (byte) -stringTable[249],
								(short) 106),
						decodeString((short) 123, (byte) -stringTable[249],
								(byte) stringTable[70])
								+ messageBuf.length);

		// Whether the sector moved for the capability check or for the overflow into sector 1, the
		// starting sector is selected again before the message is built.
		if (MODIFY_LOCKBYTE) {
			sectorSelect((byte) currentSector);

		}

		return new NdefMessage(messageBuf);

	}

	
	/**
	 * Writes the message as an NDEF TLV from firstUserPage of sector 0, continuing into sector 1
	 * when sector 0's user pages run out.
	 */
	@Override
	public void writeNDEF(INdefMessage ndefMessage) throws SmartCardException,
			IOException {
		
		boolean MODIFY_LOCKBYTE = false;
		int currentSector = this.currentSector;
		if (getType() == NTagType.NTAGI2CPLUS_2K) {
			if (this.currentSector != 0) {
				MODIFY_LOCKBYTE = true;
				sectorSelect((byte) 0x00);

			}
		}

		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 322, (byte) -stringTable[249],
								(short) 106),
						decodeString((short) (offsetBase | 0x5b9),
								(byte) (offsetBase | 0x13),
								(byte) stringTable[350])
								+ CustomModules.getUtility().dumpBytes(
										ndefMessage.toByteArray()));
		if (!isT2T()) {
			String errorMessage = decodeString((short) 257,
					(byte) stringTable[43], (byte) -stringTable[69]);
			SmartCardException ex = new SmartCardException(errorMessage, 2);
			throw ex;
		}

		if (!tryLoadCapabilityContainer(false, true)) {
			String errorMessage = decodeString((short) 165,
					(byte) stringTable[1080], (byte) (offsetBase | 0x13));
			SmartCardException ex = new SmartCardException(errorMessage, 2);
			throw ex;
		}

		// Messages longer than maxNdefLength are refused before anything is written, with the
		// limit placed in the error text.
		if (ndefMessage.toByteArray().length > maxNdefLength) {
			String errorMessage = String.format(decodeString((short) 506,
					(byte) -stringTable[249], (byte) stringTable[301]), maxNdefLength);
			SmartCardException ex = new SmartCardException(errorMessage, 2);
			throw ex;
		}
		byte[] lengthBuf;
		// Length field
		if (ndefMessage.toByteArray().length >= CustomModules.getUtility()
				.bytesToInt(new byte[] { (byte) (0xFF) })) {
			// A long message uses the 4-byte header 0x03 0xFF followed by its length as two bytes
			// from intToBytes, reversed.
			lengthBuf = CustomModules.getUtility().append(new byte[][] {
					new byte[] { 0x03, (byte) 0xFF },
					CustomModules.getUtility().reverseBytes(
							CustomModules.getUtility().intToBytes(
									ndefMessage.toByteArray().length, 2)) });
			modules
					.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							decodeString((short) 322,
									(byte) -stringTable[249],
									(short) 106),
							decodeString((short) 940,
									(byte) -stringTable[249],
									(short) 99)
									+ CustomModules.getUtility().dumpBytes(
											lengthBuf));
		} else {
			// Short form is 0x03 followed by the length in one byte; a 20-byte message gives the
			// header 03 14.
			lengthBuf = new byte[] { 0x03, (byte) ndefMessage.toByteArray().length };

		}

		byte[] tempBuf = CustomModules.getUtility().append(new byte[][] {
				lengthBuf, ndefMessage.toByteArray() });

		int index = 0;
		int pageIndex = 0;
		int i = 0;
		// Whole 4-byte pages are written first; when the next page would pass lastUserPage the tag
		// moves to sector 1 and pageIndex restarts at 0, so writing continues from that sector's
		// firstUserPage.
		for (; i < tempBuf.length / 4; i++, pageIndex++, index += 4) {
			if ((firstUserPage + pageIndex) > lastUserPage) {
				sectorSelect((byte) 0x01);
				MODIFY_LOCKBYTE = true;
				pageIndex = 0;
			}
			write(firstUserPage + pageIndex, Arrays.copyOfRange(
					tempBuf, index, index + 4));

		}
		// The last 1-3 bytes become one more page, which copyOfRange pads with zeros; for example
		// a 20-byte message plus a 2-byte header is 22 bytes, so 5 full pages are written and then
		// 2 bytes followed by 2 zeros.
		if ((tempBuf.length % 4) > 0) {
			int length = tempBuf.length % 4;
			tempBuf = Arrays.copyOfRange(tempBuf, tempBuf.length - length,
					tempBuf.length);
			write(firstUserPage + pageIndex, Arrays.copyOfRange(
					tempBuf, 0, 4));

		}

		modules
				.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString((short) 322, (byte) -stringTable[249],
								(short) 106),
						decodeString((short) 1632,
								(byte) (offsetBase | 0x13),
								(byte) -stringTable[69]));

		if (MODIFY_LOCKBYTE) {
			sectorSelect((byte) currentSector);

		}

	}

	
	/**
	 * Needs a capability container that can be both read and written, then clears all pages (both
	 * sectors on 2K) and writes an empty array at firstUserPage; on 2K the work runs in sector 0
	 * and the starting sector is restored.
	 */
	@Override
	public void formatT2T() throws SmartCardException, IOException {
		boolean MODIFY_LOCKBYTE = false;
		int currentSector = this.currentSector;
		if (getType() == NTagType.NTAGI2CPLUS_2K) {
			if (this.currentSector != 0) {
				MODIFY_LOCKBYTE = true;
				sectorSelect((byte) 0x00);
			}
		} 

		if (!tryLoadCapabilityContainer(true, true)) {
			String errorMessage = decodeString((short) -stringTable[130],
					(byte) stringTable[277], (byte) stringTable[192]);
			SmartCardException ex = new SmartCardException(errorMessage, 2);
			throw ex;
		}
		clear();
		byte[] newNdef = new byte[] {};
		write(firstUserPage, newNdef);

		if (MODIFY_LOCKBYTE) {
			sectorSelect((byte) currentSector);

		}

	}

	
	/**
	 * Sector 0 is forced only when nothing is cached yet; any exception, including one from sector
	 * switching, becomes false instead of propagating.
	 */
	@Override
	final boolean tryLoadCapabilityContainer(boolean bReload, boolean bForWrite) {
		int currentSector = this.currentSector;
		boolean MODIFY_LOCKBYTE = false;
		boolean result = false;

		if (cachedCapabilityContainer == null) {
			try
			{
				if (getType() == NTagType.NTAGI2CPLUS_2K) {
					if (this.currentSector != 0) {
						MODIFY_LOCKBYTE = true;
						sectorSelect((byte) 0x00);
					}
				}
				result = super.tryLoadCapabilityContainer(bReload, bForWrite);

				if (MODIFY_LOCKBYTE) {
					sectorSelect((byte) currentSector);
				}
			}
			catch(Exception e)
			{
				result=false;
			}
		} else {

			// With a cached container the base check runs in whatever sector is current, without
			// switching.
			result = super.tryLoadCapabilityContainer(bReload, bForWrite);
		}
		return result;
	}

	
	/**
	 * Runs the base Type 2 check in sector 0 on 2K, restores the previous sector and answers false
	 * for any exception.
	 */
	@Override
	public boolean isT2T() {
		boolean result = false;
		boolean MODIFY_LOCKBYTE = false;
		int currentSector = this.currentSector;
		try
		{
			if (getType() == NTagType.NTAGI2CPLUS_2K) {
				if (this.currentSector != 0x00) {
					MODIFY_LOCKBYTE = true;
					sectorSelect((byte) 0x00);

				}
			} 
			result = super.isT2T();

			if (MODIFY_LOCKBYTE) {
				sectorSelect((byte) currentSector);

			}
		}
		catch(Exception e)
		{
			result=false;
		}
		return result;
	}

	/* Decodes a string from the encoded string table */
	private static String decodeString(short offset, int firstChar, short lengthKey) {
		// Builds length = 110 - lengthKey bytes: the first is firstChar + 32, and each later byte
		// is the previous value plus the table byte read from offset + 4 onward, plus 1. The bytes
		// become characters through the String(byte[], int) constructor with high byte 0, and the
		// result is interned.
		byte[] table = stringTable;
		int length = 110 - lengthKey;
		byte[] chars = new byte[length];
		int last = length - 1;
		int value = firstChar + 32;
		int index = offset + 4;
		int position = 0;
		while (true) {
			chars[position] = (byte) value;
			int next = position + 1;
			if (position == last) {
				return new String(chars, 0).intern();
			}
			value = table[index] + value + 1;
			index++;
			position = next;
		}
	}
}

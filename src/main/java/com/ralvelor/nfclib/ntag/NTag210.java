/*
 * Drives an NTAG210 tag through a reader. The constructor sets the memory layout fields; the
 * methods then send raw tag commands (version, signature, fast read, password auth) and edit
 * configuration pages 16 and 17. The configuration methods share the cachedBytes array: each loads
 * it from page 16 when null, edits a copy, writes 4-byte page slices back, then stores the copy,
 * so later calls build on earlier edits. Once authenticatePwd succeeds, setPageLock skips its
 * password check, and fastRead relies on that check. Error and log texts are built by decodeString
 * from the static byte table.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class NTag210 extends NTag implements INTag210{

	/**
	 * Static, so every instance shares it; each constructor call overwrites it with the factory's
	 * NTAG210 value.
	 */
	static  byte[] cardVersion = null;
	/**
	 * Holds the page 2 bytes that makeCardReadOnly reads; it is filled on the first call and
	 * reused after that.
	 */
	byte lockBytesCache[] = null;
	
	private int staticLockPage = 2;
	/**
	 * Page 18 holds the password and page 19 the PACK. Config pages 16 and 17 hold the eight bytes
	 * that cachedBytes indexes 0-7.
	 */
	int pwdPage = 18;
	int pwdAckPage = 19;
	private int lockPage = 2;
	int configPage = 16;
	
	int defaultPage = 0;
	/**
	 * Decoded once per instance and passed as the key to the ECDSA signature check in
	 * doOriginalityCheck.
	 */
	private String originalityKey=decodeString((byte) 16, 174, (byte) 62);
	/**
	 * Set by authenticatePwd; while it is true, setPageLock returns at once.
	 */
	private boolean authenticated = false;


	NTag210(CustomModules customModules) {
		super(customModules);
		// getCardDetails reports dataStart (80) as total memory and maxNdefLength as user memory,
		// which matches user pages 4-15: 12 pages × 4 bytes = 48.
		dataStart = 80;
		maxNdefLength = 48;
		dataLength = 20;
		rawSize  = 12;
		firstUserPage = 4;
		lastUserPage = 15;
		maxPage = 19;
		type = NTagType.NTAG210;
		deliveryType = decodeString((byte) 46, 636, (byte) 13);
		cardVersion = NTagFactory.sigNTAG210;
	}
	/**
     * This class defines the characteristics of the card
     */
	public class CardDetails{
   	 private NTag210 owner = NTag210.this;
   	 
   	 public int vendorID=-1;
   	 public String cardName="";
   	 public String deliveryType="";
   	 public byte[] uid=null;
   	 public int maxTranscieveLength=-1;
   	 public int totalMemory=-1;
   	 public byte[] version =null;
   	 public int userMemory=0;
   	 public byte[] atqa=null;
   	 public short sak=0;
    }
	
	/**
     * This enum is used to specify the mirror type while calling enableMirroring API
     */
	public enum MirrorType {

		NO_ASCII_MIRROR((byte) 0), 
						UID_ASCII_MIRROR((byte) 1), 
						NFC_CNT_ASCII_MIRROR((byte) 2), 
						UID_NFC_CNT_ASCII_MIRROR((byte) 3);
		private byte code = 0;
		
		MirrorType(byte code) {
			this.code = code;
		}

		/**
		 * enableMirroring shifts this code into bit 6, so UID_ASCII_MIRROR gives 1 << 6 = 0x40.
		 */
		static byte getCode(MirrorType mirrorType) {
			return mirrorType.code;
		}
	}
	/**
	 * Get card details like memory, UID etc
	 */
	@Override
	public CardDetails getCardDetails() {
		
		CardDetails cardDetails = new CardDetails();
 
		cardDetails.userMemory = this.maxNdefLength;
		cardDetails.totalMemory = this.dataStart ;
		cardDetails.version = cardVersion;
		cardDetails.cardName = this.getTagName();
		cardDetails.deliveryType = this.getTagDeliveryType();
		// The literal 04 is octal but equals decimal 4.
		cardDetails.vendorID = 04;
		ProtocolDetails protocolDetail = this.getReader().getProtocolDetails();
		// If the reader has no protocol details, uid and atqa stay null, sak stays 0 and
		// maxTranscieveLength stays -1.
		if (protocolDetail != null) {
			cardDetails.uid = protocolDetail.uid;
			cardDetails.atqa = protocolDetail.atqa;
			cardDetails.sak = protocolDetail.sak;
			cardDetails.maxTranscieveLength = protocolDetail.maxTransceiveLength;

		}
		return cardDetails;
	}
	@Override
	public void programPWDPack(byte[] pwd, byte[] pack) throws SmartCardException, IOException {

		// PWD must be exactly 4 bytes and PACK exactly 2, and this is checked before any page is
		// written.
		if (pwd.length != 4 || pack.length != 2)
			throw new SmartCardException(decodeString((byte) 37, 109, (byte) 106),
					2);

		writePage(pwdPage, pwd, false);
		// copyOfRange pads past the end with zeros, so a 2-byte PACK {p0,p1} is written as the
		// page {p0,p1,0,0}.
		writePage(pwdAckPage, Arrays.copyOfRange(pack, 0, 4), false);
	}
	@Override
	public void enableMirroring(MirrorType mirrorType,int startByte, byte posOfASCIIMirror) throws SmartCardException, IOException {

		// Only these two types change the configuration; any other type returns without reading or
		// writing.
		if (MirrorType.UID_ASCII_MIRROR != mirrorType
				&& MirrorType.NO_ASCII_MIRROR != mirrorType) {
			return;
		}
		if(MirrorType.NO_ASCII_MIRROR != mirrorType){
		// The range checks run only when enabling; disabling accepts any startByte and position.
		if (startByte < 3 || startByte > 0x0C)
			throw new SmartCardException(decodeString((byte) 45, 441, (byte) 65),
					2);

		if (posOfASCIIMirror > 0x03 || posOfASCIIMirror < 0) {
			throw new SmartCardException(
					decodeString((byte) 34, 563, (byte) 52),
					2);
		}
		}
		// update Cfg0
		if (cachedBytes == null) {
			this.cachedBytes = read(configPage);
		}

		byte updatedBytes[] = null;

		updatedBytes = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);

		if (MirrorType.UID_ASCII_MIRROR == mirrorType) {
			// Byte 0 is cleared first so no earlier bits survive. For example, posOfASCIIMirror 2
			// gives 2 << 4 = 0x20, and OR-ing 1 << 6 = 0x40 leaves byte 0 = 0x60.
			updatedBytes[0] = 0;
			// byte 0, bits 4 and up: ASCII mirror position
			updatedBytes[0] = (byte) ((byte)(posOfASCIIMirror << 4) | (updatedBytes[0]));
			// byte 0, bit 6: mirror enable
			updatedBytes[0] = (byte) ((MirrorType.getCode(mirrorType) << 6) | updatedBytes[0]);
			// Write ASCII mirror page
			updatedBytes[2] = (byte) startByte;
		} else if (MirrorType.NO_ASCII_MIRROR == mirrorType) {
			// Disable the mirror
			updatedBytes[0] = 0;
			updatedBytes[2] = 0;
		}

		// Only bytes 0-3 (page 16) are written. The cache is replaced only after the write
		// returns, so a failing write leaves the cache unchanged.
		writePage(configPage, Arrays.copyOfRange(updatedBytes, 0, 4),
				true);

		this.cachedBytes = updatedBytes;
	}
	@Override
	public void setMirrorPage(int mirrorPage) throws SmartCardException, IOException {	

		// Uses the same 3..12 range as enableMirroring; only byte 2 changes, and the rest of page
		// 16 is rewritten from the cache.
		if (mirrorPage < 3 || mirrorPage > 0x0C)
			throw new SmartCardException(decodeString((byte) 45, 441, (byte) 65),
					2);

		// update Cfg0
		if (cachedBytes == null) {
			this.cachedBytes = read(configPage);
		}
		byte updatedBytes[] = null;
		updatedBytes = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
		updatedBytes[2] = (byte) mirrorPage;// Set mirror  start page
		
		writePage(configPage, Arrays.copyOfRange(
				updatedBytes, 0, 4), true);
		this.cachedBytes = updatedBytes;
		
	}

	@Override
	public void enablePasswordProtection(boolean enable,int value) throws SmartCardException, IOException {

		// The value becomes a single byte, so it must lie in 0-255.
		if (value < 0 || value > 0xFF)
			throw new SmartCardException(
					decodeString((byte) 77, 289, (byte) 62),
					2);
		
		// update Cfg0
		if (cachedBytes == null) {
			this.cachedBytes = read(configPage);
			
			
		}
		byte updatedBytes[] = null;	
		updatedBytes = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
		updatedBytes[3] = (byte) value;// Set page from where the card is password protected
		// Page 16 is written before page 17. If the second write throws, the card already has the
		// new start page but cachedBytes still holds the old bytes.
		writePage(configPage, Arrays.copyOfRange(
				updatedBytes, 0, 4), true);
		// Enable password protection

		if (enable) {
			int value2 = 0x80;
			// Enabling sets bit 7 and keeps the other bits of byte 4. Disabling clears the whole
			// byte, including the retry-limit bits 0-2 that setNegativePwdLimit sets.
			updatedBytes[4] = (byte) (updatedBytes[4] | value2);
		} else {
			updatedBytes[4] = 0;
		}

		writePage(configPage + 1, Arrays.copyOfRange(updatedBytes, 4, 8), true);

		this.cachedBytes = updatedBytes;
	}
	

	@Override
	public void setNegativePwdLimit(byte limit) throws SmartCardException, IOException {
		
		if(limit < 0 || limit > 0x07)
			throw new SmartCardException(decodeString((byte) 76, 620, (byte) 51),
					2);
		
		if (cachedBytes == null) {
			this.cachedBytes = read(configPage);
		}
		
		byte[] updatedBytes = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
		// 5th byte  bits 0-2 set the number of retries
		updatedBytes[4] = (byte) ((updatedBytes[4] & 0xF8) | limit);
		
		writePage(configPage + 1,
				Arrays.copyOfRange(updatedBytes, 4, 8), true);

		this.cachedBytes = updatedBytes;
	}
	
	/**
	 * Verifies the originality signature read from the card against its UID.
	 * @throws NoSuchAlgorithmException 
	 */
	@Override
	public boolean doOriginalityCheck() throws NoSuchAlgorithmException, SmartCardException, IOException{
		// readSignature and getUID each query the card before the check, so either can throw
		// first; the result is true only if the crypto module accepts the signature.
		return modules.getCrypto().checkEcdaSignature(originalityKey, readSignature(), this.getUID());
	}

	/**
	 * Authenticates to the tag with a password. The tag replies with its
	 * Password Acknowledge (PACK), which must match the expected value.
	 * @param pwd 4 byte value
	 * @param ack 2 byte value
	 * @throws SmartCardException
	 * @throws IOException
	 */
		
	@Override
	public void authenticatePwd(byte[] pwd, byte[] ack) throws SmartCardException, IOException {

		if (pwd.length != 4) {
			throw new SmartCardException(
					decodeString((byte) 48, baseOffset2 | 0x148, (byte) 57),
					2);
		}
		
		// Opcode 0x1B followed by the 4 password bytes forms a 5-byte command.
		byte authenticateCommand = 0x1B;
		byte command[] = CustomModules.getUtility().append(
				new byte[][] 
						{ { authenticateCommand }, pwd });
	
		byte[] responseData = transceiveChecked(command);

		// A correct reply is exactly 2 bytes and is compared byte for byte with ack, so an ack of
		// any other length fails as a mismatch.
		if (responseData.length != 2) {
			throw new SmartCardException(
					decodeString((byte) 48, 191, (byte) 14),
					1);
		}
		if(!Arrays.equals(responseData, ack)){
			throw new SmartCardException(
					decodeString((byte) 48, 0, (byte) 27),
					1);
		}
		// Reached only after both the length check and the PACK match succeed.
		this.authenticated = true;
		}
	
	@Override
	public byte[] getVersion() throws SmartCardException, IOException {

		// Single-byte command 0x60; the reply is returned unchanged.
		byte command[] = new byte[] { 0x60 };
		byte response[] = transceiveChecked(command);
		return response;

	}
	
	/**
	 * Moves the page from which password protection starts so that it
	 * covers the configuration pages, or so that it lies beyond them.
	 * @param enable true - protect the configuration pages
	 *               false - leave the configuration pages unprotected
	 * @throws SmartCardException 
	 */
	@Override
	public void enableConfigPwdProtection(boolean enable) throws SmartCardException,
			IOException {
		
		// update Cfg0
		if (cachedBytes == null) {
			cachedBytes = read(configPage);
		}
		byte[] updatedBytes = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
		// Byte 3 is read as the page where protection starts. Enabling with a start page of 255
		// lowers it to 16; disabling with 4 raises it to 20, past maxPage 19. Page 16 is written
		// even when the byte is already on the wanted side.
		int pwPageValue = CustomModules.getUtility().bytesToInt(new byte[] { updatedBytes[3] });
		if (enable) {

			if (pwPageValue > configPage)
				updatedBytes[3] = (byte) configPage;
			writePage(configPage, Arrays.copyOfRange(updatedBytes, 0,
					4), true);
		} else {

			if (pwPageValue <= configPage)
				updatedBytes[3] = (byte) (configPage + 4);
			writePage(configPage, Arrays.copyOfRange(updatedBytes, 0,
					4), true);
			
		}
		this.cachedBytes = updatedBytes;

	}
	@Override
	public byte[] readSignature() throws SmartCardException, IOException {
		// Command 0x3C with address 0; the raw reply is returned.
		byte command[] = new byte[] { 0x3C, 0 };
		byte response[] = transceiveChecked(command);
		return response;
	}
	
	/**
	 * Use this command to quickly read a range of pages
	 *  numbered from startpage to endpage. The start and end
	 *  pages are checked against the password protection
	 *  settings before the command is sent.
	 */
	
	@Override
	public byte[] fastRead(int startPage, int endPage) throws SmartCardException, IOException {

		// Only the two bounds are checked, first for range and then against the password start
		// page via setPageLock; pages in between are not checked one by one, and start is not
		// compared with end.
		checkPageIndex(startPage);
		checkPageIndex(endPage);

		setPageLock(startPage, true);
		setPageLock(endPage, true);

		byte[] command = new byte[3];

		// The command is 0x3A, start page, end page, and the reply is returned as is.
		command[0] = (byte) 0x3A;
		command[1] = (byte) startPage;
		command[2] = (byte) endPage;
		byte responseData[] = null;
		responseData = transceiveChecked(command);

		return responseData;

	}

	@Override
	public byte[] getConfigBytes() throws SmartCardException, IOException {
		byte retConfigBytes[] = null;
		// Returns a copy of the first 8 bytes, so changes made by the caller never reach the
		// cache.
		if (cachedBytes == null) {
			this.cachedBytes = read(configPage);
			retConfigBytes = Arrays.copyOfRange(cachedBytes, 0, 8);
		} else {
			retConfigBytes = Arrays.copyOfRange(cachedBytes, 0, 8);
		}
		return retConfigBytes;
	}
	@Override
	public void writeConfigBytes(byte[] configBytes) throws SmartCardException, IOException {

		// Exactly 8 bytes: bytes 0-3 go to page 16 and bytes 4-7 to page 17.
		if(configBytes.length != 8) 
			throw new SmartCardException(decodeString((byte) 47, 508, (byte) 52),
					2);
		
		writePage(configPage, Arrays.copyOfRange(configBytes, 0, 4), true);
		writePage(configPage+1, Arrays.copyOfRange(configBytes, 4, 8), true);
		
		// The cache becomes a copy of the input, and only after both writes return.
		cachedBytes = Arrays.copyOfRange(configBytes, 0, configBytes.length);
	}
	
	@Override
	final void setPageLock(int pageIndex, boolean lock) throws SmartCardException,
			IOException {
		// When authenticated, both the password check and the superclass call are skipped.
		if(authenticated)return;
		if (cachedBytes == null) {
			// Fills the shared config cache with a raw 0x30 read of the config page instead of
			// read().
			this.cachedBytes = transceiveChecked(new byte[] { 0x30,
					(byte) configPage });
		}

		byte updatedBytes[] = null;
		updatedBytes = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
		int pwPageValue = CustomModules.getUtility().bytesToInt(new byte[] { updatedBytes[3] });
		// Any page at or above the start page throws. The lock flag and bit 7 of byte 4 only
		// choose the message; only pages below the start page reach the superclass.
		if (pageIndex >= pwPageValue) {
			if (lock && (updatedBytes[4] & 0x80) == 0x80) { // bit 7: read and write access are password protected
				throw new SmartCardException(
						decodeString((byte) 50, 203, (byte) 9)+pageIndex+decodeString((byte) 0, 0x175, (byte) baseOffset2),
						2);
			} else {
				throw new SmartCardException(
						decodeString((byte) 55, 453, (byte) 9)+pageIndex+decodeString((byte) 0, 0x175, (byte) baseOffset2),
						2);
			}
		}

		super.setPageLock(pageIndex, lock);
	}

	/**
	 * This method locks the card
	 * After making card read only, writing to card or locking pags cannot be performed
	 * WARNING: KINDLY USE THIS METHOD WITH EXTREME CARE. 
	 * AFTER CALLING THIS METHOD THE CARD USABILITY WILL BE LOST
	 * @throws IOException 
	 */
	@Override
	public void makeCardReadOnly() throws SmartCardException, IOException {

		modules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) 46, 566, (byte) 0),
				decodeString((byte) 45, 658, (byte) 19));
		if (lockBytesCache == null) {
			// Page 2 is read once per instance; later calls reuse this copy, because the write
			// below does not update it.
			this.lockBytesCache = read(2);
		}
		byte[] updatedBytes = Arrays.copyOfRange(lockBytesCache, 0,
				lockBytesCache.length);

		// OR keeps any lock bits already set, adding the upper 4 bits of byte 2 and all 8 bits of
		// byte 3.
		updatedBytes[2] = (byte) (updatedBytes[2] | 0xF0);
		updatedBytes[3] = (byte) (updatedBytes[3] | 0xFF);

		writePage(2, Arrays.copyOfRange(updatedBytes, 0, 4), true);
		modules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) 46, 566, (byte) 0),
				decodeString((byte) 87, 679, (byte) 18)+true);
		modules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) 46, 566, (byte) 0),
				decodeString((byte) 76, 224, (byte) 18));

	}
	@Override
	public boolean isPageLocked(int page) throws SmartCardException, IOException {
		// Delegates unchanged to the superclass.
		return super.isPageLocked(page);
	}
	
	/**
     * Below method will lock Static pages
     * and CC Block (Capability Area), then the configuration
     */
	@Override
	public void disableLockingAndConfiguration() throws SmartCardException,IOException {

		// Static pages and the CC page are locked before the configuration; if the first call
		// throws, the configuration is left unlocked.
		lockTheBlockingOfAllStaticPagesAndCCPage();
		lockTheConfiguration();
		
		}
	
	/**
	 * Sets bit 6 of the access configuration byte
	 * to lock the configuration.
     */
	@Override
	public void lockTheConfiguration() throws SmartCardException, IOException {
		// Reads page 17 from the card rather than from cachedBytes, and leaves cachedBytes
		// unchanged.
		byte[] ret = read(configPage+1);
		byte retByte[] = Arrays.copyOfRange(ret, 0, ret.length);
		retByte[0] = (byte) (retByte[0] | 0x40);
		writePage((byte) (configPage+1), Arrays.copyOfRange(
				retByte, 0, 4), true);

	}
	
	/**
	 * Decodes a string of shift + 4 characters from the encoded table.
	 */
	private static String decodeString(byte old, int newByte, int shift) {
		// Builds shift + 4 bytes. The first byte is old + 32, and each following byte comes from
		// the previous one and the next table entry, read from index 683 - newByte onward.
		byte[] tempContainer = encodedTable;
		int length = shift + 4;
		byte [] targetString = new byte[length];
		int resultIndex = length - 1;
		int appendInt = old + 32;
		// For example, newByte 191 starts reading at table index 683 - 191 = 492.
		newByte = 683  - newByte; //start
		int start = 0;
		while(true){
			targetString[start] = (byte)(appendInt);
			if(start == resultIndex) {
				// new String(bytes, 0) maps each byte to a char equal to byte & 0xFF; the result
				// is interned.
				return new String(targetString, 0).intern();
			}
			start++;
			byte toAdd=tempContainer[newByte];
			newByte++;
			// Next value = previous value - table entry - 1; the cast to byte on the next store
			// wraps it to 8 bits.
			appendInt = appendInt-toAdd-1;
		}
		
	}
	/**
	 * Read only by decodeString. As a static final array it is set during class initialization,
	 * before the instance field initializers call decodeString.
	 */
	private static final byte encodedTable[] = new byte[]{
		89, 90, -42, -69, 4, 8, -12, 14, 68, -51, 12, -15, -3, 8, -9, 25, 25, -52, -3, 17,
		-1, -3, -15, -1, 50, -21, -11, 1, -6, 6, 70, -36, -31, -18, 13, 67, -51, -20, 3, -4, 67, -48, -32, 1, -14,
		88, -27, -7, 33, -27, 26, 0, -2, -1, -23, 22, -21, -18, -7, 20, 22, -22, -26, 2, -5, 3, -12, 83, -74, -11,
		82, -42, -46, 20, -12, 2, 4, 67, -13, 11, -66, -3, -1, -3, -12, -5, 18, -2, -11, 6, 68, -87, 20, -12, -10,
		15, -15, 82, -66, -18, 12, 68, -71, -13, 2, 1, 76, -17, -1, -57, 71, -85, 4, 78, -17, -8, -50, -7, 18, -7,
		-56, 4, 14, 68, -49, -32, -5, 9, -12, 10, -7, 0, 77, -74, -6, 77, -66, 64, -78, 3, -10, -1, 2, -4, 81, -81,
		14, -7, 1, 68, -84, 10, -8, -7, 8, 7, 67, -67, -4, 68, -67, -4, -16, -4, 17, -1, -10, 77, -17, 15, -66, -14,
		9, 67, -20, -32, 1, -14, 88, -25, 23, -35, -56, 4, 14, 68, -9, 7, -19, 17, -49, -18, -7, 1, -15, 82, -10, 8,
		-68, -13, 0, 7, -4, 1, -15, 2, 16, -20, 10, -7, 0, 77, -67, -24, 4, 14, -15, 82, -66, -18, 12, 68, -66, -12,
		-1, -4, -9, 17, 0, 53, -28, 8, -12, 10, -6, 6, 70, -49, -18, -7, 1, 68, -29, -10, -1, 2, -4, 81, -49, -18,
		-7, 1, 68, -34, -36, -1, -15, 12, -15, -1, 82, -74, -11, 82, -74, -6, -9, 20, -12, 2, 4, 67, -13, 11, -1,
		-66, -3, -1, -3, -12, -5, 14, 0, 67, -87, 20, -12, -10, 15, -15, 82, -66, -18, 12, 68, -71, -13, 2, 1, 76,
		-17, -5, -53, 71, -85, 4, 78, -17, -20, -38, -51, -20, -13, -5, 11, -10, 12, -15, 82, -34, -53, 0, 11, 2,
		-10, -7, 10, 5, 1, -20, 10, -7, 0, 63, -18, -19, -1, -5, 7, -4, 13, 67, -77, 6, -10, 6, -14, 11, 71, -74,
		-11, 82, -79, -2, -6, 83, -87, 20, -12, 2, 4, 67, -1, -55, -12, -12, 2, 4, 67, -87, 20, -12, -10, 15, -15,
		82, -71, -10, -4, 81, -81, -8, 18, 67, -74, -11, 82, -20, 0, 17, -67, -8, -12, 69, 38, -45, 2, 1, 28, -18,
		-7, 1, 35, -36, -1, -15, 12, -15, -1, 82, -74, -11, 82, -42, -46, 20, -12, 2, 4, 67, -13, 11, -66, -3, -1,
		-3, -12, -5, 18, -2, -11, 6, 68, -87, 20, -12, -10, 15, -15, 82, -66, -18, 12, 68, -71, -13, 2, 1, 76, -17,
		-1, -57, 71, -85, 4, 78, -39, -1, -35, -4, 11, -9, 26, -18, -7, 1, 68, -51, 12, -15, -3, 8, -9, 0, -3, 17,
		-1, -3, -15, -1, -20, 3, -4, -6, -6, 6, 70, -49, -18, -7, 1, 68, 14, -3, -9, 42, -77, 6, -10, 6, -14, 11,
		71, -38, -46, -1, 2, -4, 67, -5, -1, -6, 4, -18, 19, -17, 13, -6, 1, -15, 16, -18, 16, -17, -4, 0, 17, -18,
		0, 17, 0, -22, 15, -16, -2, 14, -3, -10, 12, -6, -1, -10, 16, -19, 16, 1, -3, -19, 1, 12, -14, 16, -3, 0,
		-2, -7, 5, -19, 12, -2, -13, 0, 18, -9, -14, 0, 15, -14, -4, 12, -11, -2, 12, 4, -37, -12, 11, 2, -14, 81,
		-49, -18, -19, -1, -5, 7, -4, 13, 67, -77, 6, -10, 6, -14, 11, 71, -80, -4, 81, -49, -18, -19, -1, -5, 7,
		-4, 13, 67, -34, -35, -9, 74, -77, 6, -10, 6, -14, 11, 71, -74, -11, 82, -79, -2, -6, 83, -87, 20, -12, 2,
		4, 67, -1, -55, -12, -12, 2, 4, 67, -87, 20, -12, -10, 15, -15, 82, -71, -10, -4, 81, -81, -8, 18, 67, -74,
		-11, 82, -20, 0, 17, -67, -8, -12, 83, -66, -14, 9, 67, -81, 14, -3, -9, 74, -74, -11, 82, -18, -6, 21, -67,
		-8, -12, 69, -18, -19, -1, -5, 7, -4, 13, 67, -34, -35, -9, -4, -2, -9, 10, 6, 0, -4, 1, -9, 7, -10, -7, 83,
		-70, -14, -1, 2, -4, 67
	};
	/**
	 * Used in message arguments: 21 | 0x148 = 0x15D = 349 as a table offset, and 21 as a shift,
	 * which gives 25 characters.
	 */
	private static int baseOffset2=21;
}

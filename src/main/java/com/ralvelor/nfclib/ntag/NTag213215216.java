package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.util.Arrays;

/**
 * Implementation for NTag213/NTag215/NTag216 tags. It is also the base class of {@link NTag213F216F}.
 * <p>
 * The methods of this class change NTag213/NTag215/NTag216 family specific card settings.
 */
public class NTag213215216 extends NTag210Card implements INTag213215216 {

	/**
	 * Applied to byte 0 of the default page by makeCardReadOnly; every bit is set.
	 */
	byte lockByteZero = (byte) 0xFF;
	/**
	 * Applied to byte 1 of the default page by makeCardReadOnly; the constructor replaces it per
	 * tag type.
	 */
	byte lockByteOne = (byte) 0x0F;

	/**
	 * Page 2 is read once and reused, and it is not refreshed after makeCardReadOnly writes it.
	 */
	private byte[] page2Cache = null;

	private static final byte[] lookupBytes = {97, -4, 102, 56, -7, 33, -23, 22, -6, 4, -1, -23, 22, -21, -24, 5, 14, 22, -39,
			16, 20, -19, 8, -38, -7, 33, -23, 22, -3, 1, -1, -23, 22, -21, -24, 5, 14, 22, -39, 16, 20, -19, 8, -38, 4,
			8, -12, 14, 68, -51, 12, -15, -3, 8, -9, 25, 25, -52, -3, 17, -1, -3, -15, -1, 50, -21, -11, 1, -6, 6, 70,
			-36, -31, -18, 13, 67, -51, -20, 3, -4, 67, -48, -32, 1, -14, 88, -27, -7, 18, -7, -7, 33, -23, 22, -5, 3,
			-1, -23, 22, -21, -24, 5, 14, 22, -39, 16, 20, -19, 8, -38, -56, 4, 14, 68, -49, -32, -5, 9, -12, 10, -7, 0,
			77, -74, -6, 77, -66, 64, -78, 3, -10, -1, 2, -4, 81, -81, 14, -7, 1, 68, -84, 10, -8, -7, 8, 7, 67, -67,
			-4, 68, -67, -4, -16, -4, 17, -1, -10, 77, -17, 15, -66, -14, 9, 67, -20, -29, -10, -1, 2, -4, 81, -49, -18,
			-7, 1, 68, -34, -36, -1, -15, 12, -15, -1, 82, -74, -11, 82, -74, -6, -9, 20, -12, 2, 4, 67, -13, 11, -1,
			-66, -3, -1, -3, -12, -5, 14, 0, 67, -87, 20, -12, -10, 15, -15, 82, -66, -18, 12, 68, -71, -13, 2, 1, 76,
			-17, -5, -53, 71, -85, 4, 78, -4, 11, -9, 26, -18, -7, 1, 68, -51, 12, -15, -3, 8, -9, 0, -3, 17, -1, -3,
			-15, -1, -7, 33, -23, 22, -6, 4, -1, -22, 21, -21, -17, 7, -7, 33, -23, 22, -3, 1, -1, -22, 21, -21, -17, 7};

	/**
	 * Sets the memory layout for one tag type. NTAG213F and NTAG216F reuse the NTAG213 and NTAG216
	 * layouts, and any other type leaves the fields unset.
	 */
	NTag213215216(CustomModules module, INTag.NTagType type) {
		super(module);
		switch (type) {
		case NTAG213F:			
		case NTAG213:
			dataStart = 180;
			// Gives 168 - 12 - 12 = 144 bytes, which is 36 pages of 4 bytes and matches rawSize.
			maxNdefLength = 168 - 12 - 12;
			dataLength = 39 + 6;
			rawSize = 144 / 4;
			firstUserPage = 4;
			lastUserPage = 39;
			maxPage = 44;
			this.type = type;
			minPage = 2;
			minWritablePage = 2;

			// Only the low four bits of lock byte one are set for this size; NTAG215 uses 0x0 and
			// NTAG216 uses 0x3F.
			lockByteOne = 0x0F;
			// The default page comes right after the last user page, and the config, password and
			// password-ack pages follow it.
			defaultPage = 40;
			pwdPage = 43;
			pwdAckPage = 44;
			configPage = 41;
			if (type == INTag.NTagType.NTAG213) {
				cardVersion = NTagFactory.sigNTAG213;
				deliveryType = decodeString(45, (short) 239, 41);
			}
			else if (type == INTag.NTagType.NTAG213F) {
				cardVersion = NTagFactory.sigNTAG213F;
				deliveryType = decodeString((byte) -NTag213215216.lookupBytes[225], (short) NTag213215216.lookupBytes[121],
						(byte) (NTag213215216.lookupBytes[121] | 0x29));
			}
			break;
		case NTAG215:
			dataStart = 540;
			maxNdefLength = 504;
			dataLength = 135;
			rawSize = 504 / 4;
			firstUserPage = 4;
			lastUserPage = 129;
			maxPage = 134;
			this.type = type;
			minPage = 0x10;
			minWritablePage = 2;

			lockByteOne = 0x0;
			defaultPage = 130;
			pwdPage = 133;
			pwdAckPage = 134;
			configPage = 131;
			cardVersion = NTagFactory.sigNTAG215;
			deliveryType = decodeString(45, (short) 173, 41);
			break;
		case NTAG216F: 
		case NTAG216:
			dataStart = 924;
			maxNdefLength = 888;
			dataLength = (231);
			rawSize = ((888) / 4);
			firstUserPage = (4);
			lastUserPage = (225);
			maxPage = (230);
			this.type = type;
			minPage = (0x10);
			minWritablePage = 2;

			lockByteOne = 0x3F;
			defaultPage = 226;
			pwdPage = 229;
			pwdAckPage = 230;
			configPage = 227;
			if (type == INTag.NTagType.NTAG216)
			{
				cardVersion = NTagFactory.sigNTAG216;
				deliveryType = decodeString(45, (short) 259, 41);
			}
			else if (type == INTag.NTagType.NTAG216F)
			{
				cardVersion = NTagFactory.sigNTAG216FVariantB;
				deliveryType = decodeString((byte) -NTag213215216.lookupBytes[225], (short) NTag213215216.lookupBytes[50], 41);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Gets the details of the card like UID, ATQA etc.
	 * {@link NTag210.CardDetails}
	 */
	@Override
	public NTag210.CardDetails getCardDetails() {
		NTag210.CardDetails details = new NTag210.CardDetails();
		// User memory is the NDEF capacity, and total memory is dataStart.
		details.userMemory = maxNdefLength;
		details.totalMemory = dataStart;
		details.version = cardVersion;
		details.cardName = getTagName();
		details.deliveryType = getTagDeliveryType();
		details.vendorID = 0x04;
		ProtocolDetails pd = getReader().getProtocolDetails();
		// Without protocol details, the UID, ATQA, SAK and transceive length stay at their
		// defaults.
		if (pd != null) {
			details.uid = pd.uid;
			details.atqa = pd.atqa;
			details.sak = pd.sak;
			details.maxTranscieveLength = pd.maxTransceiveLength;
		}
		return details;
	}

	/**
	 * Reads the NFC counter.
	 * 
	 * @return NFC counter value
	 * @throws SmartCardException - Thrown if there are exceptions in protocol while sending APDU.
	 * @throws IOException - Thrown if communication to the device has failed.
	 */
	@Override
	public int counterRead() throws SmartCardException, IOException {
		int counterValue;
		byte offset = 2;
		// Command 0x39 reads the counter with index 2, which is the NFC counter.
		byte command[] = { (byte) 0x39, offset };
		byte[] out = transceiveChecked(command);
		counterValue = CustomModules.getUtility().bytesToInt(out);
		return counterValue;
	}

	/**
	 * Enables or disables the NFC counter (bit 0x10 of byte 4 of the
	 * configuration pages).
	 * 
	 * @param isNeeded - <code>true</code> to enable the NFC counter,
	 *        <code>false</code> to disable it.
	 * @throws SmartCardException - Thrown if there are exceptions in protocol while sending APDU.
	 * @throws IOException - Thrown if communication to the device has failed.
	 */
	@Override
	public void enableCounter(boolean isNeeded) throws SmartCardException, IOException {
		// The cache holds both configuration pages (8 bytes) and is filled by the first setter
		// that runs.
		if (cachedBytes == null) {
			cachedBytes = read(configPage);
		}
		// The work is done on a copy, so the cache changes only after the write succeeds.
		byte[] tempBuff = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
		if (isNeeded) {
			tempBuff[4] |= (byte) 0x10;
		} else {
			tempBuff[4] &= (byte) 0xEF;
		}
		// Only the second configuration page (bytes 4 to 7) is written.
		writePage(configPage + 1, Arrays.copyOfRange(tempBuff, 4, 8), true);
		cachedBytes = tempBuff;
	}

	/**
	 * Enables ASCII mirroring of the given type, starting at the given page
	 * and byte. {@code NO_ASCII_MIRROR} disables mirroring.
	 * 
	 * @param mirrorType - the kind of data that is mirrored.
	 * @param page - this is the page number from which the mirroring is enabled.
	 * @param byteNum - this is the byte number (0 to 3) of the page from which the
	 *        mirroring is enabled.
	 * @throws SmartCardException - Thrown if the byte number or page is out of range,
	 *         or if there are exceptions in protocol while sending APDU.
	 * @throws IOException - Thrown if communication to the device has failed.
	 */
	@Override
	public void enableMirroring(NTag210.MirrorType mirrorType, int page,byte byteNum) throws SmartCardException, IOException {

		// The byte position is checked before any tag access, so a bad value costs no read.
		if (byteNum > (byte) (0x03) || byteNum < (byte) (0x0)) {
			throw new SmartCardException(decodeString((byte) NTag213215216.lookupBytes[119], (short) 153, (byte) -NTag213215216.lookupBytes[225]), 2);
		}
		if (cachedBytes == null) {
			cachedBytes = read(configPage);
		}

		byte[] tempBuff = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
		int rawLength = 0;
		int wildPart = 0;
		switch (mirrorType) {
		case UID_NFC_CNT_ASCII_MIRROR:
			// The UID takes 14 ASCII characters and the counter takes 6; the combined form adds
			// one separator, giving 14 + 7.
			rawLength = 14 + 7 + byteNum;
			break;
		case UID_ASCII_MIRROR:
			rawLength = 14 + byteNum;
			break;
		case NFC_CNT_ASCII_MIRROR:
			rawLength = 6 + byteNum;
			break;
		case NO_ASCII_MIRROR:
			rawLength = 0;
			break;
		default:
			// An unhandled mirror type returns without writing anything.
			return;
		}

	
		if (rawLength != 0) {

			wildPart = rawLength / 4;
			// This rounds up to whole pages. For example, a UID starting at byte 3 gives 17
			// characters, which is 4 + 1 = 5 pages.
			int mirrorLength = wildPart + ((rawLength % 4 > 0) ? 1 : 0);
			// The mirror must start at page 3 or later and must end no later than maxPage. The
			// message shows the highest valid start page.
			if (page < 3 || (page + mirrorLength) > (maxPage)) {
				byte messageKey = (byte) NTag213215216.lookupBytes[121];
				throw new SmartCardException(NTag213215216.decodeString(messageKey, (short) (messageKey | 0x62), 42)
						+ ((maxPage) - mirrorLength), 2);
			}

			// Only the modulation bit 0x04 is kept; the mirror type, the byte position and every
			// other bit of byte 0 are cleared.
			tempBuff[0] &= 0x04;
			tempBuff[0] |= NTag210.MirrorType.getCode(mirrorType) << 6;
			tempBuff[0] |= byteNum << 4;

			tempBuff[2] = (byte) (page);

		} else {
			tempBuff[0] &= 0x04;
			tempBuff[2] = 0x0;
		}

		// Only the first configuration page is written, and the cache is updated only after the
		// write.
		writePage(configPage, Arrays.copyOfRange(tempBuff, 0, 4), true);
		cachedBytes = tempBuff;
	}

	/**
	 * Enables or disables the modulation setting (bit 0x04 of byte 0 of the
	 * configuration page).
	 * 
	 * @param isNeeded - <code>true</code> to enable modulation <br>
	 *        <code>false</code>to disable modulation
	 * @throws SmartCardException - Thrown if there are exceptions in protocol while sending APDU.
	 * @throws IOException - Thrown if communication to the device has failed.
	 */
	@Override
	public void enableModulation(boolean isNeeded) throws SmartCardException, IOException {
		if (cachedBytes == null) {
			cachedBytes = read(configPage);
		}

		byte[] tempBuff = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
		if (isNeeded) {
			tempBuff[0] |= 0x04;
		} else {
			// The result is truncated back to a byte, so only bit 0x04 is cleared.
			tempBuff[0] &= 0xFB;
		}
		writePage(configPage, Arrays.copyOfRange(tempBuff, 0, 4), true);
		cachedBytes = tempBuff;
	}

	/**
	 * Enables or disables password protection for the NFC counter (bit 0x08
	 * of byte 4 of the configuration pages).
	 * 
	 * @param isNeeded - <code>true</code> enables password protection for NFC counter. <br>
	 *        <code>false</code> disables password protection for NFC counter.
	 * @throws SmartCardException - Thrown if there are exceptions in protocol while sending APDU.
	 * @throws IOException - Thrown if communication to the device has failed.
	 */
	@Override
	public void enableCounterPwdProtection(boolean isNeeded) throws SmartCardException, IOException {
		if (cachedBytes == null) {
			cachedBytes = read(configPage);
		}

		byte[] tempBuff = Arrays.copyOfRange(cachedBytes, 0, cachedBytes.length);
		if (isNeeded) {
			tempBuff[4] |= (byte) 0x08;
		} else {
			tempBuff[4] &= (byte) 0xF7;
		}
		// Only the second configuration page holds this bit.
		writePage(configPage + 1, Arrays.copyOfRange(tempBuff, 4, 8), true);
		cachedBytes = tempBuff;
	}

	/**
	 * Sets the ReadOnly mode for all pages. It performs two write operations:
	 * one sets bytes 2 & 3 of page 2 and the other sets the first two bytes
	 * of the default page with the lock byte values.
	 */
	@Override
	public void makeCardReadOnly() throws SmartCardException, IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(62, (short) 176, 41), decodeString(43, (short) 198, 42));
		// Page 2 bytes 2 and 3 are ORed, so lock bits already set are never cleared.
		if (page2Cache == null) {
			page2Cache = read(2);
		}
		byte[] tempBuff = Arrays.copyOfRange(page2Cache, 0, page2Cache.length);
		tempBuff[2] |= (byte) 0xF0;
		tempBuff[3] |= (byte) 0xFF;
		// Page 2 is written first; if the default-page write fails afterwards, only the page 2
		// bits are set.
		writePage(2, Arrays.copyOfRange(tempBuff, 0, 4), true);
		// The default-page cache is reused and is not refreshed after this write.
		if (cachedPageData == null) {
			cachedPageData = read(defaultPage);
		}
		tempBuff = Arrays.copyOfRange(cachedPageData, 0, cachedPageData.length);
		tempBuff[0] |= lockByteZero;
		tempBuff[1] |= lockByteOne;
		writePage(defaultPage, Arrays.copyOfRange(tempBuff, 0, 4), true);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(62, (short) 176, 41), (decodeString(44, (short) 219, (byte) NTag213215216.lookupBytes[121])) + (true));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(62, (short) 176, 41), (decodeString(44, (short) NTag213215216.lookupBytes[5],
				(byte) NTag213215216.lookupBytes[196])));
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
		// This always reads fresh data, unlike the cached setters.
		tempBuff = read(defaultPage);
		tempBuff = Arrays.copyOfRange(tempBuff, 0, tempBuff.length);
		// Types other than these three leave byte 2 unchanged, but the page is still written back.
		if(type == INTag.NTagType.NTAG213){
			tempBuff[2] |= 0x3F;
			}else if(type == INTag.NTagType.NTAG215){
			tempBuff[2] |= 0x0F;
			}else if(type == INTag.NTagType.NTAG216){
			tempBuff[2] |= 0x7F;
			}
		writePage(defaultPage, Arrays.copyOfRange(tempBuff, 0, 4), true);
	}

	// Decodes a string from the lookup table.
	private static String decodeString(int lengthKey, short startKey, int seedKey) {
		int length = 66 - lengthKey;
		int lookupPos = 262 - startKey;
		int value = 119 - seedKey;
		int bufferPos = -1;
		byte[] table = lookupBytes;
		byte[] buffer = new byte[length];
		int lastPos = length - 1;
		while (true) {
			bufferPos++;
			buffer[bufferPos] = (byte) value;
			if (bufferPos == lastPos) {
				return new String(buffer, 0).intern();
			}
			lookupPos++;
			value = value - table[lookupPos] - 1;
		}
	}
}

package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.util.Arrays;

/***** Card interface implementation **/
class NTag210Card extends NTag210 implements INTag210Alias {
	
	/**
	 * Cached copy of page 2 (static lock bytes), read once by makeCardReadOnly and reused
	 * afterwards.
	 */
	private byte[] configPage2 = null;
	
	private int pageStep = 2;
	
	/**
	 * Number of consecutive user pages that one dynamic lock bit covers.
	 */
	int pagesPerBit = 0;
	/**
	 * Number of lock bits that one block-locking bit in DLOCK byte 2 covers.
	 */
	int bitGroup = 0;
	int dynamicLockPage = 0;
	
	private static int keySeed = 121;
	private static final byte[] encodedData = new byte[]{69,77,12,77,-3,-7,13,-13,-67,52,-11,16,4,-7,10,-24,-24,53,4,-16,2,4,16,2,-49,22,12,0,7,-5,-69,37,32,19,-12,-66,52,21,-2,5,-66,49,33,0,15,-87,28,8,-17,8,44,5,-10,10,-73,81,-7,-68,50,19,8,0,-67,75,12,-81,81,1,0,15,-87,82,1,6,2,-8,-5,12,-5,-67,72,11,5,-80,82,-13,8,0,-67,67,5,2,16,-11,16,2,-81,72,14,-1,0,-75,19,7,-20,86,-3,-77,14,-10,71,21,-19,11,11,-15,7,7,-5,50,19,8,0,-67,48,35,-77,2,5,-10,10,-25,19,8,0,-67,52,-11,16,4,-7,10,1,4,-16,2,4,16,2,8,-32,28,-25,3,1,2,24,-21,22,19,8,-19,-21,23,27,39,-1,0,10,0,7,-5,-69,36,44,5,-10,10,-73,81,-7,-68,50,19,8,0,-67,53,35,-17,21,3,0,-81,75,12,-81,81,1,0,15,-87,82,1,6,2,-8,-5,12,-5,-67,72,11,5,-80,82,-13,8,0,-67,67,5,2,16,-11,16,2,-81,72,14,-1,0,-75,19,7,-20,86,-3,-77};
	
	NTag210Card(CustomModules modules) {
		super(modules);
		
		maxNdefLength = 164;
		dataStart = 128;
		dataLength = 41;
		rawSize = 32;
		firstUserPage = 4;
		lastUserPage = 35;
		maxPage = 40;
		type = NTagType.NTAG210;
		
		pagesPerBit = 2;
		bitGroup = 2;
		dynamicLockPage = 36;
		pwdPage = 39;
		pwdAckPage = 40;
		configPage = 37;
		// The delivery type is built once, from the static table, when the object is created.
		deliveryType = decodeString((byte)encodedData[6], (byte)(keySeed & 0xAF), (short)0x90);
		cardVersion = NTagFactory.sigNTAG212;
	}
	
	@Override
	public CardDetails getCardDetails() {
		CardDetails cardDetails = new CardDetails();
		cardDetails.userMemory = this.dataStart;
		cardDetails.totalMemory = this.maxNdefLength;
		cardDetails.version = cardVersion;
		cardDetails.cardName = getTagName();
		cardDetails.deliveryType = this.getTagDeliveryType();
		cardDetails.vendorID = 4;
		ProtocolDetails details = this.getReader().getProtocolDetails();
		if(details != null) {
			cardDetails.uid = details.uid;
			cardDetails.atqa = details.atqa;
			cardDetails.sak = details.sak;
			cardDetails.maxTranscieveLength = details.maxTransceiveLength;
		}
		return cardDetails;
	}
	
	/***** Lock Methods **/
	/**
	 * API to lock a block of User Memory pages.
	 *
	 * @param pageNo page no. inside the block of user data that is to be locked
	 *
	 * @throws SmartCardException
	 * @throws IOException
	 */
	public void lockBlockOfPage(int pageNo) throws SmartCardException, IOException {
		
		// Only pages 16 to lastUserPage are covered by dynamic lock bits, and the dynamic lock
		// page itself is refused.
		if ((pageNo == dynamicLockPage) || (pageNo < 0x10 ) || (pageNo > lastUserPage)) {
			throw new SmartCardException(decodeString((short)0x37, (byte)encodedData[17], (short)(encodedData[50] + 1)) + lastUserPage + decodeString((byte)encodedData[47], (byte)-encodedData[45], (short)103) + decodeString((byte)encodedData[73], (byte)-encodedData[45], (short)114) + dynamicLockPage, 2);
		}
		
		// The dynamic lock page is read once and then cached, so later calls OR into the last
		// known state without another read.
		if (cachedPageData == null) {
			cachedPageData = read(dynamicLockPage);
		}
		
		// Compute the byte no. inside the Dynamic Lock bytes (DLOCK)
		byte[] buffer = Arrays.copyOfRange(cachedPageData, 0, cachedPageData.length);
		// Two pages share one bit. Example: page 20 gives byteNo 2, so idx is 0 and bit 2 is set;
		// page 35 gives 9, so idx is 1 and bit 1 is set.
		int byteNo = (pageNo - 0x10) / pagesPerBit;
		int idx = byteNo / 8;

		// Compute the bit no. inside that byte
		int bitPos = byteNo % 8;

		// Then lock the bit at above computed position
		buffer[idx] = (byte) (buffer[idx] | (1 << bitPos));

		// Only the first 4 bytes go back, because a page write is exactly one page long.
		writePage(dynamicLockPage, Arrays.copyOfRange(buffer, 0, 4), true);
		// The cache is updated only after writePage returns, so a failed write leaves the old
		// cached state in place.
		cachedPageData = buffer;
	}
	
	/**
	 * API to read the lock status of a page.
	 * @param pageAddress page no. whose lock status is needed
	 * @return true if page is locked else false.
	 */
	@Override
	public boolean isPageLocked(int pageAddress)  throws SmartCardException, IOException {

		// Pages 3 to 15 use the static lock bits handled by the superclass. Every other page goes
		// to the dynamic check, which throws when the page is out of range.
		if (pageAddress <= 0x0F && pageAddress >= 3) {
			return super.isPageLocked(pageAddress);
		} else {
			return isBlockOfPageLocked(pageAddress);
		}
	}
	
	/**
	 * This method returns the lock status of the block of pages containing a page.
	 * @param pageNo index of the page, the lock status of which is needed
	 * @return lock status of a page
	 * @throws SmartCardException
	 * @throws IOException
	 */
	public boolean isBlockOfPageLocked(int pageNo)  throws SmartCardException, IOException {
		
		boolean retVal = false;
		if ((pageNo == dynamicLockPage) || (pageNo < 0x10 ) || (pageNo > lastUserPage)) {
			throw new SmartCardException(decodeString((byte)encodedData[110], (byte)encodedData[9], (short)0xA0) + lastUserPage + decodeString((byte)encodedData[47], (byte)-encodedData[45], (short)103) + decodeString((byte)encodedData[73], (byte)-encodedData[45], (short)114) + dynamicLockPage, 2);
		}
		
		if (cachedPageData == null) {
			cachedPageData = read(dynamicLockPage); 
		}
		
		// Compute the byte no. inside the Dynamic Lock bytes (DLOCK)
		byte[] buffer = Arrays.copyOfRange(cachedPageData, 0, cachedPageData.length);
		// This uses the same mapping as lockBlockOfPage, so a page reads back the bit that locking
		// it set.
		int byteNo = (pageNo - 0x10)/pagesPerBit;
		int idx = byteNo / 8;
		
		// Compute the bit no. inside that byte
		int bitPos = byteNo % 8;
		
		// Check the bit at above computed position
		byte b = (byte) (1 << bitPos);
		if((buffer[idx] & b) == b){
			retVal = true;
		}
		return retVal;
	}
	
	/**
	 * This method will disable the locking of a block of pages indefinitely
	 * @param pageNo page no. inside the block whose locking is to be disabled
	 * @throws SmartCardException
	 * @throws IOException
	 */
	public void blockDynamicLocking(int pageNo) throws SmartCardException, IOException {
		
		if ((pageNo == dynamicLockPage) || (pageNo < 0x10 ) || (pageNo > lastUserPage)) {
			throw new SmartCardException(decodeString((short)0x37, (byte)encodedData[17], (short)(encodedData[50] + 1)) + lastUserPage + decodeString((byte)encodedData[47], (byte)-encodedData[45], (short)103) + decodeString((byte)encodedData[73], (byte)-encodedData[45], (short)114) + dynamicLockPage, 2);
		}
		
		if (cachedPageData == null) {
			cachedPageData = read(dynamicLockPage);
		}
			
		// Compute the byte no. inside the Dynamic Lock bytes (DLOCK)
		byte[] buffer = Arrays.copyOfRange(cachedPageData, 0, cachedPageData.length);
		// One block bit covers bitGroup * pagesPerBit = 4 pages. Example: page 35 gives (35 - 16)
		// / 4 = 4, which is bit 4 of DLOCK byte 2.
		int byteNo = (pageNo - 0x10)/(bitGroup * pagesPerBit);
			
		// Compute the bit no. inside that byte
		int bitPos = byteNo;
			
		// Then lock the bit at above computed position
		buffer[2] = (byte) (buffer[2] | (1 << bitPos));
		writePage(dynamicLockPage, Arrays.copyOfRange(buffer, 0, 4), true);
		
		cachedPageData = buffer;
	}
	
	/**
	 * This method will lock all the pages of the Card so that no more writing is possible further.
	 * First it sets the Static Lock Bytes (SLOCK) of page 2
	 * and then the lock bits in the dynamic lock page.
	 * @throws SmartCardException
	 * @throws IOException
	 */
	@Override
	public void makeCardReadOnly() throws SmartCardException, IOException {
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte)encodedData[27], (byte)(encodedData[27] | 0x29), (short)((byte)(encodedData[27] | 0x29) + 1)), decodeString((byte)encodedData[33], 42, (short)-encodedData[104]));
		
		if (configPage2 == null) {
			configPage2 = read(2);
		}
		byte [] buffer = Arrays.copyOfRange(configPage2, 0, lockBytesCache.length);
		// Sets every static lock bit in bytes 2 and 3 of page 2 and keeps the bits already set in
		// the other bytes.
		buffer[2] = (byte) (buffer[2] | (0xF0));
		buffer[3] = (byte) (buffer[3] | (0xFF));
		writePage(2, Arrays.copyOfRange(buffer, 0, 4), true);
		
		// Lock bits in the dynamic lock page
		if (cachedPageData == null) {
			cachedPageData = read(dynamicLockPage); 
		}
		byte[] staticBuffer = Arrays.copyOfRange(cachedPageData, 0, cachedPageData.length);
		// All of byte 0 plus bits 0 and 1 of byte 1 cover lock bits 0 to 9, which are pages 16 to
		// 35 at two pages per bit.
		staticBuffer[0] = (byte) (staticBuffer[0] | (0xFF));
		staticBuffer[1] = (byte) (staticBuffer[1] | (0x03));
		
		// staticBuffer is stored back into cachedPageData once the write returns, so the cache
		// holds the locked state.
		writePage(dynamicLockPage, Arrays.copyOfRange(staticBuffer, 0, 4), true);
		cachedPageData = staticBuffer;
		
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte)encodedData[27], (byte)(encodedData[27] | 0x29), (short)((byte)(encodedData[27] | 0x29) + 1)), decodeString((byte)(encodedData[33] - 1), (byte)encodedData[27], (short)encodedData[99]) + "true");
 		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte)encodedData[27], (byte)(encodedData[27] | 0x29), (short)((byte)(encodedData[27] | 0x29) + 1)), decodeString((byte)(encodedData[33] - 1), (byte)encodedData[81], (short)(encodedData[81] | 0x70)));
	}

	/**
	 * This method blocks further locking of all static pages, the CC page
	 * and all dynamic pages, and then locks the configuration.
	 * @throws SmartCardException
	 * @throws IOException 
	 */
	@Override
	public void disableLockingAndConfiguration() throws SmartCardException, IOException {
 		// First block the locking of all the pages
		this.lockTheBlockingOfAllStaticPagesAndCCPage();
		// Blocking is written before the configuration is locked, so the order of these calls
		// matters.
		this.lockTheBlockingOfAllDynamicPages();
		// Next lock the reconfiguration of the card
		this.lockTheConfiguration();
	}
	
	private static String decodeString(short seed1, int seed2, short seed3)
	  {
	    byte[] byteEncodedString = encodedData;
	    // The output length is seed1 + 4 bytes, and each byte is derived step by step from the
	    // table.
	    byte[] output = new byte[seed1 + 4];
	    int i = 0;
	    seed3 = (short)(seed3 + 4);
	    for (int operatedChar = 119 - seed2;; operatedChar += byteEncodedString[seed3] - 2)
	    {
	      seed3 = (short)(seed3 + 1);
	      output[i] = ((byte)operatedChar);
	      if (i == output.length - 1) {
	        break;
	      }
	      i++;
	    }
	    return new String(output, 0).intern();
	  }
	
	
	public void lockTheBlockingOfAllDynamicPages() throws SmartCardException, IOException {
		
		// This always reads fresh from the card and neither reads nor updates cachedPageData.
		byte[] buf = read(dynamicLockPage);
		byte[] buffer = Arrays.copyOfRange(buf, 0, buf.length);

		// Set the bits that block the locking of the dynamic pages
		buffer[2] = (byte) (buffer[2] | ((0x1F)));

		writePage(dynamicLockPage, Arrays.copyOfRange(buffer, 0, 4), true);
	}
	
}

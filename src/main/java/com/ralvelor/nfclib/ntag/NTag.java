/*
 * Shared page-level operations for NTag-family Type 2 tags, sent through a transceive module:
 * 16-byte reads with command 0x30, 4-byte page writes with 0xA2, setting static lock bits in page
 * 2, and reading or writing an NDEF TLV that starts at the first user page. All tag traffic passes
 * through transceiveChecked, which logs each exchange and turns a known single-byte error reply
 * into a SmartCardException. Subclasses fill the page bounds, type and size fields, and read and
 * the write helpers check page numbers against those bounds. The lock page and the capability
 * container page are cached after their first read, and the lock methods update that cache after
 * each confirmed write.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessage;
import com.ralvelor.nfclib.sysinterfaces.ILogger.LogLevel;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;

/**
 * Abstract class used for common operations among all NTag types.
 */
public abstract class NTag implements INTag 
{

	/**
	 * Supplies the logger, the byte utility and the transceive channel used by every tag
	 * operation.
	 */
	protected CustomModules modules;
	/**
	 * Starts as NTAG203; getTagName and getUID branch on it, so a subclass must set it before
	 * those calls.
	 */
	NTagType type = NTagType.NTAG203;

	int dataStart = 0x000;

	/**
	 * writeNDEF rejects any message longer than this, so with the default of 0 every non-empty
	 * message is refused until a subclass sets it.
	 */
	int maxNdefLength = 0;

	int dataLength = 0;

	int rawSize = 0;

	/**
	 * Start of the NDEF TLV for readNDEF, writeNDEF and formatT2T, and the lower end of the range
	 * that clear zeroes.
	 */
	int firstUserPage = 0;

	int lastUserPage = 0;

	/**
	 * Upper bound, inclusive, for both checkPageIndex and checkWritablePage.
	 */
	int maxPage = 0;

	/**
	 * Lower bound, inclusive, for reads only. Writes use minWritablePage instead.
	 */
	int minPage = 0;

	/**
	 * Lowest page the write paths accept, so page 2, which holds the lock bytes, can be written
	 * while pages 0 and 1 cannot.
	 */
	int minWritablePage = 2;

	/**
	 * Page holding the capability container; isT2T reads it on every call, while
	 * tryLoadCapabilityContainer reads it only once.
	 */
	private int ccPageIndex = 3;

	/**
	 * Returned unchanged by getTagDeliveryType, so it stays empty unless a subclass assigns it.
	 */
	String deliveryType = "";
	
	
	/**
	 * Page whose bytes 2 and 3 carry the static lock bits used by lockPage, blockStaticLocking and
	 * isPageLocked.
	 */
	private int lockPageIndex = 2;

	/**
	 * Set to true only by getUID when the first UID byte is 0x04, and never reset to false
	 * afterwards.
	 */
	private boolean nxpChecked = false;

	byte[] cachedBytes = null;
	
	/**
	 * Full reply from the last read of the lock page, or the last modified copy written back to
	 * it; null until the first lock-related call.
	 */
	private byte[] cachedLockBytes = null;

	/**
	 * Reply from the first successful read of the capability container page; once set it is not
	 * read again.
	 */
	byte[] cachedCapabilityContainer = null;

	byte[] cachedPageData = null;

	/**
	 * Package-private, so only subclasses in this package create tags, and each one supplies its
	 * own page geometry.
	 */
	NTag(CustomModules modules) 
	{
		this.modules = modules;
	}

	/**
	 * Sends a raw command and logs both the command and the reply. A one-byte reply whose value is
	 * a key in errorMessages becomes a SmartCardException with code 0, except 0x0A, which the tag
	 * sends as the acknowledgement of a write and which is returned to the caller.
	 */
	final byte[] transceiveChecked(byte [] data) throws SmartCardException, IOException 
	{
		modules.getLogger().log(LogLevel.DEBUG, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), decodeString((byte) encodedStrings[74], (short) (encodedStrings[74] | 0x18), (byte) (baseOffset | 0x44)) + modules.getUtility().dumpBytes(data));
		byte[] result = modules.getTransceive().apduExchange(data);
		modules.getLogger().log(LogLevel.DEBUG, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), decodeString((byte) encodedStrings[196], (short) 1349, (byte) (baseOffset | 0x42)) + modules.getUtility().dumpBytes(result));

		// Replies of any other length, such as a 16-byte read, are returned unchanged even if
		// their first byte equals an error key.
		if (result.length == 1) 
		{
			if(errorMessages.containsKey(result[0]) && result[0]!=(byte) 0x0A) 
			{
				modules.getLogger().log(LogLevel.INFO, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), decodeString((byte) encodedStrings[408], (short) 726, (byte) -encodedStrings[1103]));
				throw new SmartCardException((String) errorMessages.get(result[0]), 0);
			}
		}
		return result;
	}

	/**
	 * Delegates to the transceive module, so the reader is whatever that module is connected to.
	 */
	@Override
	public IReader getReader() 
	{
		return modules.getTransceive().getReader();
	}

	/**
	 * Accepts page numbers in the inclusive range minPage to maxPage and throws with code 2
	 * otherwise; the message is formatted with the four bound fields.
	 */
	final void checkPageIndex(int pageNo) throws SmartCardException 
	{
		if (pageNo > maxPage || pageNo < minPage) 
		{
			String errMsg = String.format(decodeString((byte) encodedStrings[408], (short) 1046, (byte) encodedStrings[193]), maxPage, minPage, firstUserPage, lastUserPage);
			throw new SmartCardException(errMsg, 2);
		}
	}

	/**
	 * Same check as checkPageIndex, except that the lower bound is minWritablePage, so the write
	 * paths can reach pages that reads reject and the other way round.
	 */
	final void checkWritablePage(int pageNo) throws SmartCardException 
	{
		if (pageNo > maxPage || pageNo < minWritablePage) 
		{
			String errMsg = String.format(decodeString((byte) encodedStrings[408], (short) 1046, (byte) encodedStrings[193]),
					minWritablePage, maxPage, firstUserPage, lastUserPage);
			throw new SmartCardException(errMsg, 2);
		}
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.ntag.INTag#getFirstUserpage()
	 */
	@Override
	public int getFirstUserpage() 
	{
		return firstUserPage;
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.ntag.INTag#getLastUserPage()
	 */
	@Override
	public int getLastUserPage() 
	{
		return lastUserPage;
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.ntag.INTag#getTagName()
	 */
	@Override
	public String getTagName() 
	{
		// Looks the current type up in the static tagNames map; EnumMap.get returns null for a
		// type that has no entry.
		return tagNames.get(getType());
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.ntag.INTag#getType()
	 */
	@Override
	public NTagType getType() 
	{
		return type;
	}
	
	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.ntag.INTag#lockPage(int)
	 */
	@Override
	public void lockPage(int lockPageNo) throws SmartCardException, IOException 
	{
		// Sets one static lock bit for a page from 3 to 15 and writes the lock page back with a
		// read-back check.
		modules.getLogger().log(LogLevel.DEBUG, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), decodeString((byte) encodedStrings[80], (short) 919, (byte) encodedStrings[1069]) + lockPageNo);

		// Pages outside 3 to 15 have no static lock bit here and are rejected with code 2.
		if(lockPageNo>15 || lockPageNo<3)
			throw new SmartCardException(decodeString((byte) (baseOffset | 0xb), (short) (baseOffset | 0x30d), (byte) encodedStrings[31]), (byte)0x02);
		
		if(cachedLockBytes == null )			
			cachedLockBytes = read(lockPageIndex);
		
		// Works on a copy so the cache is left unchanged if writePage throws.
		byte[] modifiedLockBytes = Arrays.copyOfRange(cachedLockBytes, 0, cachedLockBytes.length);

		// Pages 3 to 7 map to bits 3 to 7 of byte 2. For page 5 the shift is 3 + (5 - 3) = 5, so
		// the mask is 0x20.
		if(lockPageNo<=7){
			int p = 1;			
			modifiedLockBytes[2] = (byte) (modifiedLockBytes[2]|(byte)(p<<(3+(lockPageNo-3))));
						
		}else{
			
			int p =1;
			// Pages 8 to 15 map to bits 0 to 7 of byte 3. For page 10 the mask is 1 << 2 = 0x04,
			// and for page 15 it is 0x80, which becomes -128 as a byte but ORs the same way.
			modifiedLockBytes[3] = (byte) (modifiedLockBytes[3]|(byte)(p<<(lockPageNo-8)));			
			
		}
		
		// A read returns 16 bytes, so only the first four bytes, which belong to the lock page
		// itself, are written.
		writePage(lockPageIndex, Arrays.copyOfRange(modifiedLockBytes, 0, 4), true);
		// The cache is replaced only after the confirmed write, so it matches the tag as last seen
		// by this object.
		cachedLockBytes = modifiedLockBytes;
		
		modules.getLogger().log(LogLevel.DEBUG, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), decodeString((byte) encodedStrings[80], (short) (encodedStrings[80] | 0x474), (byte) ((encodedStrings[80] | 0x474) & 0x1df)));
	}

	@Override
	public void blockStaticLocking(int lockPageNo) throws SmartCardException,
			IOException {
		// Sets one block-locking bit in byte 2 of the lock page, each bit covering a group of
		// pages, and then writes the page back with confirmation.
		modules.getLogger().log(LogLevel.DEBUG, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), decodeString((byte) encodedStrings[538], (short) (baseOffset | 0x199), (byte) encodedStrings[1]) + lockPageNo);

		// Uses the same 3 to 15 page range as lockPage and throws with code 2 outside it.
		if(lockPageNo>15 || lockPageNo<3)
			throw new SmartCardException(decodeString((byte) encodedStrings[538], (short) -encodedStrings[1103], (byte) encodedStrings[26]), (byte)0x02);
		
		if(cachedLockBytes == null )			
			cachedLockBytes = read(lockPageIndex);
		
		byte[] modifiedLockBytes = Arrays.copyOfRange(cachedLockBytes, 0, cachedLockBytes.length);

		// Page 3 maps to bit 0 (0x01) of byte 2.
		if(lockPageNo==3)
		{			
			int p = 1;			
			modifiedLockBytes[2] = (byte) (modifiedLockBytes[2]|(byte)(p));
						
		}
		else if(lockPageNo <= 9 && lockPageNo >3)
		{			
			int p = 2;			
			modifiedLockBytes[2] = (byte) (modifiedLockBytes[2]|(byte)(p));
						
		}
		else
		{			
			// Pages 10 to 15 share bit 2 (0x04).
			int p = 4;			
			modifiedLockBytes[2] = (byte) (modifiedLockBytes[2]|(byte)(p));
						
		}
		
		// Only the four lock-page bytes are written, and the cache is updated after the read-back
		// matches.
		writePage(lockPageIndex, Arrays.copyOfRange(modifiedLockBytes, 0, 4), true);
		cachedLockBytes = modifiedLockBytes;
		
		modules.getLogger().log(LogLevel.DEBUG, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), decodeString((byte) encodedStrings[538], (short) (baseOffset | 0xd9), (byte) encodedStrings[604]));
		
	}
	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.ntag.INTag#isPageLocked(int)
	 */
	@Override
	public boolean isPageLocked(int lockPageNo) throws SmartCardException, IOException 
	{
		// Tests the same bit that lockPage sets for the page, using the cached lock bytes. Changes
		// made to the tag by other means after the first read are therefore not reflected.
		modules.getLogger().log(LogLevel.DEBUG, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), decodeString((byte) encodedStrings[15], (short) (baseOffset | 0x1c0), (byte) encodedStrings[0]) + lockPageNo);
		boolean isFirstBitSet = true;
		
		// Pages outside 3 to 15 report unlocked without touching the tag, which is why write and
		// clear treat them as writable.
		if(lockPageNo>15 || lockPageNo<3)
			return false;
		
		if(cachedLockBytes == null )			
			cachedLockBytes = read(lockPageIndex);
		
		byte[] modifiedLockBytes = Arrays.copyOfRange(cachedLockBytes, 0, cachedLockBytes.length);
		
		if(lockPageNo<=7){
			int p = 1;
			// Masks byte 2 with 1 << page for pages 3 to 7. For page 7 the mask 0x80 becomes byte
			// -128, and because both sides of the comparison are cast to byte, a set bit still
			// compares equal.
			int res = (byte)(modifiedLockBytes[2]&(byte)(p<<(3+(lockPageNo-3))));
			if(res!=(byte)(p<<(3+(lockPageNo-3)))){
				isFirstBitSet=false;
			}						
		}else{
			
			int p =1;
			// Pages 8 to 15 test bit page - 8 of byte 3. For page 9 the mask is 0x02.
			int res = (byte)(modifiedLockBytes[3]&(byte)(p<<(lockPageNo-8)));		
			if(res!=(byte)(p<<(lockPageNo-8))){
				isFirstBitSet=false;
			}
		}
		
		return isFirstBitSet;		
	}
	
	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.ntag.INTag#read(int)
	 */
	@Override
	public byte[] read(int pageNo) throws SmartCardException, IOException 
	{
		// After the bounds check it sends READ (0x30) for the page and returns the tag's reply,
		// which holds four consecutive pages starting at pageNo.
		modules.getLogger().log(LogLevel.DEBUG, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), decodeString((byte) encodedStrings[11], (short) (baseOffset | 0x180), (byte) 91) + pageNo);
		checkPageIndex(pageNo);
		return transceiveChecked(new byte[] { (byte) 0x30, (byte) pageNo });		
	}

	@Override
	public INdefMessage readNDEF() throws SmartCardException, IOException,
			FormatException 
	{
		// Requires the capability container to start with 0xE1 and to be loadable before reading
		// the TLV. Either failure throws with code 2.
		if(!isT2T())
			throw new SmartCardException(decodeString((byte) encodedStrings[302], (short) 388, (byte) 91), (byte) 0x02);
		
		if(!tryLoadCapabilityContainer(true, false))
			throw new SmartCardException(decodeString((byte) encodedStrings[196], (short) 328, (byte) 95), (byte) 0x02);

		byte[] ccPage = read(firstUserPage);

		// The first user page must begin with TLV tag 0x03, the NDEF message tag; any other first
		// byte is refused.
		boolean valid = ccPage[0] == (byte) 0x03;
		if (!valid) 
		{
			throw new SmartCardException(decodeString((byte) -encodedStrings[78], (short) 974, (byte) (baseOffset | 0x1b)), (byte) 0x02);
		}

		int length = 0;
		// A length byte of 0xFF marks the three-byte length form. Bytes 3 and 2 are passed to
		// bytesToInt in that order, which mirrors the reverseBytes that writeNDEF applies to the
		// length it writes.
		if (ccPage[1] == (byte) 0xFF) 
		{
			length = modules.getUtility().bytesToInt(
					new byte[] { ccPage[3], ccPage[2] });
			modules.getLogger().log(LogLevel.DEBUG, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), decodeString((byte) -encodedStrings[78], (short) 664, (byte) encodedStrings[604]) + length);

		} 
		else 
		{

			length = modules.getUtility().bytesToInt(new byte[] { ccPage[1] });
		}

		// Header size is 4 bytes (0x03, 0xFF and two length bytes) or 2 bytes (0x03 and one length
		// byte). This relies on lengths of 255 or more being in the long form, which is how
		// writeNDEF encodes them.
		int msgDataOffset = (length >= 255) ? 4 : 2;
		byte[] contents = null;
		int index = 0;

		// Counts full 16-byte reads, and each read covers four pages, so the next read starts
		// index << 2 pages later. For length 40 with a 2-byte header, 42 / 16 = 2 reads cover
		// pages first and first+4, and the remainder of 10 adds a third read at first+8.
		int noOfPages = ((length + msgDataOffset) / 16);

		for (index = 0; index < noOfPages; index++) 
		{
			contents = modules.getUtility().append(new byte[][] { contents,
					read(firstUserPage + (index << 2)) });
		}

		// A partial last block still costs a full 16-byte read; with length 0 this is the only
		// read, because 2 % 16 > 0.
		if (((length + msgDataOffset) % 16) > 0) 
		{
			contents = modules.getUtility().append(new byte[][] { contents,
					read(firstUserPage + (index << 2)) });
		}

		// Drops the header and any trailing bytes, so for the 40-byte example the 48 bytes read
		// are cut to bytes 2 to 41.
		contents = Arrays.copyOfRange(contents, msgDataOffset, (length + msgDataOffset));
		INdefMessage message = new NdefMessage(contents);		
		return message;
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.ntag.INTag#write(int, byte[])
	 */
	@Override
	public void write(int pageNo, byte[] data) throws SmartCardException,IOException 
	{
		// Public single-page write: it validates the data and the page, runs the setPageLock hook,
		// refuses a page reported as locked, and then sends WRITE (0xA2).
		modules.getLogger().log(LogLevel.DEBUG, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), decodeString((byte) encodedStrings[26], (short) (encodedStrings[26] | 0x3b4), (byte) 90) + pageNo + decodeString((byte) encodedStrings[64], (short) (baseOffset | 0x45a), (byte) (baseOffset | 0x4f))
				+ modules.getUtility().dumpBytes(data));

		// Exactly four bytes, one page, are required; null or any other length throws with code 2.
		if (data == null || data.length != 4) 
		{
			throw new SmartCardException(decodeString((byte) encodedStrings[202], (short) 513, (byte) encodedStrings[753]), (byte) 0x02);
		}
		checkWritablePage(pageNo);
		
		setPageLock(pageNo,false);
		
		// Only pages 3 to 15 can be reported as locked, so this refusal applies only to them.
		if(this.isPageLocked(pageNo)){
			throw new SmartCardException(decodeString((byte) encodedStrings[408], (short) 281, (byte) (baseOffset | 0x50)) + pageNo + decodeString((byte) encodedStrings[1069], (short) 541, (byte) -encodedStrings[573]), (byte) 0x02);
		}
		
		// The frame is six bytes, 0xA2, the page and four data bytes; the tag's 0x0A
		// acknowledgement passes through transceiveChecked.
		transceiveChecked(modules.getUtility().append(
				new byte[][] { { (byte) 0xA2, (byte) pageNo }, data }));
		modules.getLogger().log(LogLevel.DEBUG, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), decodeString((byte) encodedStrings[26], (short) (encodedStrings[26] | 0x11d), (byte) 95));
	}
	
	/**
	 * Internal write used for the lock page: it skips the locked-page check, and when confirm is
	 * true it reads the page back and compares.
	 */
	final void writePage(int pageNo, byte[] data, boolean confirm) throws SmartCardException, IOException 
	{
		modules.getLogger().log(LogLevel.DEBUG, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), decodeString((byte) encodedStrings[26], (short) (encodedStrings[26] | 0x3b4), (byte) 90) + pageNo + decodeString((byte) encodedStrings[64], (short) (baseOffset | 0x45a), (byte) (baseOffset | 0x4f))
				+ modules.getUtility().dumpBytes(data));

		checkWritablePage(pageNo);
		setPageLock(pageNo,false);		
		
		
		// Checked after the page range, so a bad page number is reported before a bad length.
		if (data.length != 4) 
		{
			throw new SmartCardException(decodeString((byte) encodedStrings[202], (short) 513, (byte) encodedStrings[753]), (byte) 0x02);
		}
		modules.getLogger().log(LogLevel.DEBUG, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), decodeString((byte) encodedStrings[87], (short) (encodedStrings[87] | 0x261), (byte) encodedStrings[106])
				+ modules.getUtility().dumpBytes(data));

		transceiveChecked(modules.getUtility().append(
				new byte[][] { { (byte) 0xA2, (byte) pageNo }, data }));
		
		if (confirm) 
		{
			// The read-back uses transceiveChecked directly and keeps only the first four of the
			// returned bytes, the page just written.
			byte[] actual = Arrays.copyOfRange(transceiveChecked(new byte[] { (byte) 0x30, (byte) pageNo }), 0, 4);
			modules.getLogger().log(LogLevel.DEBUG, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), decodeString((byte) encodedStrings[87], (short) (baseOffset | 0x4c6), (byte) -encodedStrings[101]) + modules.getUtility().dumpBytes(actual));

			// A mismatch throws with code 2 even though the WRITE has already reached the tag, so
			// callers update their caches only after this returns.
			if (!Arrays.equals(data, actual)) 
			{
				throw new SmartCardException(decodeString((byte) baseOffset, (short) ((byte) baseOffset | 0x2de), (byte) encodedStrings[757]), (byte) 0x02);
			}
		}
		modules.getLogger().log(LogLevel.DEBUG, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), decodeString((byte) encodedStrings[26], (short) (encodedStrings[26] | 0x11d), (byte) 95));
	}

	@Override
	public void writeNDEF(INdefMessage message) throws SmartCardException, IOException 
	{
		// Encodes the message as an NDEF TLV and writes it page by page from firstUserPage through
		// write, so every page gets the range and lock checks.
		modules.getLogger().log(LogLevel.DEBUG, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), decodeString((byte) encodedStrings[26], (short) (encodedStrings[26] | 0x527), (byte) encodedStrings[168]) + modules.getUtility().dumpBytes(message.toByteArray()));

		if(!isT2T())
			throw new SmartCardException(decodeString((byte) encodedStrings[302], (short) 388, (byte) 91), (byte) 0x02);
		
		// The capability container must be loadable; the message size is then checked against
		// maxNdefLength.
		if(!tryLoadCapabilityContainer(false, true))
			throw new SmartCardException(decodeString((byte) baseOffset, (short) ((byte) baseOffset | 0x112), (byte) 94), (byte) 0x02);

		if (message.toByteArray().length > maxNdefLength) 
		{
			throw new SmartCardException(String.format(decodeString((byte) -encodedStrings[78], (short) 582, (byte) encodedStrings[223]), maxNdefLength), (byte) 0x02);
		}

		byte[] header = null;

		// The long form is chosen when the length reaches the value bytesToInt returns for the
		// single byte 0xFF, matching the 255 threshold readNDEF uses.
		if (message.toByteArray().length >= modules.getUtility().bytesToInt(new byte[] { (byte) 0xFF })) 
		{
			byte[] data = { 0x03, (byte) 0xFF};
			// Two-byte length, reversed after intToBytes, giving the 4-byte header 0x03, 0xFF and
			// the two length bytes that readNDEF reads back.
			byte[] length = modules.getUtility().reverseBytes(modules.getUtility().intToBytes(message.toByteArray().length, 2));
			header = modules.getUtility().append(new byte[][] { data, length });
			modules.getLogger().log(LogLevel.DEBUG, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), decodeString((byte) -encodedStrings[78], (short) (baseOffset | 0x303), (byte) (baseOffset | 0x4a)) + modules.getUtility().dumpBytes(header));
		} 
		else 
		{
			// Short form, 0x03 followed by a single length byte.
			header = new byte[] { 0x03,(byte)message.toByteArray().length };
		}

		byte[] fullData = modules.getUtility().append(new byte[][] { header,message.toByteArray() });

		int index = 0;
		int position = 0;
		// Full pages first. A 13-byte message with a 2-byte header gives 15 bytes, so three full
		// pages are written and 3 bytes remain.
		int noOfPages = fullData.length / 4;
		for (index = 0; index < noOfPages; index++) 
		{
			write(firstUserPage + index, Arrays.copyOfRange(fullData, position, position + 4));
			position += 4;
		}

		// The remainder goes into one zero-padded page; in the 15-byte example the page at
		// firstUserPage + 3 receives the last 3 bytes and a 0x00.
		int extraBytes = fullData.length % 4;
		if (extraBytes > 0) 
		{
			byte[] data = Arrays.copyOfRange(fullData, fullData.length- extraBytes, fullData.length);

			byte[] dataToWrite = new byte[4];
			System.arraycopy(data, 0, dataToWrite, 0, data.length);
			// After the loop, index equals the number of full pages, so this is the page right
			// after them.
			write(index + firstUserPage, Arrays.copyOfRange(dataToWrite, 0, 4));
		}
		modules.getLogger().log(LogLevel.DEBUG, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), decodeString((byte) encodedStrings[26], (short) (encodedStrings[26] | 0x570), (byte) 91));
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.ntag.INTag#clear()
	 */
	@Override
	public void clear() throws SmartCardException, IOException 
	{
		// Writes zeros to every user page that isPageLocked does not report as locked, skipping
		// the rest instead of failing on them.
		byte[] initialData = new byte[4];
		for (int index = firstUserPage; index <= lastUserPage; index++) 
		{
			if(!this.isPageLocked(index))
				write(index, initialData);
		}
	}

	/**
	 * Has no lock test of its own, but each call to write still refuses locked pages, so it throws
	 * at the first locked page in the range.
	 */
	final void clearAllPages() throws SmartCardException, IOException 
	{
		byte[] initialData = new byte[4];
		for (int index = firstUserPage; index <= lastUserPage; index++) 
		{
			write(index, initialData);
		}
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.ntag.INTag#getUID()
	 */
	@Override
	public byte[] getUID() throws SmartCardException, IOException 
	{
		// Page 0 is read, and the 16-byte reply covers pages 0 to 3, from which the UID bytes are
		// taken.
		byte[] bytes = read(0x0000);
		
		if(bytes[0] == (byte)0x04){
			nxpChecked = true;
		}
					
		// The two I2C 2K types return bytes 0 to 6 as one run. All other types return bytes 0 to 2
		// and then 4 to 7, skipping byte 3, so the UID is 7 bytes either way.
		if(this.getType() == NTagType.NTAGI2C2K || this.getType() == NTagType.NTAGI2CPLUS_2K){
		
		byte[] uid = modules.getUtility().append(new byte[][] {
				Arrays.copyOfRange(bytes, 0, 4),
				Arrays.copyOfRange(bytes, 4, 7) });
		return uid;
	}else{
		byte[] uid = modules.getUtility().append(new byte[][] {
				Arrays.copyOfRange(bytes, 0, 3),
				Arrays.copyOfRange(bytes, 4, 8) });
		return uid;
		}
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.ntag.INTag#isNXP()
	 */
	@Override
	public boolean isNXP() 
	{
		// Errors from getUID are logged and swallowed, so on failure the result is the flag as
		// last set, or false if it was never set.
		try {
			getUID();
		} catch (IOException e) {
			modules.getLogger().log(LogLevel.ERROR, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), e.getMessage(), e);
		} catch (SmartCardException e) {
			modules.getLogger().log(LogLevel.ERROR, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), e.getMessage(), e);
		}
		return nxpChecked;
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.ntag.INTag#formatT2T()
	 */
	@Override
	public void formatT2T() throws SmartCardException, IOException 
	{
		// Needs a loadable capability container, then zeroes unlocked user pages and writes an
		// empty NDEF TLV (0x03, 0x00) followed by the 0xFE terminator TLV.
		if(!tryLoadCapabilityContainer(true, true))
		{
			throw new SmartCardException(decodeString((byte) encodedStrings[371], (short) 192, (byte) (baseOffset | 0x1b)), (byte) 0x02);
		}
		clear();
		write(firstUserPage, new byte[] { (byte)0x03,(byte)0x00, (byte)0xFE,(byte)0x00});
	}

	/**
	 * Returns true when the capability container is already cached or can be read now; errors are
	 * logged and give false. Neither parameter affects the result.
	 */
	boolean tryLoadCapabilityContainer(boolean isFormat, boolean isWrite) 
	{
		boolean tryLoadCCStatus = false;
		try {
			if (cachedCapabilityContainer == null) 
			{
				cachedCapabilityContainer = read(ccPageIndex);
			}
			tryLoadCCStatus = true;
		} catch (SmartCardException e) {
			modules.getLogger().log(LogLevel.ERROR, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), e.getMessage(), e);
		} catch (IOException e) {
			modules.getLogger().log(LogLevel.ERROR, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), e.getMessage(), e);
		}
		return tryLoadCCStatus;
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.ntag.INTag#isT2T()
	 */
	@Override
	public boolean isT2T() 
	{
		// Reads the capability container page on every call, without the cache, and reports true
		// only when its first byte is 0xE1. Read errors are logged and give false.
		boolean isT2T = false;
		try {
			byte[] cc = read(ccPageIndex);
			if (cc[0] == (byte) 0xE1) 
			{
				isT2T = true;
			}
		} catch (SmartCardException e) {
			modules.getLogger().log(LogLevel.ERROR, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), e.getMessage(), e);
		} catch (IOException e) {
			modules.getLogger().log(LogLevel.ERROR, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), e.getMessage(), e);
		}
		return isT2T;
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.ntag.INTag#writeOTPBytes(byte[])
	 */
	@Override
	public void writeOTPBytes(byte[] data) throws Exception  
	{
		// Writes page 3 directly through transceiveChecked, bypassing the page range check, the
		// setPageLock hook and the lock check; a wrong length raises a plain Exception.
		if (data.length != 4) 
		{
			throw new Exception(decodeString((byte) encodedStrings[202], (short) 1226, (byte) encodedStrings[753]));
		}
		transceiveChecked(modules.getUtility().append(new byte[][] { { (byte) 0xA2, (byte) 0x03 }, data }));
	}

	@Override
	public void lockTheBlockingOfAllStaticPagesAndCCPage()
			throws SmartCardException, IOException 
	{
		
		// Sets bits 0 to 2 of byte 2 in one write, the same three bits that blockStaticLocking
		// sets one page group at a time.
		if(cachedLockBytes == null )			
		cachedLockBytes = read(lockPageIndex);
		
		// The cache is updated after the write succeeds, so it includes bits 0 to 2 set here.
		byte[] modifiedLockBytes = Arrays.copyOfRange(cachedLockBytes, 0, cachedLockBytes.length);
		modifiedLockBytes[2] =(byte)(0x07|modifiedLockBytes[2]);
		writePage(lockPageIndex, Arrays.copyOfRange(modifiedLockBytes, 0, 4), true);
		
		
		cachedLockBytes = modifiedLockBytes;
		
	}
	
	// Does nothing by default.
	void setPageLock(int pageNo,boolean remove) throws SmartCardException, IOException {
		
	}

	@Override
	public String getTagDeliveryType() {
		return deliveryType;
	}
	
	/**
	 * Static, so it needs only the modules and not an NTag instance. It sends the single-byte
	 * command 0x60 and returns the tag's reply.
	 */
	static byte[] getVersionInfo(CustomModules modules) throws SmartCardException, IOException 
	{
		byte[] versionInfo = new byte[] {0x60};
		modules.getLogger().log(LogLevel.DEBUG, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), decodeString((byte) encodedStrings[74], (short) (encodedStrings[74] | 0x18), (byte) (baseOffset | 0x44)) + modules.getUtility().dumpBytes(versionInfo));
		byte[] response = modules.getTransceive().apduExchange(versionInfo);
		// A null reply is turned into an IOException before any length check.
		if(response == null)
		{
			throw new IOException();
		}

		modules.getLogger().log(LogLevel.DEBUG, decodeString((byte) -encodedStrings[78], (short) 413, (byte) (baseOffset | 0x51)), decodeString((byte) encodedStrings[196], (short) 1349, (byte) (baseOffset | 0x42)) + modules.getUtility().dumpBytes(response));

		if (response.length == 1)
		{
			// Same error rule as transceiveChecked, except that the exception carries the reply
			// byte as its code instead of 0.
			if(errorMessages.containsKey(response[0])&& response[0]!=(byte) 0x0A) 
			{
				throw new SmartCardException((String) errorMessages.get(response[0]),response[0]);
			}
		}

		return response;
	}

	/**
	 * Added to constants to form the arguments passed to decodeString.
	 */
	private static int baseOffset;
	private static byte[] encodedStrings;
	/**
	 * Raw map keyed by Byte; lookups pass result[0], which autoboxes to Byte, so every key must be
	 * put as a byte cast, as below.
	 */
	private static HashMap errorMessages;
	private static EnumMap<NTagType, String> tagNames;
	static {
	// Assigned before any decodeString call, because the arguments built in this block read it.
	NTag.baseOffset = 32;
	final byte[] encodedStrings2 = {83, 77, 108, -116, 7, -18, 7, -20, -1, 4, 32, 5, -9, 12, -10, 14, -16, -68, 34,
			35, 9, 4, 2, 9, -10, -6, 0, 4, -1, 9, -7, 10, 7, -69, 7, -18, 7, -20, 0, 6, 7, -18, 7, -20, 0, 5, 7, -18, 7,
			-20, 0, 3, 7, -18, 7, -20, 0, 2, 7, -18, 7, -20, 0, 0, 19, 10, -9, 6, 6, -6, -70, 85, -4, -78, 36, 31, 18,
			-13, -41, -25, 11, 4, -11, 9, -23, 34, -18, 20, -10, -5, -22, 36, -11, 9, -1, 6, -6, -70, 1, 74, 11, -82,
			47, 34, 6, -83, 81, 0, 5, 1, -9, -6, 11, -6, -68, 71, 10, 4, -81, 85, -11, -2, -68, 81, -14, 7, -1, -68, 66,
			4, 1, 15, -12, 15, 1, -82, 72, 12, -12, -3, 20, -14, 14, -81, 85, -11, -6, 14, -77, 18, 5, -20, 80, 4, -81,
			77, -6, 15, 1, -82, 85, -11, -6, 14, -77, 20, -6, -11, 86, -1, -13, -68, 67, 11, 4, -11, 9, -38, 54, -10,
			-12, 13, -3, -5, -22, 36, -11, 9, -1, 6, -6, -70, 66, 16, -6, -58, 37, 12, -11, -2, 14, -81, 51, 20, -3, 4,
			-67, 80, 4, -81, 56, 28, -8, 12, -14, -68, 66, 3, 1, 3, 15, 1, -82, 69, 2, 10, -4, -3, 0, -67, 74, 6, -77,
			36, 31, 16, -14, 2, 8, 4, -2, 12, 6, -88, 36, 45, 0, 7, -18, 9, 6, -8, 14, 11, 4, -11, 9, -23, 34, -18, 20,
			-10, -5, -22, 36, -11, 9, -1, 6, -6, -70, 1, 51, -12, 15, 3, -8, 9, 0, 3, -17, 1, 3, 15, 1, 18, 7, -1, -68,
			-4, -8, 12, -14, -68, 51, -12, 15, 3, -8, 9, -25, -25, 52, 3, -17, 1, 3, 15, 1, -50, 28, -8, 12, -14, -68,
			34, 35, 1, 3, 15, 1, -82, 74, 11, -82, 37, 34, 10, -4, -3, 0, -53, 20, -3, 4, -67, 34, 35, 1, 3, 15, 1, -82,
			74, 11, -82, 37, 34, 10, -4, -3, 0, -53, 7, -18, 7, -38, 42, -22, 18, -34, 18, 27, -12, 11, -42, 71, 10, 4,
			-81, 34, 50, -15, 8, 12, -14, 14, -81, 77, 4, -11, 9, -5, 0, -67, 85, -4, -78, 42, -22, 18, -20, 31, 18,
			-13, -67, 74, 11, -82, 47, 34, 6, -83, 47, 23, 2, 2, -69, 39, 42, 4, -4, -11, 20, -14, 0, -53, 7, -18, 7,
			-12, -3, 4, -67, 49, -14, 18, -16, 13, -7, 16, -14, 14, 2, -24, -25, 66, 4, 1, 15, -12, 15, 1, -56, -25, 11,
			4, -11, 9, -23, 34, -18, 20, -10, -5, -22, 36, -11, 9, -1, 6, -6, -70, 49, -14, 18, -16, 13, -7, 16, -14,
			14, 2, -24, -25, 66, 4, 1, 15, -12, 15, 1, -56, -25, 11, -34, 18, 7, -1, -24, 36, -11, 9, -5, 0, -67, 49,
			-14, 18, -16, 13, -7, 16, -14, 14, 2, -24, -25, 66, 4, 1, 15, -12, 15, 1, -56, -25, 30, 20, -18, -64, 77,
			-6, 10, -6, 14, -11, -71, 52, 22, 8, 7, -8, -7, -67, 67, 4, -68, 21, -19, 67, 24, -4, -14, 15, 74, 11, -82,
			45, 36, -11, 9, -5, 0, -67, 66, 14, -9, -67, 47, 34, 6, -83, 34, 54, -20, 9, 4, -10, 9, -6, 4, 8, -75, 71,
			10, 4, -81, 56, 28, -8, 12, -10, 6, -6, -56, 23, 2, 2, -24, 25, 15, 1, -17, 7, -1, -68, 77, -6, 10, -6, 14,
			-11, -71, 84, -10, 8, 7, -8, -7, -67, 67, 4, -68, 77, -6, 15, 1, -82, 85, -11, -6, 14, -77, 6, 64, -67, 67,
			24, -4, -14, 15, -68, 13, 0, -7, 4, -1, -15, 28, -8, 12, -14, -42, -25, 37, 30, 20, -18, -64, 85, -4, -78,
			67, 4, -68, 85, -1, -16, 14, 6, -15, 7, 14, -16, 0, -41, -25, -9, 2, 2, -37, 46, 25, 15, 1, -17, 7, -1, -68,
			45, 26, 10, -6, 14, -11, -71, 85, -4, -78, 67, 4, -68, 51, 20, -3, 4, -67, 27, -25, -12, 11, -42, 71, 10, 4,
			-81, 38, 1, 12, 3, -2, -1, -44, 56, 28, -8, 12, -14, -68, 38, 46, 1, -2, 4, -81, 42, -22, 18, -20, 32, 5,
			-9, 12, -10, 14, -16, -68, 34, 35, 9, 4, 2, 9, -10, -6, 0, 4, -1, 9, 2, 7, -83, 88, -21, 19, -82, 79, 2, 6,
			-83, 83, -12, -1, 3, 5, 14, -16, 0, -66, 28, -8, 12, -10, 6, -6, -70, 85, -11, -2, -68, 68, 13, 0, -7, 4,
			-1, 15, -2, -16, 20, -10, 7, 0, -77, 74, 11, -82, 71, -4, 9, 4, -6, 0, -53, 1, 1, -9, 2, 2, -37, 53, -7, 11,
			-53, 27, -25, 36, -11, 9, -1, 6, -6, -70, 52, 23, 6, -6, 6, -6, -68, 81, -14, 7, -1, -68, 74, 11, -82, 47,
			34, 6, -83, 81, 0, 5, 1, -9, -6, 11, -6, -68, 71, 10, 4, -81, 85, -11, -2, -68, 81, -14, 7, -1, -68, 66, 4,
			1, 15, -12, 15, 1, -82, 72, 12, -12, -3, 20, -14, 14, -81, 85, -11, -6, 14, -77, 18, 5, -20, 80, 4, -81, 77,
			-6, 15, 1, -82, 85, -11, -6, 14, -77, 20, -6, -11, 86, -1, -13, -68, 77, 4, -11, 9, -8, 11, 4, -11, 9, -74,
			66, 16, -6, -58, 4, -11, 9, -26, 18, 7, -1, -68, 49, -14, 18, -16, 13, -7, 16, -14, 14, 2, -24, -25, 66, 4,
			1, 15, -12, 15, 1, -56, -25, -4, -8, 12, -14, -68, 49, -14, 18, -16, 13, -7, 16, -14, 14, 2, -24, -25, 66,
			4, 1, 15, -12, 15, 1, -56, -25, 34, -78, 47, 23, 2, 2, -69, 46, 25, 15, 1, -17, 7, -1, -68, 53, -7, 11, -53,
			74, 11, -82, 71, 10, 7, -6, -9, -67, 13, -11, 36, 31, 18, -13, -67, 74, 11, -82, 79, 2, 6, -83, 79, -9, 2,
			2, -69, 71, 10, 4, -4, -11, 20, -14, 1, 0, -53, 7, -18, 7, -38, 42, -22, 18, -34, 49, -3, 10, -1, -50, 18,
			27, 18, 7, -1, -68, 66, 4, 1, 15, -12, 15, 1, -82, 74, 11, -82, 79, 2, 6, -83, 87, -20, 12, -2, -4, -67, 13,
			-11, 55, 12, 12, -2, -4, -67, 81, -14, 7, -1, -68, 66, 4, 1, 15, -12, 15, 1, -82, 74, 11, -82, 71, 13, -2,
			-1, -76, 6, 64, -67, 85, -4, -78, 6, 64, -67, 66, 14, -9, -14, 31, -13, 14, -81, 81, -14, 7, -1, -68, 66, 4,
			1, 15, -12, 15, 1, -82, 74, 11, -82, 71, 13, -2, -1, -76, 6, 64, -67, 85, -4, -78, 6, 64, -2, 20, -18, -38,
			-25, 4, -11, 9, -26, 18, 7, -1, -68, 51, -12, 15, 3, -8, 9, 0, 3, -17, 1, 3, 15, 1, 7, -18, 7, -38, 42, -22,
			18, -34, 49, -3, 10, -1, -50, 19, 26, -12, 11, -42, 71, 10, 4, -81, 38, 1, 12, 3, -2, -1, -44, 88, -4, -8,
			12, -14, -68, 70, 14, 1, -2, 4, -67, 26, -2, 4, 2, 9, -8, -77, 38, 46, 1, -2, 4, -67, 30, 20, -18, -64, 77,
			-6, 10, -6, 14, -11, -71, 84, -10, 8, 7, -8, -7, -67, 67, 4, -68, 21, -19, 67, 24, -4, -14, 15, 13, 0, -7,
			4, -1, -15, 28, -8, 12, -14, -42, -25, 37, 30, 20, -18, -64, 85, -4, -78, 67, 4, -68, 83, -12, -3, 4, -34,
			39, -5, 9, 6, -51, -25, 7, -18, 7, -38, 42, -22, 18, -34, 19, 26, 7, -18, 7, -20, 0, 3, 20, 7, -18, 7, -20,
			-1, 4, 20, 7, -18, 7, -20, 0, 6, 17, -4, -8, 12, -14, -68, 49, -14, 18, -16, 13, -7, 16, -14, 14, 2, -24,
			-25, 47, 23, 2, 2, -24, 25, 15, 1, -17, 7, -1, -42, -25, 20, -1, 7, 14, -16, 0, -67, 71, 13, -2, -1, -76,
			36, 31, 18, -13, -41, -25, 18, 18, -8, 12, 6, -88, 80, 4, -81, 36, 16, -14, -34, 36, 38, -2, -1, 9, -74, 70,
			14, 1, -2, 4, -67, -4, -8, 12, -14, -22, -9, 2, 2, -37, 51, -12, 15, 3, -8, 9, -25, -25, 52, 3, -17, 1, 3,
			15, 1, -50};
	// decodeString reads this static field, so it must be set before the error and name maps are
	// filled below.
	NTag.encodedStrings = encodedStrings2;
	NTag.errorMessages = new HashMap();
	NTag.errorMessages.put((byte) 10, decodeString((byte) encodedStrings[408], (short) encodedStrings[39], (byte) 92));
	NTag.errorMessages.put((byte) 1, decodeString((byte) encodedStrings[408], (short) 1367, (byte) 91));
	NTag.errorMessages.put((byte) 0, decodeString((byte) encodedStrings[18], (short) (baseOffset | 0x49d), (byte) (baseOffset | 0x47)));
	NTag.errorMessages.put((byte) 5, decodeString((byte) -encodedStrings[78], (short) (baseOffset | 0x483), (byte) 90));
	NTag.errorMessages.put((byte) 3, decodeString((byte) -encodedStrings[78], (short) (baseOffset | 0x147), (byte) encodedStrings[1069]));
	NTag.errorMessages.put((byte) 7, decodeString((byte) -encodedStrings[78], (short) (baseOffset | 0x298), (byte) encodedStrings[168]));
	// One display name per NTagType; getTagName returns these.
	NTag.tagNames = new EnumMap<NTagType, String>(NTagType.class);
	NTag.tagNames.put(NTagType.NTAG203, decodeString((byte) -encodedStrings[78], (short) encodedStrings[26], (byte) (encodedStrings[26] | 0x6e)));
	NTag.tagNames.put(NTagType.NTAG203F, decodeString((byte) -encodedStrings[78], (short) 1305, (byte) (baseOffset | 0x4d)));
	NTag.tagNames.put(NTagType.NTAG210, decodeString((byte) -encodedStrings[78], (short) encodedStrings[178], (byte) (baseOffset | 0x4e)));
	NTag.tagNames.put(NTagType.NTAG212, decodeString((byte) -encodedStrings[78], (short) (baseOffset | 0x10), (byte) (baseOffset | 0x4e)));
	NTag.tagNames.put(NTagType.NTAG213, decodeString((byte) -encodedStrings[78], (short) encodedStrings[357], (byte) (encodedStrings[357] | 0x44)));
	NTag.tagNames.put(NTagType.NTAG215, decodeString((byte) -encodedStrings[78], (short) encodedStrings[74], (byte) (encodedStrings[74] | 0x4a)));
	NTag.tagNames.put(NTagType.NTAG216, decodeString((byte) -encodedStrings[78], (short) encodedStrings[517], (byte) (baseOffset | 0x4e)));
	NTag.tagNames.put(NTagType.NTAG213F, decodeString((byte) -encodedStrings[78], (short) 1298, (byte) (baseOffset | 0x4d)));
	NTag.tagNames.put(NTagType.NTAG216F, decodeString((byte) -encodedStrings[78], (short) (baseOffset | 0x500), (byte) (baseOffset | 0x4d)));
	NTag.tagNames.put(NTagType.NTAGI2C1K, decodeString((byte) -encodedStrings[78], (short) 349, (byte) (baseOffset | 0x4a)));
	NTag.tagNames.put(NTagType.NTAGI2C2K, decodeString((byte) -encodedStrings[78], (short) 1288, (byte) (baseOffset | 0x4a)));
	NTag.tagNames.put(NTagType.NTAGI2CPLUS_1K, decodeString((byte) -encodedStrings[78], (short) 1031, (byte) (baseOffset | 0x45)));
	NTag.tagNames.put(NTagType.NTAGI2CPLUS_2K, decodeString((byte) -encodedStrings[78], (short) 1172, (byte) (baseOffset | 0x45)));
}
	
	/**
	 * Builds a string from the static table: the first character code is 119 minus start, and each
	 * following code adds the table entry at offset + 4 + i, minus 1, to the previous one. The
	 * result is interned.
	 */
	private static String decodeString(final int start, final short offset, final byte lengthKey) {
    // The output length is 117 minus lengthKey; a result of 0 or less makes the array allocation
    // or the first store throw.
    final int length = 117 - lengthKey;
    final byte[] source = encodedStrings;
    final byte[] decoded = new byte[length];
    // Table reads start four entries past the offset, and one entry is consumed per character
    // after the first.
    int position = offset + 4;
    int value = 119 - start;
    int index = 0;
    while (true) {
        int next = index + 1;
        decoded[index] = (byte) value;
        // Stops once length characters are stored, so exactly length - 1 table entries are read.
        if (next == length) {
            // The high-byte constructor with 0 turns each byte into a char whose upper byte is
            // zero.
            return new String(decoded, 0).intern();
        }
        // Running delta: an entry of 3 raises the next character code by 2, and an entry of 1
        // repeats it.
        value = source[position] + value - 1;
        position++;
        index = next;
    }
  }
}

/*
 * Declares what every NTag object offers: identifying the tag (type, name, UID, maker, delivery
 * type), page reads and writes, NDEF message reading and writing, page locking and Type 2 Tag
 * formatting. Card failures surface as SmartCardException or IOException.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * Operations common to all NTag types. Pages are 4 bytes; a read returns 4 pages.
 */
public interface INTag {

	/**
	 * The NTag types, as told apart by their GetVersion answer.
	 */
	enum NTagType {
		/**
		 * Adding or reordering constants changes their ordinal values.
		 */
		NTAG203, NTAG203F, NTAG210, NTAG212, NTAG213, NTAG213F, NTAG215, NTAG216, NTAG216F,
		NTAGI2C1K, NTAGI2C2K, NTAGI2CPLUS_1K, NTAGI2CPLUS_2K
	}

	IReader getReader();

	/**
	 * Together with getLastUserPage, this gives the range of pages that hold user data.
	 */
	int getFirstUserpage();

	int getLastUserPage();

	String getTagName();

	NTagType getType();

	void lockPage(int lockPageNo) throws SmartCardException, IOException;

	void blockStaticLocking(int lockPageNo) throws SmartCardException, IOException;

	boolean isPageLocked(int lockPageNo) throws SmartCardException, IOException;

	/**
	 * Per the note above, read(4) returns 16 bytes: pages 4, 5, 6 and 7.
	 */
	byte[] read(int pageNo) throws SmartCardException, IOException;

	/**
	 * FormatException means the stored bytes do not form a valid NDEF message.
	 */
	INdefMessage readNDEF() throws SmartCardException, IOException, FormatException;

	void write(int pageNo, byte[] data) throws SmartCardException, IOException;

	void writeNDEF(INdefMessage message) throws SmartCardException, IOException;

	void clear() throws SmartCardException, IOException;

	byte[] getUID() throws SmartCardException, IOException;

	boolean isNXP();

	void formatT2T() throws SmartCardException, IOException;

	boolean isT2T();

	/**
	 * Declared to throw any Exception, so callers must catch Exception, not only
	 * SmartCardException and IOException.
	 */
	void writeOTPBytes(byte[] data) throws Exception;

	void lockTheBlockingOfAllStaticPagesAndCCPage() throws SmartCardException, IOException;

	String getTagDeliveryType();
}

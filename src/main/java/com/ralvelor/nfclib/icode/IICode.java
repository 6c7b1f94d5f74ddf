package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;

import java.io.IOException;

/**
 * Interface for basic icode specific operations.
 */
public interface IICode extends IICodeBase{

	/**
	 * API to get number of blocks
	 * @return	number of user data blocks
	 */
	int getNumBlocks();

	/**
	 * API to get block size of tag
	 * @return	size of a block in bytes
	 */
	int getBlocksize();

	/**
	 * API to select a tag
	 * @param flag flag byte
	 * @throws IOException
     * @throws SmartCardException
	 */
	void select(byte flag)
            throws IOException, SmartCardException;

	/**
	 * API to reset the card to ready state
	 * @param flag flag byte
     * @throws IOException
     * @throws SmartCardException
     */
	void resetToReady(byte flag)
            throws IOException, SmartCardException;

	/**
	 * API to make card to go quiet state
	 * @param flag flag byte
     * @throws IOException
     * @throws SmartCardException
     */
	void stayQuiet(byte flag)
            throws IOException, SmartCardException;

	/**
	 * API to write DSFID
	 * @param flag flag byte
	 * @param dsfid dsfid byte
     * @throws IOException
     * @throws SmartCardException
     */
	void writeDsfid(byte flag, byte dsfid) throws IOException, SmartCardException;

	/**
	 * API to lock DSFID
	 * @param flag flag byte
     * @throws IOException
     * @throws SmartCardException
     */
	void lockDsfid(byte flag) throws IOException, SmartCardException;

	/**
	 * API to Write AFI
	 * @param flag flag byte
	 * @param afi afi byte
     * @throws IOException
     * @throws SmartCardException
     */
	void writeAfi(byte flag, byte afi) throws IOException, SmartCardException;

	/**
	 * API to lock AFI
	 * @param flag flag byte
     * @throws IOException
     * @throws SmartCardException
     */
	void lockAfi(byte flag) throws IOException, SmartCardException ;

	/**
	 * API to set eas
	 * @param flag flag byte
     * @throws IOException
     * @throws SmartCardException
     */
	void setEas(byte flag) throws IOException, SmartCardException;

	/**
	 * API to reset eas
     * @throws IOException
     * @throws SmartCardException
     */
	void resetEas() throws IOException, SmartCardException;

	/**
	 * API to lock eas
     * @throws IOException
     * @throws SmartCardException
     */
	void lockEas() throws IOException, SmartCardException;

	/**
	 * API to lock block
	 * @param flag flag byte
	 * @param block block number to lock
     * @throws IOException
     * @throws SmartCardException
     */
	public byte[] lockBlock(byte flag, byte block) throws IOException, SmartCardException ;

	/**
	 * API to clear a tag
     * @throws IOException
     * @throws SmartCardException
     */
	void clear() throws IOException, SmartCardException ;

	/*NDEF related APIs*/

	/**
	 * API to write NDEF information to a tag
	 * @param nDEFMessage NDEF message to be written
	 * @throws IOException
	 */
	boolean writeNDEF(INdefMessage nDEFMessage) throws IOException, SmartCardException;

	/**
	 * API to read NDEF information from a tag
	 * @throws IOException in case of frame exchange/transmission errors
     * @throws SmartCardException in case of Card specific errors
	 * @return NDEF content in the form of an object of class {@link INdefMessage}
	 */
	INdefMessage readNDEF() throws IOException, SmartCardException, FormatException;

	/**
	 * API to format a Type 2 tag
     * @throws IOException
     * @throws SmartCardException
     */
	void formatT2T() throws IOException, SmartCardException;

	/**
	 * API to find whether tag is formatted in Type 2 format or not
	 * @return true if formatted as Type 2, false if not
	 * @throws IOException
     * @throws SmartCardException
     */
	boolean isT2T() throws IOException, SmartCardException;

	/**
	 * API to find whether card is present in nfc field
	 * @return true if present else false
     * @throws SmartCardException
	 */
	boolean isPresent() throws SmartCardException;
	
	/**
	 * Proprietary API for ICODE tag to get the eas alarm
	 * 
	 * @return status byte. (No error if 0x00).
	 * @throws IOException
	 *             in case frame exchange/transmission errors.
	 * @throws SmartCardException
	 *             in case of Card specific errors.
	 */
	byte[] easAlarm() throws IOException, SmartCardException;

	/**
	 * API to get the UID and DSFID of the tags answering an inventory
	 * @param flags flag byte
	 * @param afi afi byte, sent when the flags ask for it
	 * @param maskLen mask length in bits
	 * @param mask mask value
	 * @return inventory response
	 * @throws IOException
	 * @throws SmartCardException
	 */
	byte[] inventory(byte flags, byte afi, byte maskLen, byte[] mask) throws IOException, SmartCardException;

}

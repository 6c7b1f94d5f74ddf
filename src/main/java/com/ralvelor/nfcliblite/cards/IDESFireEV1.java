package com.ralvelor.nfcliblite.cards;

import android.nfc.NdefMessage;

import com.ralvelor.nfclib.desfire.DESFireEV1;
import com.ralvelor.nfclib.desfire.IDESFireConstants;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

/**
 * Interface class which has the method signature for DESFire cards.
 */
public interface IDESFireEV1 {

	/**
	 * The tag used for logging.
	 */
	public static final String TAG = "DESFire_LITE";
	
	/**
	 * Method that returns the reader instance used in the communication.
	 * @return IReader
	 */
	public IReader getReader(); 

	/**
	 * Method which returns the type of the card.
	 * @return IDESFireConstants.Type
	 */
	public IDESFireConstants.Type getType();

	/**
	 * Method which returns the various details of the DESFire EV1 card.
	 * @return DESFireEV1.CardDetails - Card details.
	 * @throws SmartCardException
	 */
	public DESFireEV1.CardDetails getCardDetails() throws SmartCardException;
	
	/**
	 * This method is used to get the UID of DESFire EV1 card.
	 * @return UID.
	 * @throws SmartCardException
	 */
	public byte[] getUID() throws SmartCardException;
	
	/**
	 * Method which updates the Picc master key of desfire. 
	 * @param currentKey - the current key.
	 * @param newKey - the new key to be set.
	 * @throws SmartCardException
	 */
	public void updatePICCMasterKey(byte[] currentKey, byte[] newKey) 
			throws SmartCardException;
	
	/**
	 * Method which is used to update the Application master key of desfire. 
	 * @param authKeyNo - The authentication key number.
	 * @param authkey - the authentication key.
	 * @param keysettings - the settings to be changed.
	 * @param settings2Value - the settings value to be set.
	 * @throws SmartCardException
	 */
	public void updateApplicationMasterKey(byte[] authKeyNo, byte[] authkey, byte[] keysettings, byte[] settings2Value)
			throws SmartCardException;

	/**
	 * Method which personalizes the given application.
	 * @throws SmartCardException
	 */
	public void personalize(byte[] application_number, byte[] authKeyNo,
			byte[] authkey) throws SmartCardException;
	
	/**
	 * Method which allows the user to format the desfire card.
	 * @param key - The authentication key.
	 * @throws SmartCardException
	 */
	public void format(byte[] key) throws SmartCardException;
	
	/**
	 * Method to authenticate the application and file.
	 * @param authKeyNo - The authentication key number of desfire.
	 * @param fileNo - fileNo
	 * @param authkey - the authentication key.
	 */
	public void authenticate(byte[] authKeyNo, byte[] fileNo, byte[] authkey) throws SmartCardException;
	
	/**
	 * Method which reads the data from a file.
	 * @param filenum - writableFileNumber
	 * @return the data read
	 * @throws SmartCardException
	 */
	public byte[] read(int filenum) throws SmartCardException;

	/**
	 * Method which writes data to a file.
	 * @param desdata - data to write
	 * @throws SmartCardException
	 */
	public void write(byte[] desdata) throws SmartCardException;
	
	/**
	 * Method which reads the ndef data from a card.
	 * @param authkey - authentication key no
	 * @return NdefMessage - message
	 */
	public NdefMessage readNDEF(byte[] authkey);
	
	/**
	 * Method which writes the ndef data to a card.
	 * @param authkey - authentication key no
	 * @param message - message
	 * @throws SmartCardException
	 */
	public void writeNDEF(byte[] authkey, NdefMessage message) throws SmartCardException;
	
}

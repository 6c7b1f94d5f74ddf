package com.ralvelor.nfcliblite.cards;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.plus.IPlusS;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthenticationException;

/**
 * Interface class which has the method signature for Plus cards.
 */
public interface IPlus {
	/**
	 * The tag used for logging.
	 */
	String TAG = "PLUS_LITE";
	/**
	 * The master CARD_MASTER_KEY key.
	 */
	public static final int CARD_MASTER_KEY = 0x9000;
	/**
	 * The CARD_CONFIGURATIOM_KEY.
	 */
	public static final int CARD_CONFIGURATIOM_KEY = 0x9001;
	/**
	 * The LEVEL_2_SWITCH_KEY.
	 */
	public static final int LEVEL_2_SWITCH_KEY = 0x9002;
	/**
	 * The LEVEL_3_SWITCH_KEY.
	 */
	public static final int LEVEL_3_SWITCH_KEY = 0x9003;
	/**
	 * The SL_1_CARD_AUTHENTICATION_KEY.
	 */
	public static final int SL_1_CARD_AUTHENTICATION_KEY = 0x9004;
	/**
	 * The SELECT_VC_KEY.
	 */
	public static final int SELECT_VC_KEY = 0xA000;
	/**
	 * The PROXIMITY_CHECK_KEY.
	 */
	public static final int PROXIMITY_CHECK_KEY = 0xA001;
	/**
	 * The INSTALLATION_IDENTIFIER.
	 */
	public static final int INSTALLATION_IDENTIFIER = 0xB001;
	/**
	 * The MFP_CONFIGURATION_BLOCK.
	 */
	public static final int MFP_CONFIGURATION_BLOCK = 0xB000;
	/**
	 * The FIELD_CONFIGURATION_BLOCK.
	 */
	public static final int FIELD_CONFIGURATION_BLOCK = 0xb003;
	/**
	 * The starting address of the AES emulated EEPROM.
	 */
	public static final int PHYSICAL_AES_START_ADDRESS = 0x4000;

	/**
	 * Sixteen 0xFF bytes, a key-sized value the same length as KEY_CONFIG.
	 */
	byte[] KEY_CONFIG_FF = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

	/**
	 * Sixteen 0x00 bytes. Both arrays are shared interface constants, so writing into their
	 * contents changes them for every user.
	 */
	byte[] KEY_CONFIG = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0x00, (byte) 0x00 };

	/**
	 * Method which performs authentication to the provided block of MF Plus.
	 * 
	 * @param keyId
	 *            - the key to be used for authentication.
	 * @param key
	 *            - the authentication key.
	 * @param pcdCapabilities
	 *            - the PCD capabilities.
	 * @throws SmartCardException
	 * @throws AuthenticationException
	 *             - If authentication failed.
	 * @throws GeneralSecurityException
	 */
	public void authenticate(byte keyId, byte[] key, byte[] pcdCapabilities)
			throws SmartCardException, AuthenticationException,
			GeneralSecurityException;

	/**
	 * This method formats a sector of the card.
	 * 
	 * @param keyid
	 *            - the key no.
	 * @param authkey
	 *            - the key to be used for authentication.
	 * @param keyaccessconditions
	 *            - the key Access conditions
	 * @throws SmartCardException
	 * @throws GeneralSecurityException
	 * @throws IOException
	 * @throws AuthenticationException
	 */
	public void formatSector(byte keyid, byte[] authkey,
			byte[] keyaccessconditions) throws SmartCardException,
			GeneralSecurityException, IOException, AuthenticationException;

	/**
	 * This method personalizes a sector of the card.
	 * 
	 * @param keyid
	 *            - the key no.
	 * @param authkey
	 *            - the key to be used for authentication.
	 * @param keyaccessconditions
	 *            - the key Access conditions
	 * @throws SmartCardException
	 * @throws GeneralSecurityException
	 * @throws IOException
	 * @throws AuthenticationException
	 */
	public void personalizeSector(byte keyid, byte[] authkey,
			byte[] keyaccessconditions) throws SmartCardException,
			GeneralSecurityException, IOException, AuthenticationException;

	/**
	 * This method reads the content of internal eeprom address provided as the
	 * parameter.
	 * 
	 * @param eepromAddress
	 *            - the address that needs to be read.
	 * @return the data read.
	 * @throws SmartCardException
	 *             - if read is not successful.
	 * @throws ProtocolException
	 * @throws GeneralSecurityException
	 */
	public byte[] read(int eepromAddress) throws GeneralSecurityException,
			SmartCardException, ProtocolException;

	/**
	 * This method writes the provided data to the card.
	 * 
	 * @param data
	 *            - the data to be written.
	 * @throws SmartCardException
	 *             - If write is not successful.
	 * @throws AuthenticationException
	 * @throws GeneralSecurityException
	 */

	public void write(byte[] data) throws SmartCardException,
			AuthenticationException, GeneralSecurityException;

	/**
	 * Method which updates the application master key for MF Plus.
	 * 
	 * @param authkeyno
	 *            - the authentication key number.
	 * @param authkey
	 *            - the current authentication key.
	 * @param newkey
	 *            - the new key to be written.
	 * @param keyaccessrights
	 *            - the key access rights.
	 * @throws SmartCardException
	 *             - if update master key is not successful.
	 * @throws AuthenticationException
	 *             - If authentication failed.
	 * @throws GeneralSecurityException
	 */

	public void updateApplicationMasterKey(byte authkeyno, byte[] authkey,
			byte[] newkey, byte[] keyaccessrights) throws SmartCardException,
			AuthenticationException, GeneralSecurityException;

	/**
	 * Method which allows the user to perform originality check of the tag.
	 * 
	 * @return true / false
	 * true if the tag is original.
	 * false if the tag is not original.
	 */
	public boolean doOriginalityCheck();

	/**
	 * Method that returns the reader instance used in the communication.
	 * @return IReader
	 */
	public IReader getReader();

	/**
	 * This method is used to get the UID of MF card.
	 * @return UID.
	 * @throws SmartCardException
	 */
	public byte[] getUID() throws SmartCardException;
	
	/**
	 * Method which returns the details of MF Plus.
	 * @return CardDetails - Card details.
	 * @throws SmartCardException
	 */
	public IPlusS.CardDetails getCardDetails() throws SmartCardException;
	
	/**
	 * Method to personalize the card to SL1.
	 * @throws SmartCardException 
	 * @throws IOException 
	 */
	public void personalizeCardToSL1() throws IOException, SmartCardException;
}

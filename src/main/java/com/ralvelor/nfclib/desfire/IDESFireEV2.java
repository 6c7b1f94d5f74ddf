package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.desfire.DESFireEV1.KeyType;
import com.ralvelor.nfclib.desfire.DESFireEV2.DelegatedInfo;
import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Extends IDESFireEV1, so every EV1 command is also available on EV2 cards.
 */
public interface IDESFireEV2 extends IDESFireEV1 {

	/**
	 * Builds the MAC used by createDAMApplication; the filePath and damMacKeyId arguments are also
	 * passed to createDAMApplication, which takes the same kind of values.
	 */
	public abstract byte[] generateDAMMAC(byte keySetId, byte keySetType, byte[] desEncDiversKey, byte[] iv, byte keyVersion, byte[] isoFileId,
			byte keyUsageFlag, byte numberOfKeys, DESFireEV1.KeyType keyType, byte[] appId, String filePath, byte[] damMacKeyId)
			throws GeneralSecurityException, SmartCardException;

	public boolean isCardDESFireEV2();

	public String getLibraryVersion();

	/**
	 * isAuthenticateFirst picks between the first authentication and a later one in the same
	 * session; changeKeyIV supplies the IV used after authentication.
	 */
	public void authenticateEV2(boolean isAuthenticateFirst, int keyNo, byte keyBellow, int desfireEV1Version, byte[] sessionKey, byte authType,
			byte[] changeKeyIV) throws IOException, GeneralSecurityException, SmartCardException;

	/**
	 * Redeclares format from IDESFireEV1 with the same signature, so the EV1 contract (PICC-level
	 * authentication first) still applies.
	 */
	public void format() throws IOException, DESFireException;

	public void createDAMApplication(byte[] aId, byte amks1, byte amks2, KeyType ksType, byte[] fId, byte noOfKeys, final byte[] dfName, byte[] dekMK_MAC,
			String filepath, byte[] dekDM_ENC, byte[] damMACKeyId) throws IOException, DESFireException, GeneralSecurityException;

	/**
	 * Takes six separate key-setting bytes where the EV1 overloads take one master-key-settings
	 * byte.
	 */
	public void createApplication(int appId, byte keySettings1, byte keysettings2, byte keySettings3, byte keySettings4, byte keySettings5, byte keysettings6)
			throws IOException, DESFireException;

	public void createApplication(byte[] applicationId, byte keySettings1, byte keysettings2, byte keySettings3, byte keySettings4, byte keySettings5,
			byte keysettings6, final byte[] fId, final String filepath) throws IOException, DESFireException;

	/**
	 * Overloads the EV1 form, adding a second boolean so the create-application and change-key
	 * permissions can be set separately.
	 */
	public byte formatApplicationKeySettingTwo(byte keyType, byte keyNoFlag, boolean createApp, boolean allowChangeKey);

	/**
	 * This function initializes the specified key set as classic or new
	 * 
	 * @param keySetNo
	 * @param newKeySetType
	 * @throws DESFireException
	 * @throws IOException
	 */
	public abstract void initializeKeySet(byte keySetNo, KeyType newKeySetType) throws DESFireException, IOException;

	/**
	 * This function finalizes the specified key set configuration
	 * 
	 * @param keySetNo
	 * @param keySetType
	 * @throws IOException
	 * @throws DESFireException
	 */
	public abstract void finalizeKeySet(byte keySetNo, byte keySetType) throws DESFireException, IOException;

	/**
	 * This function rolls to the specified key set
	 * 
	 * @param keySetNo
	 * @throws IOException
	 * @throws DESFireException
	 */
	public abstract void rollKeySet(byte keySetNo) throws DESFireException, IOException;

	/**
	 * This function gets the selected keySet version
	 * 
	 * @param keySetNo
	 * @throws IOException
	 * @throws DESFireException
	 */
	public abstract byte[] getKeySetVersion(byte keySetNo, byte keyNo, boolean isAuthenticated) throws IOException, DESFireException;

	/**
	 * This function returns the delegated info for the given key set and key
	 * number.
	 * 
	 * @param keySetIdAndKeyNo
	 *            : Key Set Id and Key Number
	 * @return the delegated info
	 * @throws IOException
	 * @throws DESFireException
	 */
	public DelegatedInfo getDelegatedInfo(final short keySetIdAndKeyNo) throws DESFireException, IOException;

	/**
	 * keySetNo picks which key set is changed; isMultiAppCard tells the call whether the card
	 * holds more than one application.
	 */
	public void ev2ChangeKey(int keyNo, int keySetNo, int currentVersion, byte keyAttrib, int targetVersion, byte desFireSpecification, KeyType keyType,
			int apsStatus, byte[] targetKey, boolean isMultiAppCard) throws IOException, GeneralSecurityException, SmartCardException;

	public boolean targetSecondaryApplication();

	/**
	 * Selects by both the DESFire application ID and an ISO ID, unlike the single-argument EV1
	 * overloads.
	 */
	public void selectApplication(final int aid, final int isoId) throws IOException, DESFireException;

	public void deSelectApp();

	public byte[] generateDAMEncKey(byte dekKeyId, byte desEncDiverifyKey, byte dekDefineVersion, byte dekDefineKeyType) throws SmartCardException;

}

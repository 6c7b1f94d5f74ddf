package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.desfire.DESFireEV1.AuthType;
import com.ralvelor.nfclib.desfire.DESFireEV1.CardDetails;
import com.ralvelor.nfclib.desfire.DESFireEV1.CommandSet;
import com.ralvelor.nfclib.desfire.DESFireEV1.CommunicationType;
import com.ralvelor.nfclib.desfire.DESFireEV1.DFName;
import com.ralvelor.nfclib.desfire.DESFireEV1.KeyType;
import com.ralvelor.nfclib.desfire.DESFireFile.FileSettings;
import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

public interface IDESFireEV1 {
	/**
	 * Key-setting bits for the second settings byte; 0x00 leaves the crypto bits clear, so the
	 * 2K3DES default is what a caller gets without OR-ing in AES or 3K3DES.
	 */
	public static final byte KSTWO_DES_2K3DES = (byte) 0x00 + 0;

	/**
	 * Shares the value 0x80 with MKNO_AES, so the KSTWO and MKNO families name the same bit
	 * positions from two different uses.
	 */
	public static final byte KSTWO_AES = (byte) 0x80;
	public static final byte MKNO_DES_2K3DES = (byte) 0x00;
	public static final byte MKNO_AES = (byte) 0x80;
	/**
	 * 0x40 and 0x80 sit in the same high bits, so at most one of KSTWO_3K3DES or KSTWO_AES should
	 * be OR-ed into a byte; both together give 0xC0, which is neither.
	 */
	public static final byte KSTWO_3K3DES = (byte) 0x40;
	public static final byte MKNO_3K3DES = (byte) 0x40;
	/**
	 * Bit 0x20 sits apart from the key-type bits 0xC0 and can be combined with any of them, for
	 * example KSTWO_AES | KSTWO_ISO_SUPPORT gives 0xA0.
	 */
	public static final byte KSTWO_ISO_SUPPORT = (byte) 0x20;
	/**
	 * 0xE0 and 0xF0 fill the whole high nibble, so they set the change-key field rather than a
	 * single flag, while the low nibble holds the flags 0x01 to 0x08.
	 */
	public static final byte KSONE_SAME_KEY_AUTH = (byte) 0xe0;
	public static final byte KSONE_APP_MKEY_CHANGABLE = (byte) 0x01;
	public static final byte KSONE_GET_NO_MKEY = (byte) 0x02;

	public static final byte KSONE_FILE_DEL_NO_MKEY = (byte) 0x04;
	public static final byte KSONE_CONFIG_CHANGABLE = (byte) 0x08;
	/**
	 * Zero in the high nibble, so OR-ing it in changes nothing; it only marks the high nibble as
	 * left clear.
	 */
	public static final byte KSONE_APP_KEY_AUTH = (byte) 0x00;
	/**
	 * 0xF0 overlaps KSONE_SAME_KEY_AUTH in bits 0xE0, so the two are alternatives for the high
	 * nibble and are not meant to be combined.
	 */
	public static final byte KSONE_ALL_KEYS_FROZEN = (byte) 0xf0;

	public abstract IReader getReader();

	public IDESFireConstants.Type getType();

	public String getTagName();

	public boolean isT4T();

	/**
	 * isCardDESFireEV1 returns true if the tag is a DESFire EV1 tag type
	 * 
	 * @return
	 */
	public boolean isCardDESFireEV1();

	/**
	 * sets the CommandSet that will be used. This is useful when one is
	 * using a custom command set
	 * 
	 * @param commandSet
	 */
	public void setCommandSet(CommandSet commandSet);

	/**
	 * Declared to throw SmartCardException, unlike most read methods here, which throw
	 * DESFireException.
	 */
	public CardDetails getCardDetails() throws SmartCardException;

	/**
	 * The shorter readData and writeData overloads take no communication type or key number; the
	 * overloads after them let the caller pass those explicitly.
	 */
	public byte[] readData(int fileNo, int offset, int numBytesToRead) throws IOException, DESFireException;

	public byte[] readData(int fileNo, int offset, int numBytesToRead, CommunicationType commType) throws IOException, DESFireException;

	public byte[] readData(int fileNo, int offset, int numBytesToRead, CommunicationType commType, int keyNo) throws IOException, DESFireException;

	public void writeData(int fileNo, int offset, byte[] data) throws IOException, DESFireException;

	public void writeData(int fileNo, int offset, byte[] data, CommunicationType commType) throws IOException, DESFireException;

	public abstract int[] getApplicationIDs() throws IOException, DESFireException;

	/**
	 * keyType takes one of the byte constants above, while the create and change methods take the
	 * KeyType enum, so callers use two representations of the key type.
	 */
	public void authenticate(AuthType authType, int keyNo, byte keyType, int desfireVersionNumber, byte keyLength, byte[] key)
			throws IOException, GeneralSecurityException, SmartCardException;

	/**
	 * In the int overloads the application ID is an int, and in the byte[] overloads it is raw
	 * bytes, so a caller must keep the byte order consistent when mixing them.
	 */
	public void createApplication(int applicationId, byte appMasterKeySettings, byte numberOfKeys) throws IOException, DESFireException;

	public void createApplication(byte[] applicationId, byte appMasterKeySettings, byte numberOfKeys) throws IOException, DESFireException;

	/**
	 * From this overload on, numberOfKeys is an int rather than a byte, and the key type is given
	 * as a KeyType enum.
	 */
	public void createApplication(int applicationId, byte appMasterKeySettings, int numberOfKeys, KeyType keyType) throws IOException, DESFireException;

	public void createApplication(int applicationId, byte appMasterKeySettings, int numberOfKeys, KeyType keyType, String dfName) throws IOException,
			DESFireException;

	public void createApplication(int applicationId, byte appMasterKeySettings, int numberOfKeys, KeyType keyType, byte[] isoFileId) throws IOException,
			DESFireException;

	public void createApplication(int applicationId, byte appMasterKeySettings, int numberOfKeys, KeyType keyType, byte[] isoFileId, String dfName)
			throws IOException, DESFireException;

	public void createApplication(int applicationId, byte appMasterKeySettings, int numberOfKeys, KeyType keyType, byte[] isoFileId, byte[] dfName)
			throws IOException, DESFireException;

	public void createApplication(byte[] applicationId, byte appMasterKeySettings, int numberOfKeys, KeyType keyType, byte[] isoFileId, byte[] dfName)
			throws IOException, DESFireException;

	/**
	 * selectApplication sets the context that key, file and value commands below act on;
	 * getKeySettings, for example, reports on the active application.
	 */
	public void selectApplication(final int aid) throws IOException, DESFireException;

	public void selectApplication(final byte[] aid) throws IOException, DESFireException;

	public void deleteApplication(final int aid) throws IOException, DESFireException;

	public void deleteApplication(final byte[] aid) throws IOException, DESFireException;

	/**
	 * debit, credit and limitedCredit change a value file; commitTransaction or abortTransaction,
	 * declared below, settles or discards those changes.
	 */
	public void debit(int fileNumber, int amount) throws IOException, DESFireException;

	public void debit(int fileNumber, int amount, CommunicationType commSettings) throws IOException, DESFireException;

	public void credit(int fileNumber, int amount) throws IOException, DESFireException;

	public void credit(int fileNumber, int amount, CommunicationType commSettings) throws IOException, DESFireException;

	/**
	 * @param fileNumber
	 * @param amount
	 * @throws IOException
	 * @throws DESFireException
	 */
	public void limitedCredit(int fileNumber, int amount) throws IOException, DESFireException;

	/**
	 * @param fileNumber
	 * @param amount
	 * @throws IOException
	 * @throws DESFireException
	 */
	public void limitedCredit(int fileNumber, int amount, CommunicationType commSettings) throws IOException, DESFireException;

	/**
	 * @param fileNumber
	 * @return
	 * @throws IOException
	 * @throws DESFireException
	 */
	public int getValue(int fileNumber) throws IOException, DESFireException;

	/**
	 * @param fileNumber
	 * @param commSettings
	 * @return
	 * @throws IOException
	 * @throws DESFireException
	 */
	public int getValue(int fileNumber, CommunicationType commSettings) throws IOException, DESFireException;

	/**
	 * @throws SmartCardException
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public void formatT4T(int newKeyNo, int desFireEV1Version, byte masterKeySettings, int fidCount, byte systemCode) throws IOException,
			GeneralSecurityException, SmartCardException;

	public byte[] getVersion() throws IOException, DESFireException;

	/**
	 * @throws DESFireException
	 * @throws IOException
	 */
	public void abortTransaction() throws IOException, DESFireException;

	public INdefMessage readNDEF() throws IOException, DESFireException;

	public void writeNDEF(INdefMessage message) throws IOException, SmartCardException, FormatException;

	public ArrayList<DFName> getDFName() throws IOException, DESFireException;

	/**
	 * 
	 * This function formats the PICC, a successful PICC level authentication is
	 * required.
	 * @throws IOException
	 * @throws DESFireException
	 */
	public void format() throws IOException, DESFireException;

	/**
	 * 
	 * This function changes the PICC master key settings, a successful PICC
	 * level authentication is required.
	 * 
	 * @param keySettings
	 * @throws IOException
	 * @throws DESFireException
	 */
	public void changeKeySettings(final byte keySettings) throws IOException, DESFireException;

	/**
	 * 
	 * This function is used to retrieve the master key settings and maximum
	 * number of keys for the currently active application.
	 * 
	 * @return the keysettings
	 * @throws IOException
	 * @throws DESFireException
	 */
	public byte[] getKeySettings() throws IOException, DESFireException;

	/**
	 * 
	 * This is to format the one of the three parameter of application master
	 * key settings, This function sets the boolean bits of parameter 'One' of
	 * Application Master Key Settings.
	 * 
	 * @param keyType
	 * @param keySize
	 * @return formatted byte which represents option bit for key settings.
	 */
	public byte formatApplicationKeySettingOne(byte keyType, byte... keySize);

	/**
	 * This is to format the one of the three parameter of application master
	 * key settings, This function sets the boolean bits of parameter 'Two' of
	 * Application Master Key Settings.
	 * 
	 * @param type
	 * @param noOfKeys
	 * @param permission
	 * @return formatted byte which represents option bit for key settings.
	 */
	public byte formatApplicationKeySettingTwo(byte type, byte noOfKeys, boolean permission);

	/**
	 * Takes a variable number of option bytes and returns a single combined settings byte.
	 */
	public byte formatPiccKeySetting(byte... optSet);

	public void clearRecordFile(int fileNumber, CommunicationType commSettings) throws IOException, DESFireException;

	public void clearRecordFile(int fileNumber) throws IOException, DESFireException;

	public void commitTransaction() throws IOException, DESFireException;

	/**
	 * @param keyNo
	 * @param desfireAuthType
	 * @param keyLength
	 * @param keyType
	 * @throws IOException
	 * @throws DESFireException
	 * @throws SmartCardException
	 */
	public void isoAuthenticate(int keyNo, byte desfireAuthType, int keyLength, KeyType keyType) throws IOException, SmartCardException;

	/**
	 * @param offset
	 * @param length
	 * @throws IOException
	 * @throws DESFireException
	 */
	public byte[] isoReadBinary(int offset, int length) throws IOException, DESFireException;

	/**
	 * The overload without fileId reads from the file already selected, for example by
	 * isoSelectFile.
	 */
	public byte[] isoReadBinary(final byte[] fileId, int offset, int length) throws IOException, DESFireException;

	public void isoUpdateBinary(final byte[] fileId, int offset, byte[] data) throws IOException, DESFireException;

	/**
	 * @param fileId
	 * @param desfirePairByte
	 * @throws IOException
	 * @throws DESFireException
	 */
	public void isoSelectFile(final byte[] fileId, byte desfirePairByte) throws IOException, DESFireException;

	/**
	 * @param isoFileId
	 * @throws IOException
	 * @throws DESFireException
	 */
	public void isoSelectFileEFunderDF(final byte[] isoFileId) throws IOException, DESFireException;

	/**
	 * @throws IOException
	 * @throws DESFireException
	 */
	public void isoSelectMasterFile() throws IOException, DESFireException;

	/*
	 * ************************Iso Record File Commands************************
	 */
	/**
	 * @param recordNo
	 * @param numRecordsToRead
	 * @param desfireEVFileNumber
	 * @return
	 * @throws IOException
	 * @throws DESFireException
	 */
	public byte[] isoReadRecords(byte recordNo, byte numRecordsToRead, int desfireEVFileNumber) throws IOException, DESFireException;

	/**
	 * @param desfireEVFileNumber
	 * @param recordSize
	 * @param data
	 * @throws IOException
	 * @throws DESFireException
	 */
	public void isoAppendRecord(byte desfireEVFileNumber, byte recordSize, byte[] data) throws IOException, DESFireException;

	/**
	 * @param fileNumber
	 * @param fileSettings
	 * @throws IOException
	 * @throws DESFireException
	 */
	public void createFile(final int fileNumber, final FileSettings fileSettings) throws IOException, DESFireException;

	/**
	 * Passing an isoFileId also makes the file reachable through the ISO select and read methods.
	 */
	public void createFile(final int fileNumber, final byte[] isoFileId, final FileSettings fileSettings) throws IOException, DESFireException;

	public void writeRecord(int fileNumber, int offset, final byte[] data) throws IOException, DESFireException;

	/**
	 * Takes both a commMode int and a CommunicationType, so both describe how the read is
	 * transferred.
	 */
	public byte[] readRecords(int fileNumber, int offset, int recordCount, int commMode, CommunicationType commSettings, int keyNo) throws IOException,
			DESFireException;

	public void writeRecord(int fileNumber, int offset, final byte[] data, CommunicationType commSettings) throws IOException, DESFireException;

	public byte[] readRecords(int fileNumber, int offset, int recordCount) throws IOException, DESFireException;

	public byte[] getFileIDs() throws IOException, DESFireException;

	public FileSettings getFileSettings(int fileNo) throws IOException, DESFireException;

	public int[] getISOFileIDs() throws IOException, DESFireException;

	/**
	 * @param fileNo
	 * @throws IOException
	 * @throws DESFireException
	 */
	public void changeFileSettings(final int fileNo, final CommunicationType oldCommSettings, int oldReadKeyNo, int oldWriteKeyNo, int oldReadWriteKeyNo,
			int oldChangeKeyNo, CommunicationType newCommSettings) throws IOException, DESFireException;

	/**
	 * @param fileNo
	 * @throws IOException
	 * @throws DESFireException
	 */
	public void changeFileSettings(final int fileNo, final CommunicationType oldCommSettings, int oldReadKeyNo, int oldWriteKeyNo, int oldReadWriteKeyNo,
			int oldChangeKeyNo) throws IOException, DESFireException;

	/**
	 * 
	 * This function deletes the given file, discarding the contents stored in
	 * that file.
	 * 
	 * @param fileNo
	 * @throws IOException
	 * @throws DESFireException
	 */
	public void deleteFile(final int fileNo) throws IOException, DESFireException;

	/**
	 * 
	 * This function returns the memory size of the PICC.
	 * 
	 * @return MemSize
	 * @throws DESFireException
	 * @throws IOException
	 */
	public IDESFireConstants.MemSize getMemorySize() throws DESFireException, IOException;

	/**
	 * This command returns the free memory available on the PICC
	 * 
	 * @return The available free memory on the PICC in the unit of bytes
	 * @throws IOException
	 * @throws DESFireException
	 */
	public abstract int getFreeMem() throws IOException, DESFireException;

	/**
	 * Declared to throw DESFireException and IOException, as the card commands here do.
	 */
	public byte[] getCardUID() throws IOException, DESFireException;

	/**
	 * Changes an existing key in a slot for the current application being
	 * selected. The key type can be an AES, two Key Triple DES, or a three Key
	 * Triple DES key.
	 * 
	 * @param currentKeyNo
	 * @param newKeyNo
	 * @param desfireEV1Version
	 * @param targetKeyVersion
	 * @param keyLength
	 * @param newKeyType
	 * @param keyAttribute
	 * @param permittedKeySize
	 * @param newKey
	 * @throws IOException
	 * @throws GeneralSecurityException
	 * @throws SmartCardException
	 */
	public void changeKey(int currentKeyNo, int newKeyNo, byte desfireEV1Version, int targetKeyVersion, byte keyLength, KeyType newKeyType,
			byte keyAttribute, byte permittedKeySize, byte[] newKey) throws IOException, GeneralSecurityException, SmartCardException;

	/**
	 * Retrieves the version number of the given key being requested
	 * 
	 * @param keyNo
	 * @return
	 * @throws IOException
	 * @throws DESFireException
	 */
	public byte[] getKeyVersion(int keyNo) throws IOException, DESFireException;

	/**
	 * Sets the default key of the configuration
	 * 
	 * @param desfireEV1Version
	 * @param keyLength
	 */
	public void setConfigurationDefaultKey(int desfireEV1Version, byte keyLength) throws IOException, SmartCardException;

	/**
	 * Used to set the configuration options for the selected application.
	 * 
	 * @param setUids
	 * @param setWriteAuth
	 * @throws IOException
	 * @throws DESFireException
	 */
	public void setConfigurationByte(boolean setUids, boolean setWriteAuth) throws IOException, DESFireException;
}

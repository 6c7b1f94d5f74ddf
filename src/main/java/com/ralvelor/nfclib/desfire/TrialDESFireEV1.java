/*
 * Wraps the full DESFire EV1 implementation so that only a fixed subset of operations reaches the
 * card. Those overrides call the superclass method with unchanged arguments. All others throw an
 * unchecked RuntimeException with a fixed message as their first statement, before any card
 * traffic. Card state, sessions and key handling all live in the superclass, since this class adds
 * no fields. Every override is final, so a further subclass cannot reopen a blocked operation. For
 * overloaded commands the choice is made per signature, so a caller must pick the permitted
 * overload.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.INdefMessage;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

/*
 * Trial variant of DESFire EV1: a subset of operations is delegated to the
 * full implementation, all others throw a RuntimeException.
 */
final class TrialDESFireEV1 extends
		com.ralvelor.nfclib.desfire.DESFireEV1 {
	/**
	 * The constructor is package-private, so instances can only be created from inside this
	 * package. The module goes unchanged to the superclass.
	 */
	TrialDESFireEV1(CustomModules module) {
		super(module);
	}

	/**
	 * Authentication is delegated with all six arguments unchanged. Checked exceptions from the
	 * superclass reach the caller as declared.
	 */
	public final void authenticate(AuthType type, int keyNo, byte keySetting,
			int payload, byte option, byte[] appKey) throws IOException,
			GeneralSecurityException, SmartCardException {
		super.authenticate(type, keyNo, keySetting, payload, option, appKey);
	}

	/**
	 * This four-argument overload with an int id is permitted. The three-argument int overload and
	 * every overload taking a dfName or csFileIds throw.
	 */
	public final void createApplication(int aid, byte appSettings,
			int numOfKeys, KeyType keyType) throws IOException,
			DESFireException {
		super.createApplication(aid, appSettings, numOfKeys, keyType);
	}

	/**
	 * Only the byte-array form of deleteApplication is delegated; the int form further down
	 * throws.
	 */
	public final void deleteApplication(byte[] aid) throws IOException,
			DESFireException {
		super.deleteApplication(aid);
	}

	/**
	 * Both selectApplication overloads delegate, the byte-array one here and the int one further
	 * down, so selection works with either id form.
	 */
	public final void selectApplication(byte[] aid) throws IOException,
			DESFireException {
		super.selectApplication(aid);
	}

	/**
	 * Format is delegated unchanged, so a trial instance can still wipe the card through the
	 * superclass.
	 */
	public final void format() throws IOException, DESFireException {
		super.format();
	}

	/**
	 * NDEF reading and writing are blocked. The RuntimeException is unchecked, so a caller that
	 * catches only the declared IOException or DESFireException will not intercept it.
	 */
	public final INdefMessage readNDEF() throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	/**
	 * As with readNDEF, the message argument is never inspected, so even a null message yields the
	 * same RuntimeException.
	 */
	public final void writeNDEF(INdefMessage message) throws IOException,
			SmartCardException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	/**
	 * This function returns the NFC tag detected as a string.
	 * 
	 * @return a string Id corresponding to the tag connected.
	 */
	public final String getTagName() {
		return super.getTagName();
	}

	/**
	 * This function is to identify the tag embedded in the smart card instance,
	 * and return result of the comparison.
	 * 
	 * @return <b>true</b>, if it is NXP DESFire EV1 card. <br>
	 *         <b>false</b>, otherwise.
	 */
	public final boolean isCardDESFireEV1() {
		return super.isCardDESFireEV1();
	}

	/**
	 * This function is used to get the free memory on the card.
	 * 
	 * @return free memory value on the card, in bytes.
	 * @throws IOException
	 *             Indicate an IO error occurred on the card tag.
	 */
	public final int getFreeMem() throws IOException, DESFireException {
		return super.getFreeMem();
	}

	/**
	 * This function is used to read version details of the card.
	 * 
	 * @return an array of bytes containing the version fields.
	 * @throws IOException
	 *             Indicate an IO error occurred on the card tag.
	 */
	public final byte[] getVersion() throws IOException, DESFireException {
		return super.getVersion();
	}

	/**
	 * Selects an application by its application id.
	 * 
	 * @param aid
	 * @throws IOException
	 */
	public final void selectApplication(int aid) throws IOException,
			DESFireException {
		// The int-id selection is delegated like the byte-array form above, and the id reaches the
		// superclass unconverted.
		super.selectApplication(aid);
	}

	/**
	 * Because this throws, the command set of a trial instance cannot be changed through this
	 * object.
	 */
	public final void setCommandSet(CommandSet cs) {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	/**
	 * Card identification is limited to getTagName, isCardDESFireEV1, getVersion, getFreeMem and
	 * getCardUID. getType, getMemorySize and getCardDetails all throw regardless of card state.
	 */
	public final IDESFireConstants.Type getType() {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final IDESFireConstants.MemSize getMemorySize() throws DESFireException, IOException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final DESFireEV1.CardDetails getCardDetails()
			throws SmartCardException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	/**
	 * All three key-setting byte formatters throw, including formatApplicationKeySettingTwo and
	 * formatPiccKeySetting below. Callers of a trial instance must assemble the setting bytes
	 * themselves before passing them to createApplication or authenticate.
	 */
	public final byte formatApplicationKeySettingOne(byte keySetting,
			byte... keyConfigs) {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final byte formatApplicationKeySettingTwo(byte maxKeys,
			byte keyType, boolean isRoot) {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final byte formatPiccKeySetting(byte... keyConfigs) {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	/**
	 * Key management is unavailable: changeKeySettings, getKeySettings, changeKey and
	 * getKeyVersion all throw. Keys on the card can be supplied to authenticate but not changed or
	 * queried.
	 */
	public final void changeKeySettings(byte settings) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final byte[] getKeySettings() throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final void changeKey(int keyNo, int newKeyNo, byte setting, int type,
			byte version, KeyType newKeyType, byte dataOption, byte option,
			byte[] oldKey) throws IOException, GeneralSecurityException,
			SmartCardException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final byte[] getKeyVersion(int keyNo) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	/**
	 * This byte-array id with a byte key count is the only three-argument createApplication that
	 * delegates; the int-id form right below throws. Together with the four-argument int overload
	 * above, these are the two ways a trial instance can create an application.
	 */
	public final void createApplication(byte[] appId, byte appSettings,
			byte numOfKeys) throws IOException, DESFireException {
		super.createApplication(appId, appSettings, numOfKeys);
	}

	public final void createApplication(int appId, byte appSettings,
			byte numOfKeys) throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	/**
	 * Every overload that adds a DF name or ISO file ids throws, whether the name or ids come as a
	 * byte array or a String.
	 */
	public final void createApplication(int aid, byte appSettings,
			int numOfKeys, KeyType keyType, byte[] dfName) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final void createApplication(int aid, byte appSettings,
			int numOfKeys, KeyType keyType, String dfName) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final void createApplication(byte[] appId, byte appSettings,
			int numOfKeys, KeyType keyType, byte[] dfName, byte[] csFileIds)
			throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final void createApplication(int aid, byte appSettings,
			int numOfKeys, KeyType keyType, byte[] dfName, byte[] csFileIds)
			throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final void createApplication(int aid, byte appSettings,
			int numOfKeys, KeyType keyType, byte[] dfName, String csFileIds)
			throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	/**
	 * Passing an int application id throws here, even though the same id as a byte array is
	 * deleted by the overload above.
	 */
	public final void deleteApplication(int appId) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	/**
	 * Listing application ids and DF names is blocked, so callers must already know the id they
	 * select or delete.
	 */
	public final int[] getApplicationIDs() throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final ArrayList<DESFireEV1.DFName> getDFName()
			throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");

	}

	/**
	 * Both configuration setters throw, so neither the boolean options nor the default key
	 * settings can be written to the card.
	 */
	public final void setConfigurationByte(boolean disableFormatPicc,
			boolean enableRandomUid) throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final void setConfigurationDefaultKey(int defaultKeyNumber,
			byte defaultKeySetting) throws IOException, SmartCardException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	/**
	 * The UID query is delegated, unlike most other identification queries.
	 */
	public final byte[] getCardUID() throws IOException, DESFireException {
		return super.getCardUID();
	}

	/**
	 * Listing native and ISO file ids throws. getFileSettings below works only when the caller
	 * already knows the file id.
	 */
	public final byte[] getFileIDs() throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final int[] getISOFileIDs() throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	/**
	 * Reading file settings is delegated. Both changeFileSettings overloads below throw, so
	 * settings can be read but not altered.
	 */
	public final DESFireFile.FileSettings getFileSettings(int fileId) throws IOException,
			DESFireException {
		return super.getFileSettings(fileId);
	}

	public final void changeFileSettings(int fileId,
			CommunicationType commSett, int readAccessKeyNo,
			int writeAccessKeyNo, int readWriteAccessKeyNo,
			int changeAccessKeyNo) throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final void changeFileSettings(int fileId,
			CommunicationType commSett, int readAccessKeyNo,
			int writeAccessKeyNo, int readWriteAccessKeyNo,
			int changeAccessKeyNo, CommunicationType commSettNew)
			throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	/**
	 * Only this two-argument createFile delegates. The overload with an ISO file id throws, and so
	 * does deleteFile, so individual files can be created but not removed through this object.
	 */
	public final void createFile(int fileId, DESFireFile.FileSettings fcs)
			throws IOException, DESFireException {
		super.createFile(fileId, fcs);
	}

	public final void createFile(int fileId, byte[] isoFileId, DESFireFile.FileSettings fcs)
			throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final void deleteFile(int fileId) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	/**
	 * Three readData overloads exist. This three-argument one and the five-argument one delegate;
	 * the four-argument one in between throws.
	 */
	public final byte[] readData(int fileId, int offset, int lengthToRead)
			throws IOException, DESFireException {
		return super.readData(fileId, offset, lengthToRead);
	}

	/**
	 * A caller needing an explicit communication type must use the five-argument form and also
	 * pass commMode, because this overload throws.
	 */
	public final byte[] readData(int fileId, int offset, int length,
			CommunicationType communicationType) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final byte[] readData(int fileId, int offset, int length,
			CommunicationType communicationType, int commMode)
			throws IOException, DESFireException {
		return super.readData(fileId, offset, length, communicationType,
				commMode);
	}

	/**
	 * Both writeData overloads delegate, with and without an explicit communication type.
	 */
	public final void writeData(int fileId, int offset, byte[] data,
			CommunicationType commSett) throws IOException, DESFireException {
		super.writeData(fileId, offset, data, commSett);
	}

	public final void writeData(int fileId, int offset, byte[] data)
			throws IOException, DESFireException {
		super.writeData(fileId, offset, data);
	}

	/**
	 * All value-file operations throw in every overload: getValue, credit, debit and
	 * limitedCredit.
	 */
	public final int getValue(int fileId) throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final int getValue(int fileId, CommunicationType commSett)
			throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final void credit(int fileId, int value) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final void credit(int fileId, int value, CommunicationType commSett)
			throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final void debit(int fileId, int value, CommunicationType commSett)
			throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final void debit(int fileId, int value) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final void limitedCredit(int fileId, int value,
			CommunicationType commType) throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final void limitedCredit(int fileId, int value) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	/**
	 * Record files are unsupported. writeRecord, readRecords and clearRecordFile throw in every
	 * overload, with or without a communication type.
	 */
	public final void writeRecord(int fileId, int offset, byte[] data,
			CommunicationType commType) throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final void writeRecord(int fileId, int offset, byte[] data)
			throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final byte[] readRecords(int fileId, int isoOption,
			int recordNumber, int numRecords, CommunicationType commType,
			int commMode) throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final byte[] readRecords(int fileId, int recordNumber,
			int numRecords) throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final void clearRecordFile(int fileId) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final void clearRecordFile(int fileId, CommunicationType commtype)
			throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	/**
	 * Transaction control is blocked: commitTransaction and abortTransaction both throw before
	 * sending anything.
	 */
	public final void commitTransaction() throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final void abortTransaction() throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	/**
	 * Every ISO-prefixed command throws regardless of its arguments. This covers file selection,
	 * binary read and update, record read and append, and isoAuthenticate.
	 */
	public final void isoSelectFileEFunderDF(byte[] fileId) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final void isoSelectMasterFile() throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final void isoSelectFile(byte[] fileId, byte p2Param)
			throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final byte[] isoReadBinary(int bytesOffset, int length)
			throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final byte[] isoReadBinary(byte[] shortFileIdentifier, int offset,
			int length) throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final void isoUpdateBinary(byte[] shortFileIdentifier, int offset,
			byte[] data) throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final byte[] isoReadRecords(byte shortFileIdentifier,
			byte recordNumber, int length) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final void isoAppendRecord(byte shortFileIdentifier,
			byte recordNumber, byte[] data) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final void isoAuthenticate(int keyNo, byte version, int apduData,
			DESFireEV1.KeyType type) throws IOException,
			SmartCardException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	/**
	 * formatT4T and isT4T both throw. Because even the boolean query isT4T throws, a caller cannot
	 * probe T4T status without catching the RuntimeException.
	 */
	public final void formatT4T(int addtlSize, int addtlVersion,
			byte option, int addtlKeySett, byte keySett)
			throws IOException, GeneralSecurityException, SmartCardException {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

	public final boolean isT4T() {
		throw new RuntimeException(
				"Operation not supported in trial version. Please contact NXP for full version");
	}

}

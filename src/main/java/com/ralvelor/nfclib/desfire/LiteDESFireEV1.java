/*
 * Wraps a DESFireEV1 object behind the IDESFireEV1 interface, forwarding a chosen subset of
 * operations unchanged and rejecting the rest. Supported calls pass their arguments straight to
 * the wrapped object and return its result, so their behaviour, checked exceptions and any
 * card-side effects come from it. Unsupported calls ignore their arguments and throw an unchecked
 * RuntimeException before touching the card, so they never raise the IOException or
 * DESFireException they declare. The wrapped object is the only state this class holds, so session
 * state such as the selected application or authentication lives there, and call order is whatever
 * it requires.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

final class LiteDESFireEV1 implements IDESFireEV1 {

	/**
	 * The single collaborator; every supported method forwards to it. Only the constructor assigns
	 * it, so an instance stays bound to the same card object for its whole life.
	 */
	private DESFireEV1 delegate = null;

	/**
	 * Stores the reference without a null check; with null, each forwarding call fails with a
	 * NullPointerException, while the unsupported methods still throw their RuntimeException.
	 */
	LiteDESFireEV1(DESFireEV1 ev1){
		this.delegate = ev1;
	}

	@Override
	public final void setCommandSet(DESFireEV1.CommandSet commandSet) {
		this.delegate.setCommandSet(commandSet);
	}

	@Override
	public final IDESFireConstants.Type getType() {
		return this.delegate.getType();
	}

	/**
	 * Forwarded, like getFreeMem and getVersion below, so memory and version queries work through
	 * this wrapper.
	 */
	@Override
	public final IDESFireConstants.MemSize getMemorySize() throws DESFireException, IOException {
		return this.delegate.getMemorySize();
	}

	@Override
	public final DESFireEV1.CardDetails getCardDetails() throws SmartCardException {
		return this.delegate.getCardDetails();
	}

	@Override
	public final void authenticate(DESFireEV1.AuthType authType, int cmdByte,
								   byte keyNo, int keyVersion, byte capDiv,
								   byte[] capDivInput) throws IOException, GeneralSecurityException,
			SmartCardException {
		// All six arguments pass through in the same order, including the diversification flag and
		// its input; nothing is checked or kept here, so any session state from authentication can
		// only live in the wrapped object.
		this.delegate.authenticate(authType, cmdByte, keyNo, keyVersion, capDiv,
				capDivInput);
	}

	@Override
	public final IReader getReader() {
		return this.delegate.getReader();
	}

	@Override
	public final byte formatApplicationKeySettingOne(byte keySetting,
													 byte... noOfKeys) {
		// Every unsupported method throws this same unchecked RuntimeException with the same
		// message, so callers cannot tell them apart by type, and catch blocks for IOException or
		// DESFireException do not see it.
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final byte formatApplicationKeySettingTwo(byte keyType,
													 byte asymAuth, boolean multiAppKey) {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final byte formatPiccKeySetting(byte... setting) {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void changeKeySettings(byte keysetting) throws IOException,
			DESFireException {
		// Forwarded, although getKeySettings below throws, so through this wrapper key settings
		// can be changed but not read back.
		this.delegate.changeKeySettings(keysetting);
	}

	@Override
	public final byte[] getKeySettings() throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void changeKey(final int keyNumOld, final int keyNumNew, final byte cmd,
								final int cryptoMode, final byte keyNo,
								DESFireEV1.KeyType keyType, byte capDiv, final byte keySetNo, final byte[] keyData)
			throws IOException, GeneralSecurityException, SmartCardException {
		// Forwards all nine arguments in order, including old and new key numbers, crypto mode,
		// key set number and key data; nothing is validated here.
		this.delegate.changeKey(keyNumOld, keyNumNew, cmd, cryptoMode, keyNo,
				keyType, capDiv, keySetNo, keyData);
	}

	@Override
	public final byte[] getKeyVersion(int keyNo) throws IOException,
			DESFireException {
		// Throws regardless of keyNo, so key versions cannot be queried through this wrapper even
		// after authenticate succeeds.
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void createApplication(byte[] desfireAppID, byte keySetting1,
										byte keySetting2) throws IOException, DESFireException {
		// Of the createApplication overloads, only the one taking an int id, two key settings and
		// a KeyType, with no DF name or ISO key, is forwarded; this one and the others throw.
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");

	}

	@Override
	public final void createApplication(int desfireAID, byte keySetting1,
										byte numberOfApplicationKeys) throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void createApplication(int applicationId,
										byte keySetting1, int keySetting2, DESFireEV1.KeyType cryptoMethod,
										final byte[] theDFName) throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void createApplication(int applicationId,
										byte keySetting1, int keySetting2, DESFireEV1.KeyType cryptoMethod)
			throws IOException, DESFireException {
		// The single forwarded createApplication overload; it has no DF name or ISO key parameter,
		// so none is passed to the wrapped object.
		this.delegate.createApplication(applicationId, keySetting1, keySetting2,
				cryptoMethod);
	}

	@Override
	public final void createApplication(int applicationId,
										byte keySetting1, int keySetting2, DESFireEV1.KeyType cryptoMethod,
										String theDFName) throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void createApplication(byte[] applicationId,
										byte keySetting1, int keySetting2, DESFireEV1.KeyType cryptoMethod,
										byte[] isoKey, byte[] nameOfFile) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void createApplication(int applicationId,
										byte keySetting1, int keySetting2, DESFireEV1.KeyType cryptoMethod,
										byte[] isoKey, byte[] nameOfFile) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void createApplication(int applicationId,
										byte keySetting1, int keySetting2, DESFireEV1.KeyType cryptoMethod,
										byte[] isoKey, String nameOfFile) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void deleteApplication(int desfireAppID) throws IOException,
			DESFireException {
		// Both deleteApplication overloads throw, so no operation in this wrapper removes a single
		// application.
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void deleteApplication(byte[] desfireAppID)
			throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final int[] getApplicationIDs() throws IOException, DESFireException {
		// Throws, as does getDFName below, so a caller must already know the application id it
		// passes to selectApplication.
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final ArrayList<DESFireEV1.DFName> getDFName() throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}


	@Override
	public final void selectApplication(byte[] desfireAID) throws IOException,
			DESFireException {
		// Both the byte-array and int overloads of selectApplication forward, leaving the id's
		// length and byte order to the wrapped object.
		this.delegate.selectApplication(desfireAID);
	}

	@Override
	public final void selectApplication(int desfireAID) throws IOException,
			DESFireException {
		this.delegate.selectApplication(desfireAID);
	}

	@Override
	public final void format() throws IOException, DESFireException {
		// Forwarded, while setConfigurationByte, which takes the disableFormat flag, throws;
		// formatting can be triggered here but that configuration cannot be changed.
		this.delegate.format();
	}

	@Override
	public final byte[] getVersion() throws IOException, DESFireException {
		return this.delegate.getVersion();
	}

	@Override
	public final int getFreeMem() throws IOException, DESFireException {
		return this.delegate.getFreeMem();
	}

	@Override
	public final void setConfigurationByte(boolean disableFormat, boolean keepConfiguration) throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void setConfigurationDefaultKey(int keyNo, byte keySetNo)
			throws IOException, SmartCardException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final byte[] getCardUID() throws IOException, DESFireException {
		// Throws; getVersion and getCardDetails are the forwarded calls that return card
		// information here.
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final byte[] getFileIDs() throws IOException, DESFireException {
		// Listing file ids, native or ISO, throws; getFileSettings below forwards, so a caller
		// needs the file number in advance.
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final int[] getISOFileIDs() throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final DESFireFile.FileSettings getFileSettings(int fileId)
			throws IOException, DESFireException {
		return this.delegate.getFileSettings(fileId);
	}

	@Override
	public final void changeFileSettings(final int fileno, final DESFireEV1.CommunicationType communicationType, final int readKey, final int writeKey, final int readKeyWriteKey, final int changeKey)
			throws IOException, DESFireException {
		// Both changeFileSettings overloads throw, so the communication type and access keys set
		// through createFile cannot be altered through this wrapper afterwards.
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void changeFileSettings(int fileNo,
										 DESFireEV1.CommunicationType newcommunicationSettings, int readkey, int writekey, int readwritekey, int changeaccesskey, DESFireEV1.CommunicationType curcommSettings)
			throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void createFile(int fileNum, final DESFireFile.FileSettings desfireFileSettings)
			throws IOException, DESFireException {
		// Forwarded with the FileSettings object as given; since the value, record and transaction
		// methods below throw, native access to file contents here is limited to readData and
		// writeData.
		this.delegate.createFile(fileNum, desfireFileSettings);
	}

	@Override
	public final void createFile(int fileNum, byte[] isoFileID,
								 final DESFireFile.FileSettings desfireFileSettings) throws IOException,
			DESFireException {
		this.delegate.createFile(fileNum, isoFileID, desfireFileSettings);
	}

	@Override
	public final void deleteFile(int fileNum) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final byte[] readData(final int fileNo, final int pos,
								 final int length) throws IOException, DESFireException {

		// The readData overloads forward their extra parameters, communication type and key
		// number, unchanged; any defaults for the shorter forms are chosen by the wrapped object.
		return this.delegate.readData(fileNo, pos, length);
	}

	@Override
	public final byte[] readData(final int fileNo, final int pos,
								 final int length, final DESFireEV1.CommunicationType communicationType)
			throws IOException, DESFireException {

		return this.delegate.readData(fileNo, pos, length, communicationType);
	}

	@Override
	public final byte[] readData(final int fileNo, final int pos,
								 final int length, final DESFireEV1.CommunicationType communicationType,
								 final int keyNumber) throws IOException, DESFireException {

		return this.delegate.readData(fileNo, pos, length, communicationType, keyNumber);

	}

	@Override
	public final void writeData(final int fileNo, final int pos,
								final byte[] data, DESFireEV1.CommunicationType communicationType)
			throws IOException, DESFireException {

		// Passes the caller's array reference itself, not a copy, together with the requested
		// communication type.
		this.delegate.writeData(fileNo, pos, data, communicationType);

	}

	@Override
	public final void writeData(final int fileNo, final int pos,
								final byte[] data) throws IOException, DESFireException {

		this.delegate.writeData(fileNo, pos, data);
	}


	@Override
	public final int getValue(int fileNo) throws IOException, DESFireException {
		// The value-file operations, getValue, credit, debit and limitedCredit, throw in all their
		// forms for any file number or amount.
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final int getValue(int fileNo,
							  final DESFireEV1.CommunicationType communicationType) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void credit(int fileNo, int value) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void credit(int fileNo, int value,
							 final DESFireEV1.CommunicationType communicationType) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void debit(int fileNo, int value,
							final DESFireEV1.CommunicationType communicationType)
			throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void debit(int fileNo, int value) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void limitedCredit(int fileNo, int amount,
									final DESFireEV1.CommunicationType communicationType) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void limitedCredit(int fileNo, int amount) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void writeRecord(int fileNo, int offset, byte[] data,
								  DESFireEV1.CommunicationType communicationType) throws IOException,
			DESFireException {
		// Record writes and reads throw for any file, offset or length, as does clearing a record
		// file below.
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void writeRecord(int fileNo, int offset, byte[] data)
			throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");

	}

	@Override
	public final byte[] readRecords(int fileNo, int offset, int length,
									int numberOfRecords, DESFireEV1.CommunicationType communicationType,
									int keyNumber) throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final byte[] readRecords(int fileNo, int offset, int length)
			throws IOException, DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");

	}

	@Override
	public final void clearRecordFile(int fileNo) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");
	}

	@Override
	public final void clearRecordFile(int fileNo,
									  DESFireEV1.CommunicationType communicatioType) throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");

	}

	@Override
	public final void commitTransaction() throws IOException,
			DESFireException {
		// Throws, as does abortTransaction below, so this wrapper offers no way to end a
		// transaction.
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");

	}

	@Override
	public final void abortTransaction() throws IOException,
			DESFireException {
		throw new RuntimeException(
				"Operation not supported in Lite version. Please contact NXP for full version");

	}

	@Override
	public final void isoSelectFileEFunderDF(byte[] isoFileID)
			throws IOException, DESFireException {
		// The ISO select, read binary, update binary and record commands are all forwarded; unlike
		// the native record methods above, isoReadRecords and isoAppendRecord work here.
		this.delegate.isoSelectFileEFunderDF(isoFileID);
	}

	@Override
	public final void isoSelectMasterFile() throws IOException,
			DESFireException {
		this.delegate.isoSelectMasterFile();
	}

	@Override
	public final void isoSelectFile(byte[] isoFileID, byte SelCtl)
			throws IOException, DESFireException {
		this.delegate.isoSelectFile(isoFileID, SelCtl);
	}

	@Override
	public final byte[] isoReadBinary(int offset, int length) throws IOException,
			DESFireException {
		return this.delegate.isoReadBinary(offset, length);
	}

	@Override
	public final byte[] isoReadBinary(byte[] EfID, int offSet, int length)
			throws IOException, DESFireException {
		return this.delegate.isoReadBinary(EfID, offSet, length);
	}

	@Override
	public final void isoUpdateBinary(byte[] EfID, int offSet, byte[] data)
			throws IOException, DESFireException {
		// Forwards the caller's array reference; offset and length checks, if any, belong to the
		// wrapped object.
		this.delegate.isoUpdateBinary(EfID, offSet, data);
	}

	@Override
	public final byte[] isoReadRecords(byte recordNo, byte readMode,
									   int length) throws IOException, DESFireException {
		return this.delegate.isoReadRecords(recordNo, readMode, length);
	}

	@Override
	public final void isoAppendRecord(byte shortFileID, byte rec, byte[] data)
			throws IOException, DESFireException {
		this.delegate.isoAppendRecord(shortFileID, rec, data);
	}

	@Override
	public final void isoAuthenticate(final int keyNumber, final byte keyVersion, final int algorithm, DESFireEV1.KeyType keyType) throws IOException,
			SmartCardException {
		// Forwarded, giving a second way to authenticate besides authenticate above; both run on
		// the same wrapped object.
		this.delegate.isoAuthenticate(keyNumber, keyVersion, algorithm, keyType);

	}

	@Override
	public final void formatT4T(final int algorithm, final int authKeyNumber, final byte authKeyVersion, final int cyrptoMethod, final byte formatEnable) throws IOException, GeneralSecurityException, SmartCardException {
		// Forwarded with all five parameters; with writeNDEF, readNDEF and isT4T also forwarded,
		// NDEF use needs none of the throwing methods.
		this.delegate.formatT4T(algorithm, authKeyNumber, authKeyVersion, cyrptoMethod, formatEnable);

	}

	@Override
	public final void writeNDEF(INdefMessage ndefMessage) throws IOException,
			SmartCardException, FormatException {
		this.delegate.writeNDEF(ndefMessage);
	}

	@Override
	public final INdefMessage readNDEF() throws IOException, DESFireException {
		return this.delegate.readNDEF();
	}

	@Override
	public final boolean isT4T() {
		// These query methods declare no checked exceptions and return the wrapped object's
		// answers directly.
		return this.delegate.isT4T();
	}

	@Override
	public final String getTagName() {
		return this.delegate.getTagName();
	}

	@Override
	public final boolean isCardDESFireEV1() {
		return this.delegate.isCardDESFireEV1();
	}
}

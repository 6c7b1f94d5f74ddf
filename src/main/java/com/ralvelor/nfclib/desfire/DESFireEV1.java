package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.desfire.DESFireFile.FileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.FileType;
import com.ralvelor.nfclib.desfire.DESFireFile.LinearRecordFileSettings;
import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessage;
import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ICryptoGram;
import com.ralvelor.nfclib.sysinterfaces.IReader;
import com.ralvelor.nfclib.sysinterfaces.IUtility;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * A DESFire EV1 card. Its native commands go out as bare frames or, in the ISO command set, wrapped
 * as 90 INS 00 00 Lc data 00; the card answers with a status (0x00 done, 0xAF more frames follow)
 * in front of the data or as 91 xx behind it. Once authenticated the session key protects the
 * traffic: after the legacy (Native) authentication enciphered data carries a CRC16 and is sent
 * deciphered, and MACs are 4 bytes; after an ISO or AES authentication every command and answer
 * runs through a CMAC whose result is the next IV, enciphered data carries a CRC32, and answers end
 * with 8 bytes of CMAC. Numbers on the card are little-endian.
 */
public class DESFireEV1 implements IDESFireEV1 {

	/**
	 * Key types; code is their bits in the second key settings byte and in the PICC key number.
	 */
	public enum KeyType {
		/**
		 * DES and 2K3DES share code 0x00; the key itself tells them apart.
		 */
		DES(0x00), TWOK3DES(0x00), THREEK3DES(0x40), AES(0x80);

		public final byte code;

		KeyType(int code) {
			this.code = (byte) code;
		}
	}

	/**
	 * How data travels; code is the communication settings byte of a file.
	 */
	public enum CommunicationType {
		Plain(0x00), MACed(0x01), Enciphered(0x03);

		final byte code;

		CommunicationType(int code) {
			this.code = (byte) code;
		}

		/**
		 * Reads bits 0 and 1 of a communication settings byte: 01 MACed, 11 enciphered, else plain.
		 */
		public static CommunicationType fromByte(byte settings) {
			// Only bits 0 and 1 count; 10 also means plain.
			switch (settings & 0x03) {
			case 0x01:
				return MACed;
			case 0x03:
				return Enciphered;
			default:
				return Plain;
			}
		}
	}

	/**
	 * The legacy DES/2K3DES (0x0A), ISO 2K3DES/3K3DES (0x1A) and AES (0xAA) authentications.
	 */
	public enum AuthType {
		Native, ISO, AES
	}

	public enum CommandSet {
		Native, ISO
	}

	/**
	 * The GetVersion data: hardware and software information (vendor, type, subtype, major and
	 * minor version, storage size, protocol; 7 bytes each), UID, batch number, and production week
	 * and year in BCD.
	 */
	public static class CardDetails {
		public final byte[] hardwareInfo;
		public final byte[] softwareInfo;
		public final byte[] uid;
		public final byte[] batchNumber;
		public final byte[] productionWeekAndYear;

		/**
		 * Expects the full 28 bytes: 7 + 7 + 7 + 5 + 2.
		 */
		CardDetails(byte[] version) {
			hardwareInfo = Arrays.copyOfRange(version, 0, 7);
			softwareInfo = Arrays.copyOfRange(version, 7, 14);
			uid = Arrays.copyOfRange(version, 14, 21);
			batchNumber = Arrays.copyOfRange(version, 21, 26);
			productionWeekAndYear = Arrays.copyOfRange(version, 26, 28);
		}
	}

	/**
	 * An application that has an ISO DF name, as GetDFNames lists it.
	 */
	public static class DFName {
		public final int aid;
		public final byte[] isoFileId;
		public final byte[] name;

		DFName(byte[] entry) {
			// The AID takes 3 bytes, low byte first, and the ISO file ID 2 more; the rest is the
			// name.
			aid = bytesToInt(Arrays.copyOfRange(entry, 0, 3));
			isoFileId = Arrays.copyOfRange(entry, 3, 5);
			name = Arrays.copyOfRange(entry, 5, entry.length);
		}
	}

	/** ISO DF name of the NFC Forum Type 4 Tag application. */
	private static final byte[] NDEF_APPLICATION = { (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01 };

	CustomModules modules;
	IDESFireConstants.Type type = IDESFireConstants.Type.DESFIRE_EV1;
	CommandSet commandSet = CommandSet.Native;
	AuthType authType = AuthType.Native;
	/** True after an authentication, until the session ends. */
	boolean authenticated = false;
	/** True while this object protects the traffic with the session key (not when a SAM does). */
	boolean secureMessaging = false;
	/** The authentication key during an authentication, the session key after it. */
	byte[] sessionKey = null;
	byte[] iv = null;
	int authKeyNumber = 0;
	/** The selected AID; -1 after an ISO selection of a DF. */
	int selectedAppId = 0;
	/** 0 at PICC level, 1 in an application: the ISO authentication then names the key. */
	int cmdMode = 0;
	/** AES in ECB mode, for the CMACs. */
	ICryptoGram crypto;
	/** Cards with alternative command codes use them while seedIndex &lt; seedLimit; EV1 has none. */
	int seedIndex = 0;
	int seedLimit = 0;

	public DESFireEV1(CustomModules modules) {
		this.modules = modules;
		this.crypto = modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
	}

	@Override
	public IReader getReader() {
		return modules.getTransceive().getReader();
	}

	@Override
	public IDESFireConstants.Type getType() {
		return type;
	}

	@Override
	public String getTagName() {
		return type == IDESFireConstants.Type.DESFIRE_EV2 ? "DESFire EV2" : "DESFire EV1";
	}

	/**
	 * True when the card has the NFC Forum Type 4 Tag application (selecting it ends a session).
	 */
	@Override
	public boolean isT4T() {
		try {
			// Selecting a DF ends the session, even when the application is missing.
			isoSelect((byte) 0x04, NDEF_APPLICATION);
			return true;
		} catch (IOException | DESFireException e) {
			return false;
		}
	}

	/**
	 * True when GetVersion reports hardware major version 0x01.
	 */
	@Override
	public boolean isCardDESFireEV1() {
		try {
			byte[] version = getVersion();
			return version.length > 3 && version[3] == 0x01;
		} catch (IOException | DESFireException e) {
			return false;
		}
	}

	@Override
	public void setCommandSet(CommandSet commandSet) {
		this.commandSet = commandSet;
	}

	@Override
	public CardDetails getCardDetails() throws SmartCardException {
		try {
			return new CardDetails(getVersion());
		} catch (IOException e) {
			throw new SmartCardException(e, e.getMessage(), SmartCardException.EXCEPTIONTYPE_UNKNOWN);
		}
	}

	/**
	 * Reads as the file settings say (plain where reading is free).
	 */
	@Override
	public byte[] readData(int fileNo, int offset, int numBytesToRead) throws IOException, DESFireException {
		return read(adjustCommandCode((byte) 0xBD), fileNo, offset, numBytesToRead, transfer(readFileSettings(fileNo), false), numBytesToRead);
	}

	/**
	 * Reads with the key this session authenticated, plain when there is none.
	 */
	@Override
	public byte[] readData(int fileNo, int offset, int numBytesToRead, CommunicationType commType) throws IOException, DESFireException {
		// Without a session the free key number makes the read plain.
		return read(adjustCommandCode((byte) 0xBD), fileNo, offset, numBytesToRead, transfer(commType, authenticated ? authKeyNumber : 0x0E),
				numBytesToRead);
	}

	/**
	 * keyNo is the access key the read goes through; the free one (0xE) makes the card answer
	 * plain.
	 */
	@Override
	public byte[] readData(int fileNo, int offset, int numBytesToRead, CommunicationType commType, int keyNo) throws IOException, DESFireException {
		return read(adjustCommandCode((byte) 0xBD), fileNo, offset, numBytesToRead, transfer(commType, keyNo), numBytesToRead);
	}

	@Override
	public void writeData(int fileNo, int offset, byte[] data) throws IOException, DESFireException {
		write(adjustCommandCode((byte) 0x3D), fileNo, offset, data, transfer(readFileSettings(fileNo), true));
	}

	@Override
	public void writeData(int fileNo, int offset, byte[] data, CommunicationType commType) throws IOException, DESFireException {
		write(adjustCommandCode((byte) 0x3D), fileNo, offset, data, commType);
	}

	@Override
	public int[] getApplicationIDs() throws IOException, DESFireException {
		return split(command((byte) 0x6A, null, null, communicationTypeFor((byte) 0x6A), communicationTypeFor((byte) 0x6A), -1), 3);
	}

	/**
	 * Authenticates card key cardKeyNo with the key stored under keyNo and keyVersion in the key
	 * store, diversified with divInput (method divOption) when divInput is given.
	 */
	@Override
	public void authenticate(AuthType authType, int keyNo, byte keyVersion, int cardKeyNo, byte divOption, byte[] divInput)
			throws IOException, GeneralSecurityException, SmartCardException {
		// sessionKey holds the long-term key until the handshake replaces it.
		sessionKey = getAuthenticationKey(keyNo, keyVersion, divOption, divInput);
		switch (authType) {
		case Native:
			sendCommand(cardKeyNo);
			break;
		case ISO:
			sendCommandRaw(cardKeyNo);
			break;
		default:
			sendCommandResettingAuth(cardKeyNo);
			break;
		}
		// Counted only after success; a failed authentication throws first.
		LicenseManager.incrementCounter();
	}

	/**
	 * The byte forms take the second key settings byte as it is.
	 */
	@Override
	public void createApplication(int applicationId, byte appMasterKeySettings, byte numberOfKeys) throws IOException, DESFireException {
		writeAppCommand(padSize(applicationId, 3), appMasterKeySettings, numberOfKeys, null);
	}

	@Override
	public void createApplication(byte[] applicationId, byte appMasterKeySettings, byte numberOfKeys) throws IOException, DESFireException {
		writeAppCommand(applicationId, appMasterKeySettings, numberOfKeys, null);
	}

	@Override
	public void createApplication(int applicationId, byte appMasterKeySettings, int numberOfKeys, KeyType keyType) throws IOException, DESFireException {
		createApp(padSize(applicationId, 3), appMasterKeySettings, numberOfKeys, keyType, null, null);
	}

	@Override
	public void createApplication(int applicationId, byte appMasterKeySettings, int numberOfKeys, KeyType keyType, String dfName)
			throws IOException, DESFireException {
		createApp(padSize(applicationId, 3), appMasterKeySettings, numberOfKeys, keyType, null, CustomModules.getUtility().stringToBytes(dfName));
	}

	@Override
	public void createApplication(int applicationId, byte appMasterKeySettings, int numberOfKeys, KeyType keyType, byte[] isoFileId)
			throws IOException, DESFireException {
		createApp(padSize(applicationId, 3), appMasterKeySettings, numberOfKeys, keyType, isoFileId, null);
	}

	@Override
	public void createApplication(int applicationId, byte appMasterKeySettings, int numberOfKeys, KeyType keyType, byte[] isoFileId, String dfName)
			throws IOException, DESFireException {
		createApp(padSize(applicationId, 3), appMasterKeySettings, numberOfKeys, keyType, isoFileId, CustomModules.getUtility().stringToBytes(dfName));
	}

	@Override
	public void createApplication(int applicationId, byte appMasterKeySettings, int numberOfKeys, KeyType keyType, byte[] isoFileId, byte[] dfName)
			throws IOException, DESFireException {
		createApp(padSize(applicationId, 3), appMasterKeySettings, numberOfKeys, keyType, isoFileId, dfName);
	}

	/**
	 * The ISO file ID (low byte first) sets the ISO bit of the second key settings byte.
	 */
	@Override
	public void createApplication(byte[] applicationId, byte appMasterKeySettings, int numberOfKeys, KeyType keyType, byte[] isoFileId, byte[] dfName)
			throws IOException, DESFireException {
		createApp(applicationId, appMasterKeySettings, numberOfKeys, keyType, isoFileId, dfName);
	}

	private void createApp(byte[] applicationId, byte appMasterKeySettings, int numberOfKeys, KeyType keyType, byte[] isoFileId, byte[] dfName)
			throws IOException, DESFireException {
		// Only 4 bits hold the number of keys: 16 would become 0.
		byte keySettings2 = (byte) (keyType.code | (numberOfKeys & 0x0F) | (isoFileId != null ? KSTWO_ISO_SUPPORT : 0));
		writeAppCommand(applicationId, appMasterKeySettings, keySettings2, CustomModules.getUtility().append(isoFileId, dfName));
	}

	@Override
	public void selectApplication(int aid) throws IOException, DESFireException {
		select(padSize(aid, 3));
	}

	@Override
	public void selectApplication(byte[] aid) throws IOException, DESFireException {
		select(aid);
	}

	@Override
	public void deleteApplication(int aid) throws IOException, DESFireException {
		command((byte) 0xDA, padSize(aid, 3), null, communicationTypeFor((byte) 0xDA), communicationTypeFor((byte) 0xDA), -1);
	}

	@Override
	public void deleteApplication(byte[] aid) throws IOException, DESFireException {
		command((byte) 0xDA, aid, null, communicationTypeFor((byte) 0xDA), communicationTypeFor((byte) 0xDA), -1);
	}

	@Override
	public void debit(int fileNumber, int amount) throws IOException, DESFireException {
		value((byte) 0xDC, fileNumber, amount, transfer(readFileSettings(fileNumber), true));
	}

	@Override
	public void debit(int fileNumber, int amount, CommunicationType commSettings) throws IOException, DESFireException {
		value((byte) 0xDC, fileNumber, amount, commSettings);
	}

	@Override
	public void credit(int fileNumber, int amount) throws IOException, DESFireException {
		value((byte) 0x0C, fileNumber, amount, transfer(readFileSettings(fileNumber), true));
	}

	@Override
	public void credit(int fileNumber, int amount, CommunicationType commSettings) throws IOException, DESFireException {
		value((byte) 0x0C, fileNumber, amount, commSettings);
	}

	@Override
	public void limitedCredit(int fileNumber, int amount) throws IOException, DESFireException {
		value((byte) 0x1C, fileNumber, amount, transfer(readFileSettings(fileNumber), true));
	}

	@Override
	public void limitedCredit(int fileNumber, int amount, CommunicationType commSettings) throws IOException, DESFireException {
		value((byte) 0x1C, fileNumber, amount, commSettings);
	}

	@Override
	public int getValue(int fileNumber) throws IOException, DESFireException {
		return readValue(fileNumber, transfer(readFileSettings(fileNumber), false));
	}

	@Override
	public int getValue(int fileNumber, CommunicationType commSettings) throws IOException, DESFireException {
		return readValue(fileNumber, commSettings);
	}

	/**
	 * Makes the card an NFC Forum Type 4 Tag: authenticates the PICC master key (authentication
	 * AuthType.values()[algorithm], key store entry keyNo and keyVersion), formats the card first
	 * when formatEnable is not 0, then creates the NDEF application (AID 000001, ISO ID E110, keys
	 * of type cryptoMethod, a KeyType code) with its capability container E103 and a 1 KiB NDEF file
	 * E104 holding an empty message, both freely readable and writable.
	 */
	@Override
	public void formatT4T(int algorithm, int keyNo, byte keyVersion, int cryptoMethod, byte formatEnable)
			throws IOException, GeneralSecurityException, SmartCardException {
		selectApplication(0);
		// algorithm indexes AuthType: 0 Native, 1 ISO, 2 AES; any other value throws.
		authenticate(AuthType.values()[algorithm], keyNo, keyVersion, 0, (byte) 0, null);
		if (formatEnable != 0) {
			format();
		}
		// Key settings 0x0F with one key; cryptoMethod keeps only its key type bits (0xC0). The
		// ISO file ID E110 goes low byte first, followed by the DF name.
		writeAppCommand(padSize(1, 3), (byte) 0x0F, (byte) ((cryptoMethod & 0xC0) | KSTWO_ISO_SUPPORT | 1),
				CustomModules.getUtility().append(new byte[] { 0x10, (byte) 0xE1 }, NDEF_APPLICATION));
		selectApplication(1);
		createFile(1, new byte[] { 0x03, (byte) 0xE1 }, new DESFireFile.StdDataFileSettings(CommunicationType.Plain, 0x0E, 0x0E, 0x0E, 0x00, 15));
		writeData(1, 0, new byte[] { 0x00, 0x0F, 0x20, 0x00, 0x3B, 0x00, 0x34, 0x04, 0x06, (byte) 0xE1, 0x04, 0x04, 0x00, 0x00, 0x00 },
				CommunicationType.Plain);
		createFile(2, new byte[] { 0x04, (byte) 0xE1 }, new DESFireFile.StdDataFileSettings(CommunicationType.Plain, 0x0E, 0x0E, 0x0E, 0x0E, 0x400));
		// Two zero bytes form the length of an empty message.
		writeData(2, 0, new byte[2], CommunicationType.Plain);
	}

	@Override
	public byte[] getVersion() throws IOException, DESFireException {
		return command((byte) 0x60, null, null, CommunicationType.Plain, CommunicationType.Plain, -1);
	}

	@Override
	public void abortTransaction() throws IOException, DESFireException {
		command((byte) 0xA7, null, null, CommunicationType.Plain, CommunicationType.Plain, -1);
	}

	@Override
	public INdefMessage readNDEF() throws IOException, DESFireException {
		selectNdefFile();
		byte[] length = readBinary(0, 2);
		try {
			// The NDEF length field is high byte first, unlike the card's native numbers.
			return new NdefMessage(readBinary(2, ((length[0] & 0xFF) << 8) | (length[1] & 0xFF)));
		} catch (FormatException e) {
			throw new DESFireException(e, e.getMessage(), SmartCardException.EXCEPTIONTYPE_TAG_RESPONSE);
		}
	}

	/**
	 * Writes the message with a zero length first and its length last, so an interrupted write
	 * leaves an empty message. FormatException: the message does not fit the NDEF file.
	 */
	@Override
	public void writeNDEF(INdefMessage message) throws IOException, SmartCardException, FormatException {
		byte[] ndef = message.toByteArray();
		// The 2 extra bytes are the length field in front of the message.
		if (ndef.length + 2 > selectNdefFile()) {
			throw new FormatException("NDEF message larger than the NDEF file", null);
		}
		// A zero length first, then the message, then the real length: until the last step a
		// reader sees an empty message.
		updateBinary(0, new byte[2]);
		updateBinary(2, ndef);
		updateBinary(0, new byte[] { (byte) (ndef.length >> 8), (byte) ndef.length });
	}

	/**
	 * One entry per answer frame, as the card sends them.
	 */
	@Override
	public ArrayList<DFName> getDFName() throws IOException, DESFireException {
		DESFireCommand command = new DESFireCommand((byte) 0x6D, CommunicationType.Plain, commandSet);
		DESFireResponse response = new DESFireResponse(CommunicationType.Plain, commandSet);
		ArrayList<Integer> ends = new ArrayList<Integer>();
		try {
			// Moves the CMAC chain on over the command, as for any plain command in a session.
			if (secureMessaging && authType != AuthType.Native) {
				encryptFrameData(command);
			}
			byte[] frame = command.nextChunk();
			do {
				response.addFrame(modules.getTransceive().apduExchange(frame));
				ends.add(response.data.length);
				// Records the total data length after each frame, so entries can be cut at frame
				// boundaries.
				frame = response.getFrameCommand();
			} while (response.moreFrames);
			if (!isSuccess(response) && secureMessaging) {
				endSession();
			}
			processResponse(response);
			if (secureMessaging && authType != AuthType.Native && !verifyResponseMac(response)) {
				throw new DESFireException("Response MAC mismatch", SmartCardException.EXCEPTIONTYPE_SECURITY);
			}
		} catch (GeneralSecurityException e) {
			throw new DESFireException(e, e.getMessage(), SmartCardException.EXCEPTIONTYPE_SECURITY);
		}
		ArrayList<DFName> names = new ArrayList<DFName>();
		int start = 0;
		for (int end : ends) {
			// The MAC check shortens data, so the last end is clamped; a piece under 5 bytes (AID
			// plus file ID) is not an entry.
			end = Math.min(end, response.data.length);
			if (end - start >= 5) {
				names.add(new DFName(Arrays.copyOfRange(response.data, start, end)));
			}
			start = end;
		}
		return names;
	}

	/**
	 * Needs the PICC master key authenticated; removes all applications.
	 */
	@Override
	public void format() throws IOException, DESFireException {
		command((byte) 0xFC, null, null, communicationTypeFor((byte) 0xFC), communicationTypeFor((byte) 0xFC), -1);
		// Formatting leaves the card at PICC level.
		selectedAppId = 0;
	}

	@Override
	public void changeKeySettings(byte keySettings) throws IOException, DESFireException {
		command((byte) 0x54, null, new byte[] { keySettings }, CommunicationType.Enciphered, CommunicationType.Plain, -1);
	}

	@Override
	public byte[] getKeySettings() throws IOException, DESFireException {
		return command((byte) 0x45, null, null, CommunicationType.Plain, CommunicationType.Plain, -1);
	}

	/**
	 * The change-key access (a KSONE_ high nibble) with the flags OR-ed in.
	 */
	@Override
	public byte formatApplicationKeySettingOne(byte changeKeyAccess, byte... flags) {
		return (byte) (changeKeyAccess | orAll(flags));
	}

	/**
	 * The key type bits, the number of keys and, with isoFileIds, ISO file ID support.
	 */
	@Override
	public byte formatApplicationKeySettingTwo(byte keyType, byte noOfKeys, boolean isoFileIds) {
		// Same 4-bit limit as createApp.
		return (byte) (keyType | (noOfKeys & 0x0F) | (isoFileIds ? KSTWO_ISO_SUPPORT : 0));
	}

	@Override
	public byte formatPiccKeySetting(byte... optSet) {
		return orAll(optSet);
	}

	@Override
	public void clearRecordFile(int fileNumber, CommunicationType commSettings) throws IOException, DESFireException {
		command((byte) 0xEB, new byte[] { (byte) fileNumber }, null, commSettings, CommunicationType.Plain, -1);
	}

	@Override
	public void clearRecordFile(int fileNumber) throws IOException, DESFireException {
		command((byte) 0xEB, new byte[] { (byte) fileNumber }, null, CommunicationType.Plain, CommunicationType.Plain, -1);
	}

	@Override
	public void commitTransaction() throws IOException, DESFireException {
		command((byte) 0xC7, null, null, CommunicationType.Plain, CommunicationType.Plain, -1);
	}

	/**
	 * ISO 7816-4 mutual authentication of card key keyNo (GET CHALLENGE, EXTERNAL and INTERNAL
	 * AUTHENTICATE) with the key stored under keySlot and keyVersion; keyType gives the challenge
	 * length and the algorithm byte.
	 */
	@Override
	public void isoAuthenticate(int keyNo, byte keyVersion, int keySlot, KeyType keyType) throws IOException, SmartCardException {
		int length = (keyType == KeyType.THREEK3DES || keyType == KeyType.AES) ? 16 : 8;
		byte algorithm = (byte) (keyType == KeyType.AES ? 0x09 : keyType == KeyType.THREEK3DES ? 0x04 : 0x02);
		// At PICC level the key reference is 0. In an application it is the key number with bit 7
		// set.
		byte reference = (byte) (cmdMode == 0 ? 0 : (keyNo & 0x0F) | 0x80);
		endSession();
		authType = keyType == KeyType.AES ? AuthType.AES : AuthType.ISO;
		byte[] key = CustomModules.getKeyStore().getKey(keySlot, keyVersion);
		// sessionKey holds the long-term key while encryptData and decryptData run the handshake;
		// startSession replaces it.
		sessionKey = key;
		byte[] rndB = iso(new DESFireCommand((byte) 0x84, (byte) 0, (byte) 0, (byte) length, CommunicationType.Plain));
		byte[] rndA = fillRandom(new byte[length]);
		// EXTERNAL AUTHENTICATE enciphers from a zero IV.
		iv = new byte[authType == AuthType.AES ? 16 : 8];
		iso(new DESFireCommand((byte) 0x82, algorithm, reference, encryptData(CustomModules.getUtility().append(rndA, rndB)), CommunicationType.Plain));
		// INTERNAL AUTHENTICATE's answer is deciphered from a fresh zero IV, not from the chain
		// the previous step left.
		iv = new byte[iv.length];
		byte[] token = decryptData(iso(new DESFireCommand(algorithm, reference, rndA, (byte) (2 * length), CommunicationType.Plain)));
		// The card's token holds its own random in the first half and RndA in the second; a
		// mismatch means the card does not hold the key.
		if (!Arrays.equals(Arrays.copyOfRange(token, length, 2 * length), rndA)) {
			throw new DESFireException("Authentication failed", SmartCardException.EXCEPTIONTYPE_SECURITY);
		}
		startSession(key, rndA, Arrays.copyOf(token, length), keyNo);
		LicenseManager.incrementCounter();
	}

	@Override
	public byte[] isoReadBinary(int offset, int length) throws IOException, DESFireException {
		return readBinary(offset, length);
	}

	/**
	 * fileId is a 2-byte ISO file ID, selected first, or a 1-byte short file identifier.
	 */
	@Override
	public byte[] isoReadBinary(byte[] fileId, int offset, int length) throws IOException, DESFireException {
		if (fileId.length != 1) {
			isoSelect((byte) 0x02, fileId);
			return readBinary(offset, length);
		}
		// With a short file identifier P2 holds the whole offset, so only offsets 0 to 255 reach
		// the card.
		byte[] first = iso(new DESFireCommand((byte) 0xB0, (byte) (0x80 | fileId[0]), (byte) offset, (byte) Math.min(length, 59), CommunicationType.Plain));
		// The read by short identifier makes that file current, so readBinary fetches the rest
		// from it.
		return first.length >= length ? first : CustomModules.getUtility().append(first, readBinary(offset + first.length, length - first.length));
	}

	/**
	 * fileId as for isoReadBinary.
	 */
	@Override
	public void isoUpdateBinary(byte[] fileId, int offset, byte[] data) throws IOException, DESFireException {
		if (fileId.length != 1) {
			isoSelect((byte) 0x02, fileId);
			updateBinary(offset, data);
			return;
		}
		int first = Math.min(data.length, 52);
		iso(new DESFireCommand((byte) 0xD6, (byte) (0x80 | fileId[0]), (byte) offset, Arrays.copyOf(data, first), CommunicationType.Plain));
		// An empty rest sends nothing.
		updateBinary(offset + first, Arrays.copyOfRange(data, first, data.length));
	}

	/**
	 * ISO SELECT with P1 desfirePairByte (0x00 by file ID, 0x02 EF under the DF, 0x04 by DF name).
	 */
	@Override
	public void isoSelectFile(byte[] fileId, byte desfirePairByte) throws IOException, DESFireException {
		isoSelect(desfirePairByte, fileId);
	}

	@Override
	public void isoSelectFileEFunderDF(byte[] isoFileId) throws IOException, DESFireException {
		isoSelect((byte) 0x02, isoFileId);
	}

	@Override
	public void isoSelectMasterFile() throws IOException, DESFireException {
		isoSelect((byte) 0x00, new byte[] { 0x3F, 0x00 });
	}

	/**
	 * Reads record recordNo, or with more than one record asked for all records from it on, of
	 * the file with short file identifier desfireEVFileNumber.
	 */
	@Override
	public byte[] isoReadRecords(byte recordNo, byte numRecordsToRead, int desfireEVFileNumber) throws IOException, DESFireException {
		// P2 holds the short file identifier in bits 3 to 7; 0x04 reads record recordNo alone,
		// 0x05 reads from it to the last record. Le 00 asks for all of it.
		return iso(new DESFireCommand((byte) 0xB2, recordNo, (byte) ((desfireEVFileNumber << 3) | (numRecordsToRead == 1 ? 0x04 : 0x05)), (byte) 0x00,
				CommunicationType.Plain));
	}

	/**
	 * Appends data, filled up with zero bytes to recordSize, to the file with short file
	 * identifier desfireEVFileNumber.
	 */
	@Override
	public void isoAppendRecord(byte desfireEVFileNumber, byte recordSize, byte[] data) throws IOException, DESFireException {
		// Data longer than the record size is sent as it is.
		iso(new DESFireCommand((byte) 0xE2, (byte) 0x00, (byte) (desfireEVFileNumber << 3), Arrays.copyOf(data, Math.max(data.length, recordSize & 0xFF)),
				CommunicationType.Plain));
	}

	@Override
	public void createFile(int fileNumber, FileSettings fileSettings) throws IOException, DESFireException {
		writeTransactionMacSettings(new byte[] { (byte) fileNumber }, fileSettings);
	}

	/**
	 * isoFileId low byte first.
	 */
	@Override
	public void createFile(int fileNumber, byte[] isoFileId, FileSettings fileSettings) throws IOException, DESFireException {
		writeTransactionMacSettings(CustomModules.getUtility().append((byte) fileNumber, isoFileId), fileSettings);
	}

	@Override
	public void writeRecord(int fileNumber, int offset, byte[] data) throws IOException, DESFireException {
		write(adjustCommandCode((byte) 0x3B), fileNumber, offset, data, transfer(readFileSettings(fileNumber), true));
	}

	/**
	 * The record size tells how much data the answer carries; keyNo as for readData.
	 */
	@Override
	public byte[] readRecords(int fileNumber, int offset, int recordCount, int recordSize, CommunicationType commSettings, int keyNo)
			throws IOException, DESFireException {
		return read(adjustCommandCode((byte) 0xBB), fileNumber, offset, recordCount, transfer(commSettings, keyNo), recordCount * recordSize);
	}

	@Override
	public void writeRecord(int fileNumber, int offset, byte[] data, CommunicationType commSettings) throws IOException, DESFireException {
		write(adjustCommandCode((byte) 0x3B), fileNumber, offset, data, commSettings);
	}

	@Override
	public byte[] readRecords(int fileNumber, int offset, int recordCount) throws IOException, DESFireException {
		FileSettings settings = readFileSettings(fileNumber);
		// Other file types give 0, which command treats as an unknown length.
		int recordSize = (settings instanceof LinearRecordFileSettings) ? ((LinearRecordFileSettings) settings).recordSize : 0;
		return read(adjustCommandCode((byte) 0xBB), fileNumber, offset, recordCount, transfer(settings, false), recordCount * recordSize);
	}

	@Override
	public byte[] getFileIDs() throws IOException, DESFireException {
		return command((byte) 0x6F, null, null, CommunicationType.Plain, CommunicationType.Plain, -1);
	}

	@Override
	public FileSettings getFileSettings(int fileNo) throws IOException, DESFireException {
		return readFileSettings(fileNo);
	}

	@Override
	public int[] getISOFileIDs() throws IOException, DESFireException {
		return split(command((byte) 0x61, null, null, CommunicationType.Plain, CommunicationType.Plain, -1), 2);
	}

	/**
	 * Gives the file the communication setting newCommSettings and these access keys; the command
	 * travels plain when commType is Plain (free change access), enciphered otherwise.
	 */
	@Override
	public void changeFileSettings(int fileNo, CommunicationType commType, int readKey, int writeKey, int readWriteKey, int changeKey,
			CommunicationType newCommSettings) throws IOException, DESFireException {
		// Key numbers take one nibble each: readWrite and change in the first access byte, read
		// and write in the second. Values above 15 spill into the neighbouring nibble.
		byte[] settings = { newCommSettings.code, (byte) ((readWriteKey << 4) | (changeKey & 0x0F)), (byte) ((readKey << 4) | (writeKey & 0x0F)) };
		command((byte) 0x5F, new byte[] { (byte) fileNo }, settings, commType == CommunicationType.Plain ? CommunicationType.Plain
				: CommunicationType.Enciphered, CommunicationType.Plain, -1);
	}

	/**
	 * The communication setting becomes commType.
	 */
	@Override
	public void changeFileSettings(int fileNo, CommunicationType commType, int readKey, int writeKey, int readWriteKey, int changeKey)
			throws IOException, DESFireException {
		changeFileSettings(fileNo, commType, readKey, writeKey, readWriteKey, changeKey, commType);
	}

	@Override
	public void deleteFile(int fileNo) throws IOException, DESFireException {
		command((byte) 0xDF, new byte[] { (byte) fileNo }, null, communicationTypeFor((byte) 0xDF), communicationTypeFor((byte) 0xDF), -1);
	}

	@Override
	public IDESFireConstants.MemSize getMemorySize() throws DESFireException, IOException {
		switch (getVersion()[5]) {
		case 0x16:
			return IDESFireConstants.MemSize.TwoK;
		case 0x18:
			return IDESFireConstants.MemSize.FourK;
		case 0x1A:
			return IDESFireConstants.MemSize.EightK;
		default:
			return IDESFireConstants.MemSize.UNKNOWN;
		}
	}

	@Override
	public int getFreeMem() throws IOException, DESFireException {
		return bytesToInt(command((byte) 0x6E, null, null, CommunicationType.Plain, CommunicationType.Plain, -1));
	}

	/**
	 * The 7-byte UID, which the card only sends enciphered (so after an authentication).
	 */
	@Override
	public byte[] getCardUID() throws IOException, DESFireException {
		// The UID is 7 bytes, which tells stripCrc where the CRC starts.
		return command((byte) 0x51, null, null, CommunicationType.Plain, CommunicationType.Enciphered, 7);
	}

	/**
	 * Changes card key keyNo from its current value, the key store entry oldKeySlot /
	 * oldKeyVersion, to the entry newKeySlot / newKeyVersion of type newKeyType; an AES key gets
	 * cardKeyVersion as its version on the card. Both entries are diversified with divInput
	 * (method divOption) when it is given. Changing the key this session authenticated ends the
	 * session.
	 */
	@Override
	public void changeKey(int keyNo, int oldKeySlot, byte oldKeyVersion, int newKeySlot, byte newKeyVersion, KeyType newKeyType, byte cardKeyVersion,
			byte divOption, byte[] divInput) throws IOException, GeneralSecurityException, SmartCardException {
		buildChangeKeyCommand(0, keyNo, oldKeySlot, oldKeyVersion, newKeySlot, newKeyVersion, newKeyType, cardKeyVersion, divOption, divInput).processFrames();
	}

	@Override
	public byte[] getKeyVersion(int keyNo) throws IOException, DESFireException {
		return command((byte) 0x64, new byte[] { (byte) keyNo }, null, CommunicationType.Plain, CommunicationType.Plain, -1);
	}

	/**
	 * Sets the key that new applications get, from key store entry keyNo / keyVersion; the
	 * version is also the key version on the card.
	 */
	@Override
	public void setConfigurationDefaultKey(int keyNo, byte keyVersion) throws IOException, SmartCardException {
		byte[] key = CustomModules.getKeyStore().getKey(keyNo, keyVersion);
		// The key is filled up or cut to 24 bytes, followed by the version byte.
		command((byte) 0x5C, new byte[] { 0x01 }, CustomModules.getUtility().append(Arrays.copyOf(key, 24), keyVersion), CommunicationType.Enciphered,
				CommunicationType.Plain, -1);
	}

	/**
	 * setUids turns on random UIDs (for good), setWriteAuth turns off FormatPICC.
	 */
	@Override
	public void setConfigurationByte(boolean setUids, boolean setWriteAuth) throws IOException, DESFireException {
		// Bit 1 turns on random UIDs, bit 0 turns off FormatPICC.
		command((byte) 0x5C, new byte[] { 0x00 }, new byte[] { (byte) ((setUids ? 0x02 : 0) | (setWriteAuth ? 0x01 : 0)) }, CommunicationType.Enciphered,
				CommunicationType.Plain, -1);
	}

	/*
	 * Hooks that DESFireEV2 overrides.
	 */

	/**
	 * Legacy authentication (0x0A) of card key keyNo with the key in sessionKey.
	 */
	void sendCommand(int keyNo) throws DESFireException, IOException {
		authType = AuthType.Native;
		handshake((byte) 0x0A, keyNo);
	}

	/**
	 * ISO authentication (0x1A) of card key keyNo with the 2K3DES or 3K3DES key in sessionKey.
	 */
	void sendCommandRaw(int keyNo) throws DESFireException, IOException {
		authType = AuthType.ISO;
		handshake((byte) 0x1A, keyNo);
	}

	/**
	 * AES authentication (0xAA) of card key keyNo with the key in sessionKey.
	 */
	void sendCommandResettingAuth(int keyNo) throws DESFireException, IOException {
		authType = AuthType.AES;
		handshake((byte) 0xAA, keyNo);
	}

	/**
	 * The data of a ChangeKey command: header (key set and) key number, then the new key (XOR the
	 * old one unless it is the key this session authenticated), the version for AES keys, the
	 * CRC16 (legacy) or the CRC32 over command, header and that (otherwise) and, for another key,
	 * the CRC of the new key, padded and enciphered.
	 */
	byte[] buildMacedPayload(byte keyNo, byte[] header, byte[] newKey, byte keyVersion, byte[] oldKey, boolean withVersion) throws DESFireException {
		IUtility utility = CustomModules.getUtility();
		// Only the low nibble is compared, because at PICC level the key number byte also carries
		// the key type bits.
		boolean sameKey = (keyNo & 0x0F) == (authKeyNumber & 0x0F);
		byte[] plain = Arrays.copyOf(newKey, newKey.length);
		for (int i = 0; !sameKey && i < plain.length; i++) {
			// When the key is not the one this session authenticated, the new key is XOR-ed with
			// the old one, which repeats if it is shorter. A 16-byte new key and an 8-byte old key
			// use the old key twice.
			plain[i] ^= oldKey[i % oldKey.length];
		}
		if (withVersion) {
			plain = utility.append(plain, keyVersion);
		}
		byte[] crc;
		if (authType == AuthType.Native) {
			crc = padSize(utility.crc16(plain), 2);
			if (!sameKey) {
				crc = utility.append(crc, padSize(utility.crc16(newKey), 2));
			}
		} else {
			// The CRC32 starts with the command code: ChangeKey (0xC4) with a one-byte header,
			// ChangeKeyEV2 (0xC6) with a two-byte one.
			byte code = (byte) (header.length == 1 ? 0xC4 : 0xC6);
			crc = padSize(utility.crc32(utility.append(new byte[][] { { code }, header, plain })), 4);
			if (!sameKey) {
				crc = utility.append(crc, padSize(utility.crc32(newKey), 4));
			}
		}
		// The header travels plain in front of the enciphered part.
		return utility.append(header, encryptData(padForEncryption(utility.append(plain, crc), 0)));
	}

	/**
	 * Sends a ChangeKey (0xC4) with the given data and gathers the answer.
	 */
	DESFireResponse exchangeApdus(byte[] command) throws DESFireException, IOException {
		DESFireResponse response = new DESFireResponse(CommunicationType.Plain, getCommandSet());
		transceive(new DESFireCommand((byte) 0xC4, command, CommunicationType.Plain, getCommandSet()), response);
		return response;
	}

	/**
	 * Creates a file: the command of its type with the file number (and ISO file ID) in fileNo,
	 * then its settings.
	 */
	void writeTransactionMacSettings(byte[] fileNo, DESFireFile.FileSettings fileSettings) throws IOException, DESFireException {
		byte code = fileSettings.mType.createCode;
		command(code, null, CustomModules.getUtility().append(fileNo, FileSettings.toByteArray(fileSettings)), communicationTypeFor(code),
				communicationTypeFor(code), -1);
	}

	/**
	 * EV1 sends its administrative commands plain (after an ISO or AES authentication the CMAC
	 * still runs over them).
	 */
	CommunicationType communicationTypeFor(byte commandCode) {
		return CommunicationType.Plain;
	}

	/**
	 * EV1 has no alternative command codes.
	 */
	byte adjustCommandCode(byte commandCode) {
		return commandCode;
	}

	/**
	 * The MAC that goes after a MACed command: legacy 4 bytes over its data, otherwise the first 8
	 * bytes of the CMAC over command, header and data (which a plain command also runs through).
	 */
	byte[] encryptFrameData(DESFireCommand frame) throws GeneralSecurityException {
		if (authType == AuthType.Native) {
			// A command without data gets no legacy MAC.
			return frame.data == null ? null : computeNativeMac(frame.data);
		}
		// The whole CMAC becomes the next IV; only its first 8 bytes travel.
		return Arrays.copyOf(computeIsoMac(CustomModules.getUtility().append(commandBytes(frame), frame.data)), 8);
	}

	/**
	 * Checks and strips the MAC at the end of an answer: legacy 4 bytes over the data, otherwise
	 * 8 bytes of CMAC over the data and the status byte.
	 */
	boolean verifyResponseMac(DESFireResponse response) throws GeneralSecurityException {
		// Legacy MACs are 4 bytes, CMACs are cut to 8.
		int length = authType == AuthType.Native ? 4 : 8;
		if (response.data == null || response.data.length < length) {
			return false;
		}
		byte[] data = Arrays.copyOf(response.data, response.data.length - length);
		// The CMAC covers the data followed by the status byte, in that order.
		byte[] mac = authType == AuthType.Native ? computeNativeMac(data) : computeIsoMac(CustomModules.getUtility().append(data, response.sw2));
		boolean valid = Arrays.equals(Arrays.copyOf(mac, length), Arrays.copyOfRange(response.data, data.length, response.data.length));
		// The MAC is removed even when it does not match, so callers see only the data.
		response.data = data;
		return valid;
	}

	/**
	 * Enciphers the data of a command: data and its CRC16 (legacy) or the CRC32 over command,
	 * header and data, padded with zero bytes. Left alone outside a session or when a subclass
	 * has already protected it (a MAC is attached).
	 */
	void prepareFrame(DESFireCommand frame) throws DESFireException {
		// A trailer means the frame is already protected; enciphering it again would corrupt it.
		// Empty data is sent as it is.
		if (!secureMessaging || frame.data == null || frame.data.length == 0 || frame.trailer != null) {
			return;
		}
		IUtility utility = CustomModules.getUtility();
		byte[] crc = authType == AuthType.Native ? padSize(utility.crc16(frame.data), 2)
				: padSize(utility.crc32(utility.append(commandBytes(frame), frame.data)), 4);
		frame.data = encryptData(padForEncryption(utility.append(frame.data, crc), 0));
	}

	/**
	 * Sends a command and gathers its answer, protected as the session requires: see the class
	 * comment. An error status ends the session, as it does on the card.
	 */
	void transceiveFrame(DESFireCommand frame, DESFireResponse response) throws IOException, DESFireException {
		try {
			if (secureMessaging) {
				switch (frame.communicationType) {
				case Enciphered:
					prepareFrame(frame);
					break;
				case MACed:
					frame.trailer = encryptFrameData(frame);
					break;
				default:
					if (authType != AuthType.Native) {
						// The MAC is discarded, but the call moves the CMAC chain in iv on, which
						// the card also does for every plain command after an ISO or AES
						// authentication. Skipping it would break the next MAC check.
						encryptFrameData(frame);
					}
					break;
				}
			}
			transceive(frame, response);
			if (!secureMessaging) {
				return;
			}
			// The card drops the session on any error status, so the local flags follow.
			if (!isSuccess(response)) {
				endSession();
			} else if (response.data != null && response.data.length != 0) {
				if (response.communicationType == CommunicationType.Enciphered) {
					response.data = stripCrc(decryptData(response.data), response.frameCounter, response.sw2);
				} else if ((response.communicationType == CommunicationType.MACed || authType != AuthType.Native) && !verifyResponseMac(response)) {
					throw new DESFireException("Response MAC mismatch", SmartCardException.EXCEPTIONTYPE_SECURITY);
				}
			}
		} catch (GeneralSecurityException e) {
			throw new DESFireException(e, e.getMessage(), SmartCardException.EXCEPTIONTYPE_SECURITY);
		}
	}

	/**
	 * Pads with zero bytes to the cipher block (16 bytes for AES, else 8).
	 */
	byte[] padData(byte[] message, int msgOffset) {
		return padForEncryption(message, msgOffset);
	}

	/**
	 * AES-CBC with the session key from the IV, which then becomes the last cipher block; opmode
	 * is Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE.
	 */
	byte[] encryptWithSessionIv(byte[] data, int opmode) throws GeneralSecurityException {
		return cbc(true, sessionKey, data, opmode);
	}

	/*
	 * Helpers.
	 */

	/**
	 * Little-endian, as the card's numbers.
	 */
	static int bytesToInt(byte[] bytes) {
		return CustomModules.getUtility().bytesToInt(bytes);
	}

	/**
	 * value in length bytes, low byte first.
	 */
	static byte[] padSize(int value, int length) {
		return CustomModules.getUtility().intToBytes(value, length);
	}

	/**
	 * Status check of a raw answer in the current command set.
	 */
	void checkResponse(byte[] response) throws DESFireException {
		if (commandSet == CommandSet.Native) {
			checkNativeResponse(response);
		} else {
			checkIsoResponse(response);
		}
	}

	/**
	 * Status check of the status word at the end of an answer.
	 */
	void checkStatus(byte[] response) throws DESFireException {
		checkIsoResponse(response);
	}

	/**
	 * Throws unless the gathered answer ended with 91 00 (91 AF: more to come) or 90 00.
	 */
	static void checkResponse(DESFireResponse response) throws DESFireException {
		checkIsoResponse(new byte[] { response.sw1, response.sw2 });
	}

	static void checkIsoResponse(byte[] response) throws DESFireException {
		// An answer shorter than 2 bytes yields status 00 00 and throws.
		byte sw1 = response.length > 1 ? response[response.length - 2] : 0;
		byte sw2 = response.length > 1 ? response[response.length - 1] : 0;
		if (!(sw1 == (byte) 0x91 && (sw2 == 0x00 || sw2 == (byte) 0xAF)) && !(sw1 == (byte) 0x90 && sw2 == 0x00)) {
			throw statusError(sw1, sw2);
		}
	}

	/**
	 * Throws unless the status byte in front is 0x00 or 0xAF.
	 */
	static void checkNativeResponse(byte[] response) throws DESFireException {
		// An empty answer yields 0xFF and throws.
		byte status = response.length > 0 ? response[0] : (byte) 0xFF;
		if (status != 0x00 && status != (byte) 0xAF) {
			throw statusError((byte) 0x91, status);
		}
	}

	/**
	 * The card's CMAC chain: 3DES (8-byte IV) or AES (16-byte IV) CMAC from the IV, which it
	 * replaces; the whole CMAC is returned.
	 */
	byte[] computeIsoMac(byte[] data) throws GeneralSecurityException {
		// The IV length chooses the cipher: 16 bytes is AES, anything else is 3DES. A copy is
		// passed so that iv changes only through this assignment.
		iv = iv.length == 16 ? crypto.getCMAC(sessionKey, data, iv.clone())
				: modules.getCrypto().getTrippleDESCrypto(ICrypto.CryptAlgoMode.ECB).getNISTCMAC(tripleDesKey(sessionKey), data, iv.clone());
		return iv.clone();
	}

	/**
	 * The legacy MAC: the first 4 bytes of the last block of the (3)DES-CBC encryption from a
	 * zero IV of the data padded with zero bytes.
	 */
	byte[] computeNativeMac(byte[] data) throws GeneralSecurityException {
		return Arrays.copyOf(modules.getCrypto().getTrippleDESCrypto(ICrypto.CryptAlgoMode.ECB).getCMAC(tripleDesKey(sessionKey), data), 4);
	}

	/**
	 * Enciphers data with the session key: legacy in send mode (each block deciphered after the
	 * XOR with the previous result), ISO with 3DES-CBC and AES with AES-CBC from the IV.
	 */
	byte[] encryptData(byte[] data) throws DESFireException {
		try {
			switch (authType) {
			case Native:
				byte[] out = new byte[0];
				byte[] block = new byte[8];
				for (int i = 0; i < data.length; i += 8) {
					// The IV is reset for each block, so every tripleDesCrypt call enciphers a
					// single block from zero. The chaining is done here by XOR with the previous
					// result, which starts as 8 zero bytes.
					iv = new byte[8];
					block = tripleDesCrypt(CustomModules.getUtility().xor(Arrays.copyOfRange(data, i, i + 8), block), Cipher.DECRYPT_MODE);
					out = CustomModules.getUtility().append(out, block);
				}
				return out;
			case ISO:
				return tripleDesCrypt(data, Cipher.ENCRYPT_MODE);
			default:
				return encryptWithSessionIv(data, Cipher.ENCRYPT_MODE);
			}
		} catch (GeneralSecurityException e) {
			throw new DESFireException(e, e.getMessage(), SmartCardException.EXCEPTIONTYPE_SECURITY);
		}
	}

	/**
	 * Deciphers data from the card: CBC, from a zero IV in the legacy mode, else from the IV.
	 */
	byte[] decryptData(byte[] data) throws DESFireException {
		try {
			switch (authType) {
			case Native:
				// The legacy mode deciphers each answer from a zero IV; no chain is carried
				// between commands.
				iv = new byte[8];
				return tripleDesCrypt(data, Cipher.DECRYPT_MODE);
			case ISO:
				return tripleDesCrypt(data, Cipher.DECRYPT_MODE);
			default:
				return encryptWithSessionIv(data, Cipher.DECRYPT_MODE);
			}
		} catch (GeneralSecurityException e) {
			throw new DESFireException(e, e.getMessage(), SmartCardException.EXCEPTIONTYPE_SECURITY);
		}
	}

	byte[] fillRandom(byte[] buffer) {
		System.arraycopy(modules.getCrypto().generateRandom(buffer.length), 0, buffer, 0, buffer.length);
		return buffer;
	}

	/**
	 * The key store entry keyNo / keyVersion, diversified with divInput (method divOption) when
	 * divInput is given.
	 */
	byte[] getAuthenticationKey(int keyNo, byte keyVersion, byte divOption, byte[] divInput) throws GeneralSecurityException, SmartCardException {
		if (divInput == null || divInput.length == 0) {
			return CustomModules.getKeyStore().getKey(keyNo, keyVersion);
		}
		return CustomModules.getKeyStore().getDiversifiedKey(keyNo, keyVersion, divOption, divInput);
	}

	CommandSet getCommandSet() {
		return commandSet;
	}

	/**
	 * Pads with zero bytes to the cipher block (16 bytes for AES, else 8); offset counts extra
	 * bytes toward the alignment.
	 */
	byte[] padForEncryption(byte[] data, int offset) {
		if (data == null || data.length == 0) {
			return data;
		}
		int block = authType == AuthType.AES ? 16 : 8;
		// The outer modulo adds nothing to data that is already aligned. With 8-byte blocks, 13
		// bytes become 16 (3 zero bytes added) and 16 bytes stay 16; the offset counts bytes that
		// are sent with the data but are not part of it.
		return Arrays.copyOf(data, data.length + (block - (data.length + offset) % block) % block);
	}

	void processResponse(DESFireResponse response) throws DESFireException {
		checkResponse(response);
	}

	/**
	 * CreateApplication: AID, the two key settings bytes, then extra (ISO file ID and DF name, or
	 * what newer cards take).
	 */
	void writeAppCommand(byte[] applicationId, byte keySettings1, byte keySettings2, byte[] extra) throws IOException, DESFireException {
		command((byte) 0xCA, null, CustomModules.getUtility().append(new byte[][] { applicationId, { keySettings1, keySettings2 }, extra }),
				CommunicationType.Plain, CommunicationType.Plain, -1);
	}

	/**
	 * ChangeKey (keySetNo 0) or ChangeKeyEV2 of that key set: see changeKey for the other
	 * arguments. The answer is gathered, its MAC checked; its status is left to processFrames.
	 */
	DESFireResponse buildChangeKeyCommand(int keySetNo, int keyNo, int oldKeySlot, byte oldKeyVersion, int newKeySlot, byte newKeyVersion,
			KeyType newKeyType, byte cardKeyVersion, byte divOption, byte[] divInput) throws IOException, GeneralSecurityException, SmartCardException {
		byte[] oldKey = getAuthenticationKey(oldKeySlot, oldKeyVersion, divOption, divInput);
		byte[] newKey = getAuthenticationKey(newKeySlot, newKeyVersion, divOption, divInput);
		// At PICC level the key type bits go into the key number; in an application the number is
		// sent as given.
		byte keyNoByte = (byte) (selectedAppId == 0 ? keyNo | newKeyType.code : keyNo);
		byte[] header = keySetNo == 0 ? new byte[] { keyNoByte } : new byte[] { (byte) keySetNo, keyNoByte };
		boolean sameKey = (keyNo & 0x0F) == (authKeyNumber & 0x0F);
		// Only AES keys carry a version byte.
		byte[] payload = buildMacedPayload((byte) keyNo, header, newKey, cardKeyVersion, oldKey, newKeyType == KeyType.AES);
		DESFireResponse response;
		if (keySetNo == 0) {
			response = exchangeApdus(payload);
		} else {
			response = new DESFireResponse(CommunicationType.Plain, commandSet);
			transceive(new DESFireCommand((byte) 0xC6, payload, CommunicationType.Plain, commandSet), response);
		}
		// Changing the key this session authenticated ends the session on the card, so no MAC is
		// checked then.
		if (sameKey || !isSuccess(response)) {
			endSession();
		} else if (secureMessaging && authType != AuthType.Native && !verifyResponseMac(response)) {
			throw new DESFireException("Response MAC mismatch", SmartCardException.EXCEPTIONTYPE_SECURITY);
		}
		return response;
	}

	/**
	 * Single DES-CBC with the first 8 bytes of the session key, from the IV.
	 */
	byte[] desCrypt(byte[] data, int opmode) throws GeneralSecurityException {
		// Only the first 8 bytes of the session key are used.
		return cbc(false, Arrays.copyOf(sessionKey, 8), data, opmode);
	}

	/**
	 * 3DES-CBC with the session key (8, 16 or 24 bytes), from the IV.
	 */
	byte[] tripleDesCrypt(byte[] data, int opmode) throws GeneralSecurityException {
		return cbc(false, sessionKey, data, opmode);
	}

	/**
	 * Sends all parts of a command and fetches all frames of its answer, without protection.
	 */
	void transceive(DESFireCommand command, DESFireResponse response) throws IOException {
		// Parts of the command are sent while the card asks for more (0xAF), then the remaining
		// answer frames are fetched.
		while (command.hasMore && response.moreFrames) {
			response.addFrame(modules.getTransceive().apduExchange(command.nextChunk()));
		}
		while (response.moreFrames) {
			response.addFrame(modules.getTransceive().apduExchange(response.getFrameCommand()));
		}
	}

	private byte[] command(byte code, byte[] header, byte[] data, CommunicationType commandType, CommunicationType responseType, int expected)
			throws IOException, DESFireException {
		DESFireCommand command;
		if (data != null && data.length > 0) {
			command = new DESFireCommand(code, header, data, commandType, commandSet);
		} else if (header != null) {
			command = new DESFireCommand(code, header, commandType, commandSet);
		} else {
			command = new DESFireCommand(code, commandType, commandSet);
		}
		DESFireResponse response = new DESFireResponse(responseType, commandSet);
		// frameCounter carries the expected plain data length into stripCrc; 0 or less means
		// unknown (-1).
		response.frameCounter = expected > 0 ? expected : -1;
		transceiveFrame(command, response);
		processResponse(response);
		// An answer without data comes back as an empty array, never null.
		return response.data != null ? response.data : new byte[0];
	}

	private byte[] read(byte code, int fileNo, int offset, int length, CommunicationType commType, int expected) throws IOException, DESFireException {
		return command(code, CustomModules.getUtility().append(new byte[][] { { (byte) fileNo }, padSize(offset, 3), padSize(length, 3) }), null,
				CommunicationType.Plain, commType, expected);
	}

	private void write(byte code, int fileNo, int offset, byte[] data, CommunicationType commType) throws IOException, DESFireException {
		command(code, CustomModules.getUtility().append(new byte[][] { { (byte) fileNo }, padSize(offset, 3), padSize(data.length, 3) }), data, commType,
				CommunicationType.Plain, -1);
	}

	private void value(byte code, int fileNo, int amount, CommunicationType commType) throws IOException, DESFireException {
		command(code, new byte[] { (byte) fileNo }, padSize(amount, 4), commType, CommunicationType.Plain, -1);
	}

	private int readValue(int fileNo, CommunicationType commType) throws IOException, DESFireException {
		return bytesToInt(command((byte) 0x6C, new byte[] { (byte) fileNo }, null, CommunicationType.Plain, commType, 4));
	}

	private void select(byte[] aid) throws IOException, DESFireException {
		// The session is dropped before the command is sent, so it is also gone when the selection
		// fails.
		endSession();
		command((byte) 0x5A, aid, null, CommunicationType.Plain, CommunicationType.Plain, -1);
		// The AID bytes are read low byte first, so AID 0 is the PICC level and switches cmdMode
		// back to 0.
		selectedAppId = bytesToInt(aid);
		cmdMode = selectedAppId == 0 ? 0 : 1;
	}

	private FileSettings readFileSettings(int fileNo) throws IOException, DESFireException {
		byte[] r = command((byte) 0xF5, new byte[] { (byte) fileNo }, null, communicationTypeFor((byte) 0xF5), communicationTypeFor((byte) 0xF5), -1);
		CommunicationType commType = CommunicationType.fromByte(r[1]);
		// Reverses the packing of changeFileSettings.
		int readWrite = (r[2] >> 4) & 0x0F, change = r[2] & 0x0F, read = (r[3] >> 4) & 0x0F, write = r[3] & 0x0F;
		FileType fileType = FileType.get(r[0]);
		if (fileType != null) {
			switch (fileType) {
			case DataStandard:
				return new DESFireFile.StdDataFileSettings(commType, readWrite, change, read, write, bytesToInt(Arrays.copyOfRange(r, 4, 7)));
			case DataBackup:
				return new DESFireFile.BackupDataFileSettings(commType, readWrite, change, read, write, bytesToInt(Arrays.copyOfRange(r, 4, 7)));
			case Value:
				return new DESFireFile.ValueFileSettings(commType, readWrite, change, read, write, bytesToInt(Arrays.copyOfRange(r, 4, 8)),
						bytesToInt(Arrays.copyOfRange(r, 8, 12)), bytesToInt(Arrays.copyOfRange(r, 12, 16)), (r[16] & 0x01) != 0);
			case RecordLinear:
				return new LinearRecordFileSettings(commType, readWrite, change, read, write, bytesToInt(Arrays.copyOfRange(r, 4, 7)),
						bytesToInt(Arrays.copyOfRange(r, 7, 10)), bytesToInt(Arrays.copyOfRange(r, 10, 13)));
			case RecordCyclic:
				return new DESFireFile.CyclicRecordFileSettings(commType, readWrite, change, read, write, bytesToInt(Arrays.copyOfRange(r, 4, 7)),
						bytesToInt(Arrays.copyOfRange(r, 7, 10)), bytesToInt(Arrays.copyOfRange(r, 10, 13)));
			default:
				break;
			}
		}
		throw new DESFireException("Unknown file type " + r[0], SmartCardException.EXCEPTIONTYPE_TAG_RESPONSE);
	}

	/**
	 * How the card protects a file's data: plain where the access concerned (or read&amp;write)
	 * is free, else as the file's settings say.
	 */
	private static CommunicationType transfer(FileSettings settings, boolean write) {
		// A file is read or written plain when its read&write key or the specific access key is
		// 0xE (free).
		boolean free = settings.readWriteKey == 0x0E || (write ? settings.writeKey : settings.readKey) == 0x0E;
		return free ? CommunicationType.Plain : settings.mCommunicationType;
	}

	private static CommunicationType transfer(CommunicationType commType, int keyNo) {
		// Only the low nibble counts, so 0x0E and 0xFE both mean free access.
		return (keyNo & 0x0F) == 0x0E ? CommunicationType.Plain : commType;
	}

	private static boolean isSuccess(DESFireResponse response) {
		// Only 91 00 and 90 00 count here; 91 AF, which checkResponse accepts, counts as failure.
		return response.sw2 == 0x00 && (response.sw1 == (byte) 0x91 || response.sw1 == (byte) 0x90);
	}

	private static DESFireException statusError(byte sw1, byte sw2) {
		DESFireException e = new DESFireException(String.format("Card status %02X %02X", sw1 & 0xFF, sw2 & 0xFF), sw2 & 0xFF,
				SmartCardException.EXCEPTIONTYPE_TAG_RESPONSE);
		e.setSW1(sw1);
		e.setSW2(sw2);
		return e;
	}

	private static int[] split(byte[] data, int width) {
		// A trailing piece shorter than width is dropped.
		int[] values = new int[data.length / width];
		for (int i = 0; i < values.length; i++) {
			values[i] = bytesToInt(Arrays.copyOfRange(data, i * width, (i + 1) * width));
		}
		return values;
	}

	private static byte orAll(byte[] values) {
		byte result = 0;
		for (byte value : values) {
			result |= value;
		}
		return result;
	}

	/**
	 * The command as the CMAC and the CRC32 see it: code, header and (when it is set) data, without
	 * the ISO wrapping.
	 */
	private static byte[] commandBytes(DESFireCommand frame) {
		if (frame.commandSet == CommandSet.Native) {
			return frame.frame;
		}
		// For ISO frames the 5-byte wrapping (CLA, INS, P1, P2, Lc) is replaced by the native
		// instruction.
		return CustomModules.getUtility().append(frame.getInstruction(), Arrays.copyOfRange(frame.frame, Math.min(5, frame.frame.length), frame.frame.length));
	}

	/**
	 * A 3DES key of 24 bytes: K gives K K K, K1 K2 gives K1 K2 K1.
	 */
	private static byte[] tripleDesKey(byte[] key) {
		// 8 bytes K become K K K and 16 bytes K1 K2 become K1 K2 K1; 24 bytes stay as they are.
		byte[] doubled = key.length == 8 ? CustomModules.getUtility().append(key, key) : key;
		return doubled.length == 16 ? CustomModules.getUtility().append(doubled, Arrays.copyOf(doubled, 8)) : doubled;
	}

	/**
	 * CBC through the library's AES or 3DES cipher from the IV, which then becomes the last cipher
	 * block.
	 */
	private byte[] cbc(boolean aes, byte[] key, byte[] data, int opmode) throws GeneralSecurityException {
		ICryptoGram cipher = aes ? modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC)
				: modules.getCrypto().getTrippleDESCrypto(ICrypto.CryptAlgoMode.CBC);
		// A missing IV starts as zeros of the cipher's block size.
		if (iv == null) {
			iv = new byte[cipher.getBlockSize()];
		}
		byte[] out = opmode == Cipher.ENCRYPT_MODE ? cipher.encrypt(aes ? key : tripleDesKey(key), iv, data)
				: cipher.decrypt(aes ? key : tripleDesKey(key), iv, data);
		if (out == null) {
			throw new GeneralSecurityException("Cipher failed");
		}
		byte[] chain = opmode == Cipher.ENCRYPT_MODE ? out : data;
		// The next IV is the last cipher block: the output when enciphering, the input when
		// deciphering.
		iv = Arrays.copyOfRange(chain, chain.length - iv.length, chain.length);
		return out;
	}

	/**
	 * The three-pass authentication: the card sends RndB enciphered, gets RndA and RndB rotated
	 * left by a byte enciphered, and answers RndA rotated, enciphered.
	 */
	private void handshake(byte command, int keyNo) throws DESFireException, IOException {
		endSession();
		// Every authentication starts from a zero IV of the cipher's block size.
		iv = new byte[authType == AuthType.AES ? 16 : 8];
		// Kept because startSession replaces sessionKey and still needs the long-term key to tell
		// single DES.
		byte[] key = sessionKey;
		IUtility utility = CustomModules.getUtility();
		byte[] rndB = decryptData(authExchange(command, new byte[] { (byte) keyNo }));
		byte[] rndA = fillRandom(new byte[rndB.length]);
		// For ISO and AES the IV is not reset between the steps, so enciphering RndA and RndB'
		// continues the chain left by deciphering RndB, as the card expects.
		byte[] rndA2 = decryptData(authExchange((byte) 0xAF, encryptData(utility.append(rndA, utility.rotateOneByteLeft(rndB)))));
		if (!Arrays.equals(rndA2, utility.rotateOneByteLeft(rndA))) {
			throw new DESFireException("Authentication failed", SmartCardException.EXCEPTIONTYPE_SECURITY);
		}
		startSession(key, rndA, rndB, keyNo);
	}

	private byte[] authExchange(byte command, byte[] data) throws IOException, DESFireException {
		byte[] response = modules.getTransceive().apduExchange(new DESFireCommand(command, null, data, CommunicationType.Plain, commandSet).nextChunk());
		checkResponse(response);
		// The status comes off: the byte in front for native frames, the 2 bytes at the end for
		// ISO.
		return commandSet == CommandSet.Native ? Arrays.copyOfRange(response, 1, response.length) : Arrays.copyOf(response, response.length - 2);
	}

	/**
	 * The session key from the first and last 4 bytes of RndA and RndB (AES and 2K3DES: A0-3 B0-3
	 * A12-15 B12-15, A0-3 B0-3 A4-7 B4-7; single DES keys A0-3 B0-3 twice; 3K3DES adds A6-9
	 * B6-9 in the middle), and a zero IV.
	 */
	private void startSession(byte[] key, byte[] rndA, byte[] rndB, int keyNo) {
		IUtility utility = CustomModules.getUtility();
		// A 16-byte key whose halves are equal acts as single DES, so the session key must also
		// repeat.
		boolean singleDes = key.length == 8 || (key.length == 16 && Arrays.equals(Arrays.copyOf(key, 8), Arrays.copyOfRange(key, 8, 16)));
		// AES and 16-byte 3DES randoms take their last 4 bytes from position 12, 8-byte randoms
		// from position 4, and a single DES key from position 0, so its two halves match. A 3K3DES
		// key comes out 4+4+8+4+4 = 24 bytes long.
		int last = (authType == AuthType.AES || rndA.length == 16) ? rndA.length - 4 : (singleDes ? 0 : 4);
		byte[] middle = (authType != AuthType.AES && rndA.length == 16)
				? utility.append(Arrays.copyOfRange(rndA, 6, 10), Arrays.copyOfRange(rndB, 6, 10)) : null;
		sessionKey = utility.append(new byte[][] { Arrays.copyOf(rndA, 4), Arrays.copyOf(rndB, 4), middle, Arrays.copyOfRange(rndA, last, last + 4),
				Arrays.copyOfRange(rndB, last, last + 4) });
		iv = new byte[authType == AuthType.AES ? 16 : 8];
		authKeyNumber = keyNo;
		authenticated = true;
		secureMessaging = true;
	}

	/**
	 * Forgets the session: the card drops it on a selection, an error or a new authentication.
	 */
	private void endSession() {
		authenticated = false;
		secureMessaging = false;
	}

	/**
	 * ISO 7816-4 command, answered with a status word at the end.
	 */
	private byte[] iso(DESFireCommand command) throws IOException, DESFireException {
		DESFireResponse response = new DESFireResponse(CommunicationType.Plain, CommandSet.ISO);
		transceive(command, response);
		checkResponse(response);
		return response.data != null ? response.data : new byte[0];
	}

	/**
	 * ISO SELECT without answer data; selecting a DF (or the MF, 3F00) ends the session.
	 */
	private void isoSelect(byte p1, byte[] id) throws IOException, DESFireException {
		iso(new DESFireCommand((byte) 0xA4, p1, (byte) 0x0C, id, CommunicationType.Plain));
		// Selecting an EF (P1 0x02) keeps the application and the session.
		if (p1 != 0x02) {
			boolean master = id.length == 2 && id[0] == 0x3F && id[1] == 0x00;
			endSession();
			// -1 marks an application selected by ISO means, whose AID is not known here.
			selectedAppId = master ? 0 : -1;
			cmdMode = master ? 0 : 1;
		}
	}

	/**
	 * READ BINARY of the selected file, at most 59 bytes per command.
	 */
	private byte[] readBinary(int offset, int length) throws IOException, DESFireException {
		byte[] data = new byte[0];
		while (data.length < length) {
			int at = offset + data.length;
			// The offset is split into P1 (high) and P2 (low), so it must stay below 0x8000: bit 7
			// of P1 marks a short file identifier, as isoReadBinary uses it. An empty part ends
			// the loop so a short file cannot keep it running.
			byte[] part = iso(new DESFireCommand((byte) 0xB0, (byte) (at >> 8), (byte) at, (byte) Math.min(length - data.length, 59), CommunicationType.Plain));
			if (part.length == 0) {
				break;
			}
			data = CustomModules.getUtility().append(data, part);
		}
		return data;
	}

	/**
	 * UPDATE BINARY of the selected file, at most 52 bytes per command.
	 */
	private void updateBinary(int offset, byte[] data) throws IOException, DESFireException {
		// Empty data sends no command.
		for (int done = 0; done < data.length; done += 52) {
			int at = offset + done;
			iso(new DESFireCommand((byte) 0xD6, (byte) (at >> 8), (byte) at, Arrays.copyOfRange(data, done, Math.min(data.length, done + 52)),
					CommunicationType.Plain));
		}
	}

	/**
	 * Selects the NDEF application and the NDEF file its capability container (E103) names, and
	 * returns that file's size.
	 */
	private int selectNdefFile() throws IOException, DESFireException {
		isoSelect((byte) 0x04, NDEF_APPLICATION);
		isoSelect((byte) 0x02, new byte[] { (byte) 0xE1, 0x03 });
		byte[] cc = readBinary(0, 15);
		isoSelect((byte) 0x02, Arrays.copyOfRange(cc, 9, 11));
		// Capability container bytes 9 and 10 give the NDEF file ID; bytes 11 and 12 give its
		// size, high byte first.
		return ((cc[11] & 0xFF) << 8) | (cc[12] & 0xFF);
	}

	/**
	 * Plain data, without its CRC (over the data in the legacy mode, over data and status
	 * otherwise) and the zero padding after it; expected is the data length when known.
	 */
	private byte[] stripCrc(byte[] plain, int expected, byte status) throws DESFireException {
		IUtility utility = CustomModules.getUtility();
		int crcLength = authType == AuthType.Native ? 2 : 4;
		// Tries every data length from the longest down to 15 bytes short of it, so up to a full
		// AES block of zero padding is covered; a known expected length skips all the others. With
		// 32 deciphered bytes and a CRC32, n runs from 28 down to 13.
		for (int n = plain.length - crcLength; n >= 0 && n > plain.length - crcLength - 16; n--) {
			if (expected >= 0 && n != expected) {
				continue;
			}
			byte[] data = Arrays.copyOf(plain, n);
			int crc = crcLength == 2 ? utility.crc16(data) : utility.crc32(utility.append(data, status));
			if (Arrays.equals(padSize(crc, crcLength), Arrays.copyOfRange(plain, n, n + crcLength))) {
				return data;
			}
		}
		throw new DESFireException("Response CRC mismatch", SmartCardException.EXCEPTIONTYPE_SECURITY);
	}
}

/*
 * Wraps an Android NFC tag as a DESFire EV1 card and offers key management, a single 256-byte data
 * file and NDEF storage on top of the library's card object. getInstance builds that card object
 * from the tag, prepares the software keystore and hands it to the library. Each operation then
 * loads keys into numbered keystore entries and authenticates with an entry number. The card,
 * keystore and library handle are static and so shared by all instances. The authenticated flag
 * gates read and write; authenticate or personalize set it, and getReader clears it.
 */
package com.ralvelor.nfcliblite.cards;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.AndroidApduHandler;
import com.ralvelor.nfclib.IsoDepReader;
import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.desfire.DESFireEV1.AuthType;
import com.ralvelor.nfclib.desfire.DESFireEV1.CardDetails;
import com.ralvelor.nfclib.desfire.DESFireEV1.CommandSet;
import com.ralvelor.nfclib.desfire.DESFireEV1.CommunicationType;
import com.ralvelor.nfclib.desfire.DESFireFactory;
import com.ralvelor.nfclib.desfire.DESFireFile.StdDataFileSettings;
import com.ralvelor.nfclib.desfire.IDESFireConstants;
import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants.KeyType;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.keystore.common.KeyStoreFactory;
import com.ralvelor.nfclib.sysinterfaces.IReader;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class DESFireEV1 implements IDESFireEV1 {

	/**
	 * The DESFire card instance.
	 */
	private static com.ralvelor.nfclib.desfire.IDESFireEV1 desFireCard = null;

	/**
	 * The NXP library handle.
	 */
	private static NxpNfcLib nfcLib = null;

	/**
	 * The keystore instance.
	 */
	private static IKeyStore keyStore = null;

	/**
	 * Set to true only after authenticate, personalize or updateApplicationMasterKey finish their
	 * last authentication. Calling getReader resets it, and so do writeNDEF and readNDEF through
	 * getReader. read and write refuse to run while it is false.
	 */
	private boolean authenticated = false;

	// NDEF related variables
	/**
	 * The NDEF application ID.
	 */
	private static byte[] ndefDfId = { (byte) 0xE1, (byte) 0x05 };

	/**
	 * The file id for the Capability Container file.
	 */
	private static byte[] ccFileId = { (byte) 0xE1, (byte) 0x03 };

	/**
	 * The file id for the NDEF data file.
	 */
	private static byte[] ndefFileId = { (byte) 0xE1, (byte) 0x04 };

	/**
	 * The NDEF application name.
	 */
	private static byte[] ndefAid = { (byte) 0xD2, (byte) 0x76, (byte) 0x00,
			(byte) 0x00, (byte) 0x85, (byte) 0x01, (byte) 0x01 };

	private DESFireEV1() {
		// The NxpNfcLib singleton must be stored here before getInstance can call loadKeyStore on
		// it.
		nfcLib = NxpNfcLib.getInstance();
	}

	/**
	 * Gets the DESFire EV1 instance corresponding to the tag.
	 * 
	 * @param tag
	 *            The tag object.
	 * @return The DESFireEV1 instance.
	 */
	public static IDESFireEV1 getInstance(Tag tag) {
		// Returns null when the tag has no IsoDep interface, when the card is not reported as EV1,
		// or when formatting the keystore entries fails.
		LibraryManager manager = new LibraryManager();
		DESFireEV1 instance = null;
		NfcA na = NfcA.get(tag);
		byte[] atqa = na.getAtqa();
		short sak = na.getSak();
		IsoDep isoDep = IsoDep.get(tag);
		ProtocolDetails protocolDetails = new ProtocolDetails();
		if (isoDep != null) {
			protocolDetails.historicalBytes = isoDep.getHistoricalBytes();
			protocolDetails.uid = isoDep.getTag().getId();
			// The SAK passed in the protocol details is read again through the IsoDep tag. The
			// reader gets the SAK read earlier from the NfcA view.
			protocolDetails.sak = NfcA.get(isoDep.getTag()).getSak();
			com.ralvelor.nfclib.IsoDepReader reader = new IsoDepReader(isoDep, atqa,
					sak);
			AndroidApduHandler handler = new AndroidApduHandler(reader);
			manager.setApduHandler(handler);
			NxpLogUtils utils = new NxpLogUtils();
			manager.setLogger(utils);
			desFireCard = DESFireFactory.getInstance().getDESFire(
					manager.getSupportModules(), protocolDetails);

			// Both checks must pass: the card object must report itself as EV1, and its type must
			// be DESFIRE_EV1.
			if (desFireCard.isCardDESFireEV1()
					&& desFireCard.getType() == IDESFireConstants.Type.DESFIRE_EV1) {
				try {
					keyStore = KeyStoreFactory.getInstance()
							.getSoftwareKeyStore();
					// Entry 0 is set up for 2K3DES and entry 1 for AES-128. Later methods format
					// these entries again before use.
					keyStore.formatKeyEntry(0, KeyType.KEYSTORE_KEY_TYPE_2K3DES);
					keyStore.formatKeyEntry(1, KeyType.KEYSTORE_KEY_TYPE_AES128);
				} catch (SmartCardException e) {
					NxpLogUtils.e(decryptString((byte) stringTable[137],
							(short) (baseOffset | 0x9c), (byte) stringTable[52]),
							e.getMessage(), e);
					return instance;
				}
				// The instance is created before loadKeyStore, because the constructor is what
				// fills the static nfcLib field.
				instance = new DESFireEV1();
				nfcLib.loadKeyStore(keyStore);
			}
		}
		return instance;
	}

	@Override
	public final void writeNDEF(byte[] myNewKey, NdefMessage message)
			throws SmartCardException {
		// Rejects messages over 200 bytes with error code 2. The 200 matches the NDEF file size
		// created below.
		if (message.toByteArray().length > 200) {
			byte b = stringTable[20];
			throw new SmartCardException(decryptString(b, (short) (b | 0x108),
					(byte) stringTable[30]), 2);
		}

		IReader r = getReader();
		r.setTimeout(2000L);

		// Entries 0 and 1 both receive myNewKey. The PICC-level authentication uses entry 1, and
		// the application-level one uses entry 0.
		keyStore.formatKeyEntry(1, KeyType.KEYSTORE_KEY_TYPE_AES128);
		keyStore.formatKeyEntry(0, KeyType.KEYSTORE_KEY_TYPE_AES128);
		keyStore.setKey(1, (byte) 0x00, KeyType.KEYSTORE_KEY_TYPE_AES128,
				myNewKey);
		keyStore.setKey(0, (byte) 0x00, KeyType.KEYSTORE_KEY_TYPE_AES128,
				myNewKey);
		try {
			// Closing and reconnecting starts each NDEF write from a fresh card session.
			desFireCard.getReader().close();
			desFireCard.getReader().connect();

			desFireCard.selectApplication(0);
			desFireCard.authenticate(AuthType.AES, 1, (byte) 0x00, 0,
					(byte) 0x00, null);

			boolean bNdefAppPresent = false;
			// Treats application ID 1 on the card as the NDEF application. When it is present,
			// creation and setup are skipped and only the message is written.
			for (int num : desFireCard.getApplicationIDs()) {
				if (num == 1) {
					bNdefAppPresent = true;
					break;
				}
			}

			if (!bNdefAppPresent) {
				// Creates application 1 with one AES key, giving it ndefDfId in reversed byte
				// order as its ISO file ID and ndefAid as its ISO name.
				desFireCard.createApplication(1, (byte) 0x09,
						1, com.ralvelor.nfclib.desfire.DESFireEV1.KeyType.AES,
						Utilities.reverseBytes(ndefDfId), ndefAid);

				desFireCard.selectApplication(1);
				desFireCard.authenticate(AuthType.AES, 0,
						(byte) 0x00, 0, (byte) 0x00, null);

				// File 1 holds the capability container. Its size of 0x0F matches the 15 bytes of
				// cc written below.
				desFireCard.createFile(1, Utilities.reverseBytes(ccFileId),
						new StdDataFileSettings(CommunicationType.Plain, 0x0E,
								0x0E, 0x0E, 0x0, 0x0F));

				desFireCard.changeKeySettings((byte) 0x0f);

				// Splits fileSize into two bytes, low byte first. For 200 this gives fs[0] = 0xC8
				// and fs[1] = 0x00.
				int fileSize = 200;
				byte[] fs = new byte[2];
				for (int i = 0; i < 2; i++) {
					fs[i] = (byte) (fileSize >> (i << 3));
				}
				// The 15-byte container embeds the NDEF file ID and the maximum file size, with
				// the size written high byte first as fs[1], fs[0].
				byte[] cc = { 0x00, 0x0F, 0x20, 0x00, 0x3B, 0x00, 0x34, 0x04,
						0x06, ndefFileId[0], ndefFileId[1], fs[1], fs[0], 0x00,
						0x00 };
				desFireCard.writeData(1, 0, cc);

				desFireCard.createFile(2, Utilities.reverseBytes(ndefFileId),
						new StdDataFileSettings(CommunicationType.Plain, 0x0E,
								0x0E, 0x0E, 0x0E, fileSize));

				// Starts the new NDEF file with a two-byte zero length, the same prefix format
				// that the ISO update below writes before a message.
				desFireCard.writeData(2, 0, new byte[] { 0x00, 0x00 });
			}

			// Reconnects before switching to the ISO command set. The files are then selected by
			// ISO file ID, not by DESFire application number.
			desFireCard.getReader().close();
			desFireCard.getReader().connect();

			desFireCard.setCommandSet(CommandSet.ISO);
			desFireCard.isoSelectFile(ndefDfId, (byte) 00);
			desFireCard.isoSelectFileEFunderDF(ndefFileId);
			byte[] ndefBytes = message.toByteArray();
			// Prefix the message with its two-byte length
			ndefBytes = Utilities.append(
					new byte[] { (byte) (ndefBytes.length >> 8),
							(byte) ndefBytes.length }, ndefBytes);
			// Example: a 50-byte message is written as 52 bytes starting 0x00 0x32.
			desFireCard.isoUpdateBinary(ndefFileId, 0, ndefBytes);

			desFireCard.getReader().close();
			desFireCard.getReader().connect();

		} catch (IOException e) {
			NxpLogUtils.e(decryptString((byte) stringTable[137],
					(short) (baseOffset | 0x9c), (byte) stringTable[52]),
					e.getMessage(), e);
		} catch (GeneralSecurityException e) {
			NxpLogUtils.e(decryptString((byte) stringTable[137],
					(short) (baseOffset | 0x9c), (byte) stringTable[52]),
					e.getMessage(), e);
		} catch (ReaderException e) {
			NxpLogUtils.e(decryptString((byte) stringTable[137],
					(short) (baseOffset | 0x9c), (byte) stringTable[52]),
					e.getMessage(), e);
		}
	}

	@Override
	public final NdefMessage readNDEF(byte[] myNewKey) {
		NdefMessage msg = null;

		IReader r = getReader();
		r.setTimeout(2000L);
		try {
			keyStore.formatKeyEntry(1, KeyType.KEYSTORE_KEY_TYPE_AES128);
			keyStore.formatKeyEntry(0, KeyType.KEYSTORE_KEY_TYPE_AES128);
			keyStore.setKey(1, (byte) 0x00,
					KeyType.KEYSTORE_KEY_TYPE_AES128, myNewKey);
			keyStore.setKey(0, (byte) 0x00,
					KeyType.KEYSTORE_KEY_TYPE_AES128, myNewKey);
			desFireCard.getReader().close();
			desFireCard.getReader().connect();

			desFireCard.selectApplication(0);
			desFireCard.authenticate(AuthType.AES, 1, (byte) 0x00, 0,
					(byte) 0x00, null);

			boolean bNdefAppPresent = false;
			for (int num : desFireCard.getApplicationIDs()) {
				if (num == 1) {
					bNdefAppPresent = true;
					break;
				}
			}

			if (bNdefAppPresent) {
				// The library's message is turned back into bytes and parsed into an Android
				// NdefMessage, which can throw the FormatException caught below.
				msg = new NdefMessage(desFireCard.readNDEF().toByteArray());
			}
		} catch (IOException e) {
			NxpLogUtils.e(decryptString((byte) stringTable[137],
					(short) (baseOffset | 0x9c), (byte) stringTable[52]),
					e.getMessage(), e);
		} catch (GeneralSecurityException e) {
			NxpLogUtils.e(decryptString((byte) stringTable[137],
					(short) (baseOffset | 0x9c), (byte) stringTable[52]),
					e.getMessage(), e);
		} catch (SmartCardException e) {
			NxpLogUtils.e(decryptString((byte) stringTable[137],
					(short) (baseOffset | 0x9c), (byte) stringTable[52]),
					e.getMessage(), e);
		} catch (FormatException e) {
			NxpLogUtils.e(decryptString((byte) stringTable[137],
					(short) (baseOffset | 0x9c), (byte) stringTable[52]),
					e.getMessage(), e);
		} catch (ReaderException e) {
			NxpLogUtils.e(decryptString((byte) stringTable[137],
					(short) (baseOffset | 0x9c), (byte) stringTable[52]),
					e.getMessage(), e);
		}

		return msg;
	}

	@Override
	public final void updatePICCMasterKey(byte[] oldKey, byte[] newKey)
			throws SmartCardException {

		keyStore.formatKeyEntry(1, KeyType.KEYSTORE_KEY_TYPE_AES128);
		keyStore.formatKeyEntry(2, KeyType.KEYSTORE_KEY_TYPE_AES128);
		keyStore.setKey(1, (byte) 0x00,
				KeyType.KEYSTORE_KEY_TYPE_AES128, oldKey);
		keyStore.setKey(2, (byte) 0x00,
				KeyType.KEYSTORE_KEY_TYPE_AES128, newKey);
		try {
			desFireCard.selectApplication(0x00);
			desFireCard.authenticate(AuthType.AES, 1, (byte) 0x00, 0,
					(byte) 0x00, null);

			// Cleared before the key change and never set again here. After this call, read and
			// write need a new authenticate.
			authenticated = false;

			desFireCard.changeKey(0, 1, (byte) 0x00, 2, (byte) 0x00,
					com.ralvelor.nfclib.desfire.DESFireEV1.KeyType.AES,
					(byte) 0x00, (byte) 0x00, null);
		} catch (IOException e) {
			throw new SmartCardException(e.getMessage()
					+ decryptString((byte) -stringTable[251],
							(short) ((byte) -stringTable[251] | 0x11e),
							(byte) stringTable[16]), 3);
		} catch (GeneralSecurityException e) {
			throw new SmartCardException(e.getMessage()
					+ decryptString((byte) (baseOffset | 0xa), 65,
							(byte) stringTable[88]), 1);
		}
	}

	@Override
	public final void authenticate(byte[] piccKey, byte[] applicationID,
			byte[] appKey) throws SmartCardException {
		// Example: {0x34, 0x12, 0x00} gives 0x1234. An empty array gives 0, which is rejected just
		// below with code 2.
		int appID = bytesToInt(applicationID);

		if (appID == 0) {
			byte b = stringTable[19];
			throw new SmartCardException(decryptString(b, (short) (b | 0xc7),
					(byte) stringTable[19]), 2);
		}
		keyStore.formatKeyEntry(0, KeyType.KEYSTORE_KEY_TYPE_AES128);
		keyStore.setKey(0x00, (byte) 0x00, KeyType.KEYSTORE_KEY_TYPE_AES128,
				appKey);
		keyStore.setKey(1, (byte) 0x00, KeyType.KEYSTORE_KEY_TYPE_AES128,
				piccKey);
		try {
			desFireCard.selectApplication(0);
			desFireCard.authenticate(AuthType.AES, 1, (byte) 0x00, 0,
					(byte) 0x00, null);
			desFireCard.selectApplication(appID);
			desFireCard.authenticate(AuthType.AES, 0, (byte) 0x00, 0,
					(byte) 0x00, null);

		} catch (IOException e) {
			authenticated = false;
			throw new SmartCardException(e.getMessage()
					+ decryptString((byte) -stringTable[251],
							(short) ((byte) -stringTable[251] | 0x11e),
							(byte) stringTable[16]), 3);
		} catch (GeneralSecurityException e) {
			authenticated = false;
			throw new SmartCardException(e.getMessage()
					+ decryptString((byte) (baseOffset | 0xa), 65,
							(byte) stringTable[88]), 1);
		}

		authenticated = true;
	}

	@Override
	public final void personalize(byte[] piccKey, byte[] applicationID,
			byte[] appKey) throws SmartCardException {
		try {
			int appID = bytesToInt(applicationID);

			if (appID == 0) {
				byte b = stringTable[19];
				throw new SmartCardException(decryptString(b,
						(short) (b | 0xc7), (byte) stringTable[19]), 2);
			}
			authenticated = false;

			// Move the PICC master key from the default DES key to the given
			// AES key; any failure here is ignored.
			try {
				keyStore.formatKeyEntry(0, KeyType.KEYSTORE_KEY_TYPE_2K3DES);
				keyStore.setKey(1, (byte) 0x00,
						KeyType.KEYSTORE_KEY_TYPE_AES128, piccKey);
				try {
					desFireCard.selectApplication(0);
					desFireCard.authenticate(AuthType.Native, 0, (byte) 0x00,
							0, (byte) 0x00, null);
					authenticated = false;

					desFireCard.changeKey(0, 0, (byte) 0x00, 1, (byte) 0x00,
							com.ralvelor.nfclib.desfire.DESFireEV1.KeyType.AES,
							(byte) 0x00, (byte) 0x00, null);
				} catch (IOException e) {
					throw new SmartCardException(e.getMessage()
							+ decryptString((byte) -stringTable[251],
									(short) ((byte) -stringTable[251] | 0x11e),
									(byte) stringTable[16]), 3);
				} catch (GeneralSecurityException e) {
					throw new SmartCardException(e.getMessage()
							+ decryptString((byte) (baseOffset | 0xa), 65,
									(byte) stringTable[88]), 1);
				}
			} catch (Exception e) {
				// Failures here are ignored, including the SmartCardExceptions thrown by the inner
				// catches. Setup therefore continues when the PICC key was already changed
				// earlier.
				e.getMessage();
			}
			keyStore.formatKeyEntry(0, KeyType.KEYSTORE_KEY_TYPE_AES128);
			keyStore.formatKeyEntry(1, KeyType.KEYSTORE_KEY_TYPE_AES128);
			keyStore.setKey(0, (byte) 0x00, KeyType.KEYSTORE_KEY_TYPE_AES128,
					appKey);
			keyStore.setKey(1, (byte) 0x00, KeyType.KEYSTORE_KEY_TYPE_AES128,
					piccKey);

			desFireCard.selectApplication(0);
			desFireCard.authenticate(AuthType.AES, 1, (byte) 0x00, 0,
					(byte) 0x00, null);
			// Creates the application with two AES keys. It fails if that application ID already
			// exists on the card.
			desFireCard.createApplication(appID, (byte) 0x19,
					2, com.ralvelor.nfclib.desfire.DESFireEV1.KeyType.AES);
			desFireCard.selectApplication(appID);
			// Entry 3 is only formatted, not given a key value, and is used as the application's
			// current key for the first authentication.
			keyStore.formatKeyEntry(3, KeyType.KEYSTORE_KEY_TYPE_AES128);
			desFireCard.authenticate(AuthType.AES, 3, (byte) 0x00, 0,
					(byte) 0x00, null);
			// Creates file 0 with 256 bytes, the same limit that read and write enforce.
			desFireCard.createFile(0,
					new StdDataFileSettings(CommunicationType.Enciphered,
							0x00, 0x00, 0x00, 0x00, 256));

			// Changes application key 0 from the entry-3 key to appKey in entry 0, then
			// authenticates again with appKey. This leaves the session ready for read and write.
			desFireCard.changeKey(0, 3, (byte) 0x00, 0, (byte) 0x00,
					com.ralvelor.nfclib.desfire.DESFireEV1.KeyType.AES,
					(byte) 0x00, (byte) 0x00, null);
			desFireCard.authenticate(AuthType.AES, 0, (byte) 0x00, 0,
					(byte) 0x00, null);

		} catch (IOException e) {
			authenticated = false;
			throw new SmartCardException(e.getMessage()
					+ decryptString((byte) -stringTable[251],
							(short) ((byte) -stringTable[251] | 0x11e),
							(byte) stringTable[16]), 3);
		} catch (GeneralSecurityException e) {
			authenticated = false;
			throw new SmartCardException(e.getMessage()
					+ decryptString((byte) (baseOffset | 0xa), 65,
							(byte) stringTable[88]), 1);
		}

		authenticated = true;
	}

	@Override
	public final void updateApplicationMasterKey(byte[] currentKey,
			byte[] applicationID, byte[] newKey, byte[] txCmdKey)
			throws SmartCardException {
		keyStore.formatKeyEntry(1, KeyType.KEYSTORE_KEY_TYPE_AES128);
		keyStore.formatKeyEntry(2, KeyType.KEYSTORE_KEY_TYPE_AES128);
		keyStore.formatKeyEntry(3, KeyType.KEYSTORE_KEY_TYPE_AES128);
		keyStore.setKey(1, (byte) 0x00, KeyType.KEYSTORE_KEY_TYPE_AES128,
				newKey);
		keyStore.setKey(2, (byte) 0x00, KeyType.KEYSTORE_KEY_TYPE_AES128,
				txCmdKey);
		keyStore.setKey(3, (byte) 0x00, KeyType.KEYSTORE_KEY_TYPE_AES128,
				currentKey);
		try {
			desFireCard.selectApplication(0x00);
			desFireCard.authenticate(AuthType.AES, 3, (byte) 0x00, 0,
					(byte) 0x00, null);

			// The application ID is converted only here, so an empty or zero ID is not rejected
			// before the card call.
			int appID = bytesToInt(applicationID);
			desFireCard.selectApplication(appID);
			desFireCard.authenticate(AuthType.AES,
					1, (byte) 0x00, 0, (byte) 0x00, null);
			desFireCard.changeKey(0, 1, (byte) 0x00, 2, (byte) 0x00,
					com.ralvelor.nfclib.desfire.DESFireEV1.KeyType.AES,
					(byte) 0x00, (byte) 0x00, null);

			authenticated = false;

			desFireCard.authenticate(AuthType.AES, 2,
					(byte) 0x00, 0, (byte) 0x00, null);

			authenticated = true;
		} catch (IOException e) {
			throw new SmartCardException(e.getMessage()
					+ decryptString((byte) -stringTable[251],
							(short) ((byte) -stringTable[251] | 0x11e),
							(byte) stringTable[16]), 3);
		} catch (GeneralSecurityException e) {
			throw new SmartCardException(e.getMessage()
					+ decryptString((byte) (baseOffset | 0xa), 65,
							(byte) stringTable[88]), 1);
		}
	}

	@Override
	public final void write(byte[] data) throws SmartCardException {
		if (data.length > 256) {
			throw new SmartCardException(decryptString(
					(byte) (baseOffset - 4), (short) (baseOffset | 0x4d),
					(byte) stringTable[114]), 2);
		}
		try {
			if (authenticated) {
				desFireCard.writeData(0, 0, data,
						CommunicationType.Enciphered);
			} else {
				throw new SmartCardException(decryptString(
						(byte) stringTable[20], (short) stringTable[19],
						(byte) stringTable[51]), 2);
			}
		} catch (IOException e) {
			throw new SmartCardException(e.getMessage()
					+ decryptString((byte) -stringTable[251],
							(short) ((byte) -stringTable[251] | 0x11e),
							(byte) stringTable[16]), 3);
		}
	}

	@Override
	public final byte[] read(int numBytes) throws SmartCardException {
		byte[] returnValue = null;
		try {
			// The authentication check comes before the size check, so an oversized request made
			// while unauthenticated reports the authentication error.
			if (!authenticated) {
				throw new DESFireException(decryptString(
						(byte) stringTable[20], (short) stringTable[19],
						(byte) stringTable[51]), 2);
			}
			if (256 < numBytes) {
				throw new SmartCardException(decryptString(
						(byte) (baseOffset - 4), (short) (baseOffset | 0x4d),
						(byte) stringTable[114]), 2);
			}
			returnValue = desFireCard.readData(0, 0, numBytes);
			// A null result from the card is turned into an exception with code 0.
			if (null == returnValue) {
				throw new SmartCardException(decryptString(65,
						(short) (baseOffset | 0x87), (byte) stringTable[43]), 0);
			}
		} catch (IOException e) {
			throw new SmartCardException(e.getMessage()
					+ decryptString((byte) -stringTable[251],
							(short) ((byte) -stringTable[251] | 0x11e),
							(byte) stringTable[16]), 3);
		}
		return returnValue;
	}

	@Override
	public final CardDetails getCardDetails() throws SmartCardException {
		return desFireCard.getCardDetails();
	}

	@Override
	public final void format(byte[] piccKey) throws SmartCardException {
		keyStore.formatKeyEntry(0, KeyType.KEYSTORE_KEY_TYPE_2K3DES);
		keyStore.setKey(1, (byte) 0x00, KeyType.KEYSTORE_KEY_TYPE_AES128,
				piccKey);
		try {
			desFireCard.selectApplication(0);
			authenticated = false;
			desFireCard.authenticate(AuthType.AES, 1, (byte) 0x00,
					0, (byte) 0x00, null);
			desFireCard.format();
			desFireCard.selectApplication(0);
			desFireCard.authenticate(AuthType.AES, 1, (byte) 0x00,
					0, (byte) 0x00, null);
			desFireCard.changeKey(0, 1, (byte) 0x00, 0, (byte) 0x00,
					com.ralvelor.nfclib.desfire.DESFireEV1.KeyType.TWOK3DES,
					(byte) 0x00, (byte) 0x00, null);
			desFireCard.getReader().close();
			desFireCard.getReader().connect();
		} catch (IOException e) {
			throw new SmartCardException(e.getMessage()
					+ decryptString((byte) -stringTable[251],
							(short) ((byte) -stringTable[251] | 0x11e),
							(byte) stringTable[16]), 3);
		} catch (GeneralSecurityException e) {
			throw new SmartCardException(e.getMessage()
					+ decryptString((byte) (baseOffset | 0xa), 65,
							(byte) stringTable[88]), 1);
		} catch (ReaderException e) {
			NxpLogUtils.e(decryptString((byte) stringTable[137],
					(short) (baseOffset | 0x9c), (byte) stringTable[52]), e
					.getMessage(), e);
		}
	}

	/**
	 * Used only to build the arguments passed to decryptString.
	 */
	private static int baseOffset = 32;

	@Override
	public final byte[] getUID() throws SmartCardException {
		try {
			return desFireCard.getCardUID();
		} catch (IOException e) {
			throw new SmartCardException(e.getMessage()
					+ decryptString((byte) -stringTable[251],
							(short) ((byte) -stringTable[251] | 0x11e),
							(byte) stringTable[16]), 3);
		}

	}

	@Override
	public final IReader getReader() {
		// Any caller that takes the reader loses the authenticated state, because outside reader
		// use may break the card session.
		authenticated = false;
		return desFireCard.getReader();
	}

	/**
	 * Converts little-endian bytes to an int.
	 */
	private static int bytesToInt(byte[] ba) {
		// Accumulates in a long, then casts to int, which keeps only the low 32 bits.
		long i = 0;
		for (int j = 0; j < ba.length; j++) {
			i += ((ba[j] & 0xFFL) << (j << 3));
		}
		return (int) i;
	}

	@Override
	public final com.ralvelor.nfclib.desfire.IDESFireConstants.Type getType() {
		return desFireCard.getType();
	}

	/**
	 * Read by decryptString from a start index. Single entries are also read directly to form the
	 * arguments of its callers.
	 */
	private static final byte[] stringTable = {
			67, 68, 35, 26, 30, -5, -2, 20, -12, -67, 35, 54, 1, -10, -1, 11,
			8, -9, -4, 0, 21, -13, -67, 87, 0, -8, 7, -5, -69, 67, 22, 1,
			-10, -1, 11, 8, -9, -4, 0, 21, -13, -67, 35, 17, -5, -25, 35, 37,
			-80, 50, 23, 15, 3, -2, 1, 0, -1, 19, -19, -67, 86, -10, -1, -67,
			69, 0, 19, -12, -52, 32, 11, -7, 15, -15, 13, -23, 20, 0, 20, -1,
			-7, 13, 7, -50, 53, -19, 4, 13, 6, -9, 8, 1, -76, 39, 53, -19,
			4, 13, 6, -9, 8, 1, -76, 49, 22, 2, 20, -1, -11, 1, -52, 2,
			2, 37, 5, -5, -67, 78, -5, 11, -5, 15, -10, -70, 81, -7, -68, 20,
			5, 3, -20, 68, 25, -3, -13, 16, -81, 75, 12, -81, 81, 1, 0, 15,
			-87, 85, 4, -3, 2, 1, 5, 4, -13, 1, -66, 75, 7, -76, 46, 31,
			13, -13, -67, 56, 17, 15, 3, -8, 8, 1, -62, 21, 17, 3, -1, -2,
			-76, 38, 31, 21, -17, -63, 75, 12, -81, 48, 41, -7, 2, -60, 2, 2,
			3, 16, -11, 37, 11, -11, -4, -17, -1, 13, -13, 49, 2, -2, -1, -4,
			0, 21, -9, 8, 1, -76, 43, -3, -34, 19, -15, 75, 12, -81, 52, 21,
			16, -12, 15, 6, -15, 1, -66, 72, 11, 5, -80, 48, -8, 3, 3, -36,
			35, 49, 2, -2, -1, -4, 0, 21, -9, 8, 1, -64, -10, 2, 82, -2,
			-5, -2, 20, -12, -67, 87, 0, -12, -67, 70, 7, -1, 2, 1, 15, -11,
			11, 8, -82, 35, 49, 2, -2, -1, -4, 0, 21, -9, 8, 1, -76, 43,
			-3, 29, -7, 13, -9, 7, -5, -69, 48, 24, 3, 3, -68, 47, 26, 16,
			2, -16, 8, 0, -67, 79, 4, 5, -11, -67, 86, -10, -5, 15, -76, 20,
			0, 2, -14, 68, 25, -3, -13, 16, -81, 75, 12, -81, 80, 3, 7, -82,
			85, 4, -3, 2, 1, 5, 4, -13, 1, -66, 75, 7, -76, 46, 31, 13,
			-13, -53, 8, -45, 39, 53, -19, 4, 13, 6, -9, 8, 1, -76, 49, 22,
			2, 20, -1, -11, 1, -52, 2, 2
			};

	/**
	 * Decodes an obfuscated string from the string table.
	 */
	private static String decryptString(int l, int e, short c) {
		// Builds 87 - l bytes. The first byte is c + 65, and each next byte adds key[k] - 2,
		// starting at index e + 4. l must be at most 86, because the first byte is stored before
		// the length is checked.
		byte[] key = stringTable;
		byte[] s = new byte[87 - l];
		int length = s.length;

		int k = e + 4;
		int i = c + 65;

		int pos = 0;
		while (true) {
			s[pos] = (byte) i;
			pos++;
			if ((length) == pos) {
				break;
			}
			int p = key[k];
			k++;

			i += p;
			i -= 2;
		}

		// The charset-less constructor takes each byte as a character in the range 0 to 255.
		// intern returns the shared instance for equal strings.
		return new String(s, 0).intern();
	}

}

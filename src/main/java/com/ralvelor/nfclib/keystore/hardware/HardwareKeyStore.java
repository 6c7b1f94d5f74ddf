/*
 * Keystore backed by a SAM AV2 that writes keys into the SAM's key entries. Each write is staged:
 * the key is first put in the library's software keystore, that keystore is made the active one in
 * NxpNfcLib while the SAM key-entry command runs, and the keystore that was active before is
 * loaded back afterwards. authenticateHost must succeed before any format or set call, since those
 * throw until the authenticated flag is set. The read methods hand back null or throw.
 */
package com.ralvelor.nfclib.keystore.hardware;

import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.keystore.common.IKeyConstants.KeyType;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.keystore.common.KeyInfo;
import com.ralvelor.nfclib.keystore.hardware.SamAV2.CommunicationType;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class HardwareKeyStore implements IKeyStore {

	/**
	 * The SAM hardware instance backing this keystore
	 */
	private SamAV2 sam = null;

	/**
	 * Library software keystore used as a staging area: each key is written here and this keystore
	 * is made active before the SAM command runs.
	 */
	private IKeyStore softwareKeyStore = null;

	/**
	 * flag to check whether the SAM is authenticated or not
	 */
	private boolean authenticated = false;

	/**
	 * Only read in masked form, as defaultFlags & 0xF0, which is 40 & 240 = 32.
	 */
	private static int defaultFlags = 40;

	/**
	 * The cast throws ClassCastException for any SamCommunication that is not a SamAV2. The final
	 * call makes this store the library's active keystore from construction on.
	 */
	public HardwareKeyStore(SamCommunication communication) {
		this.sam = (SamAV2) communication;
		this.softwareKeyStore = LibraryManager.getKeyStore();
		NxpNfcLib.getInstance().loadKeyStore(this);
	}

	public SamAV2 getSamHardware() {
		return this.sam;
	}

	/**
	 * Puts the host key in software slot 0, version 0, and keeps that keystore active while the
	 * SAM host authentication runs with key number 0 and version 0. It then re-initialises slot 0
	 * and makes this store active again. authenticated becomes true only if every step returns
	 * without throwing.
	 */
	public void authenticateHost(byte[] key, KeyType keyType, CommunicationType commType)
			throws SmartCardException, IOException, GeneralSecurityException {
		softwareKeyStore.formatKeyEntry(0, keyType);
		softwareKeyStore.setKey(0, (byte) 0, keyType, key);
		NxpNfcLib.getInstance().loadKeyStore(softwareKeyStore);
		sam.authenticateHost(commType, (short) 0, (byte) 0, (short) 0, (byte) 0, null);
		this.softwareKeyStore.formatKeyEntry(0, keyType);
		NxpNfcLib.getInstance().loadKeyStore(this);
		authenticated = true;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	@Override
	public void formatKeyEntry(int keyId, KeyType keyType) throws SmartCardException {
		// Each format and set method begins with this guard, which throws with code 1 until
		// authenticateHost has completed.
		if (!authenticated) {
			throw new SmartCardException(

					decodeString((short) (-stringTable[4]), (byte) stringTable[232], ((byte) stringTable[6])),
					1);
		}
		// Key number 0 is the one authenticateHost passes to the SAM, so only AES-128 or AES-192
		// are accepted there, and any other type throws.
		if (keyId == 0 && keyType != IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128
				&& keyType != IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192) {
			throw new SmartCardException(

					decodeString(164, (byte) (stringTable[1] * -1), (byte) (-stringTable[38])),
					1);
		}
		// Holds the keystore that was active before the call, so it can be loaded back both after
		// success and in the catch block.
		IKeyStore defaultKeyStore = null;
		try {
			defaultKeyStore = NxpNfcLib.getInstance().getKeyStore();
			this.softwareKeyStore.formatKeyEntry(keyId, keyType);
			NxpNfcLib.getInstance().loadKeyStore(this.softwareKeyStore);
			byte[] byteSetFlag = null;
			// Every type except DES adds the extra value 4 to the set-flag request, while DES asks
			// with its type code alone, which is 0.
			if (keyType != IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_DES) {
				byteSetFlag = sam.getSetFlag(getKeyTypeCode(keyType), (short) 4);
			} else {
				byteSetFlag = sam.getSetFlag(getKeyTypeCode(keyType));
			}
			// Key number 0 selects extended option 0, and every other key number selects option 1.
			byte extSetFlag = keyId == 0 ? sam.getExtSetFlag((byte) 0)
					: sam.getExtSetFlag((byte) 1);
			// The default is 0xFF, while 3K3DES and AES-192 get 0xDF, which is 0xFF with bit 0x20
			// cleared.
			int keyConfig = 0xFF;
			if (keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_3K3DES
					|| keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192) {
				keyConfig = 0xDF;
			}
			// Formatting always writes version 0 and uses keyId as its own reference key. It
			// passes zeroed protection and access conditions, 0xFF as the reference key number for
			// access, and the fixed array {0, 1, 2} as the key bytes.
			sam.changeKeyEntry(keyId, 0, keyId, ((byte) (keyConfig & 0xFF)), new byte[] { (byte) 0, (byte) 0, (byte) 0 },
					(byte) 0, (byte) 0, (byte) 0, (byte) 0xFF, byteSetFlag, new byte[] { (byte) 0, (byte) 1, (byte) 2 },
					extSetFlag);
		} catch (GeneralSecurityException ex) {
			// On failure the earlier keystore is restored before the error is rethrown with code
			// 1, with the cause's message appended.
			NxpNfcLib.getInstance().loadKeyStore(defaultKeyStore);
			throw new SmartCardException(ex,
					decodeString((short) stringTable[14], (byte) stringTable[14], (byte) stringTable[14])
							+ ex.getMessage(),
					1);
		}
		NxpNfcLib.getInstance().loadKeyStore(defaultKeyStore);
	}

	/**
	 * Same steps as the two-argument formatKeyEntry, except that the caller decides whether 4 is
	 * added to the set-flag request, instead of the key type deciding. For example, DES with true
	 * gets 4, and AES-128 with false does not.
	 */
	public void formatKeyEntry(int keyId, KeyType keyType, boolean isAES256Supported) throws SmartCardException {
		if (!authenticated) {
			throw new SmartCardException(

					decodeString((short) (-stringTable[4]), (byte) stringTable[232], ((byte) stringTable[6])),
					1);
		}
		if (keyId == 0 && keyType != IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128
				&& keyType != IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192) {
			throw new SmartCardException(

					decodeString(164, (byte) (stringTable[1] * -1), (byte) (-stringTable[38])),
					1);
		}
		IKeyStore defaultKeyStore = null;
		try {
			defaultKeyStore = NxpNfcLib.getInstance().getKeyStore();
			this.softwareKeyStore.formatKeyEntry(keyId, keyType);
			NxpNfcLib.getInstance().loadKeyStore(this.softwareKeyStore);
			byte[] byteSetFlag = null;
			if (isAES256Supported) {
				byteSetFlag = sam.getSetFlag(getKeyTypeCode(keyType), (short) 4);
			} else {
				byteSetFlag = sam.getSetFlag(getKeyTypeCode(keyType));
			}
			byte extSetFlag = keyId == 0 ? sam.getExtSetFlag((byte) 0)
					: sam.getExtSetFlag((byte) 1);
			int keyConfig = 0xFF;
			if (keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_3K3DES
					|| keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192) {
				keyConfig = 0xDF;
			}
			sam.changeKeyEntry(keyId, 0, keyId, ((byte) (keyConfig & 0xFF)), new byte[] { (byte) 0, (byte) 0, (byte) 0 },
					(byte) 0, (byte) 0, (byte) 0, (byte) 0xFF, byteSetFlag, new byte[] { (byte) 0, (byte) 1, (byte) 2 },
					extSetFlag);
		} catch (GeneralSecurityException ex) {
			NxpNfcLib.getInstance().loadKeyStore(defaultKeyStore);
			throw new SmartCardException(ex,
					decodeString((short) stringTable[14], (byte) stringTable[14], (byte) stringTable[14])
							+ ex.getMessage(),
					1);
		}
		NxpNfcLib.getInstance().loadKeyStore(defaultKeyStore);
	}

	/**
	 * Maps a key type to the code passed to getSetFlag: for example, AES-192 gives 40 and DES
	 * gives 0. INVALID and AES256 fall to the default branch and yield -1.
	 */
	private static short getKeyTypeCode(KeyType keyType) {
		int flag = -0x01;
		switch (keyType) {
		case KEYSTORE_KEY_TYPE_AES128:
			flag = 32;
			break;
		case KEYSTORE_KEY_TYPE_AES192:
			flag = 40;
			break;
		case KEYSTORE_KEY_TYPE_2K3DES:
			flag = 48;
			break;
		case KEYSTORE_KEY_TYPE_3K3DES:
			flag = 24;
			break;
		case KEYSTORE_KEY_TYPE_DES:
			flag = 0;
			break;
		case KEYSTORE_KEY_TYPE_MIFARE:
			flag = 16;
			break;
		default:
			break;
		}
		return ((short) flag);
	}

	/**
	 * Stages the key in the software keystore, then has the SAM change the entry using the given
	 * version. If that succeeds, or fails with a GeneralSecurityException, the software entry is
	 * re-initialised and the earlier keystore is made active again.
	 */
	@Override
	public void setKey(int keyId, byte keyVersion, KeyType keyType, byte[] key) throws SmartCardException {
		if (!authenticated) {
			throw new SmartCardException(

					decodeString((short) (-stringTable[4]), (byte) stringTable[232], ((byte) stringTable[6])),
					1);
		}
		IKeyStore defaultKeyStore = null;

		try {

			defaultKeyStore = NxpNfcLib.getInstance().getKeyStore();
			// The key is written before this keystore is made active, so the active keystore
			// already holds it for the whole SAM command.
			this.softwareKeyStore.setKey(keyId, keyVersion, keyType, key);
			NxpNfcLib.getInstance().loadKeyStore(this.softwareKeyStore);
			byte[] bytSetFlag = null;
			if (keyType != IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_DES) {
				bytSetFlag = sam.getSetFlag(getKeyTypeCode(keyType), (short) 4);
			} else {
				bytSetFlag = sam.getSetFlag(getKeyTypeCode(keyType));
			}
			byte extSetFlag = keyId == 0 ? sam.getExtSetFlag((byte) 0) : sam.getExtSetFlag((byte) 1);
			int keyConfig = 0xFF;
			if (keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_3K3DES
					|| keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192) {
				keyConfig = 0xDF;
			}
			sam.changeKeyEntry(keyId, keyVersion, keyId, ((byte) (keyConfig & 0xFF)), new byte[] { (byte) 0, (byte) 0, (byte) 0 },
					(byte) 0, (byte) 0, (byte) 0, (byte) 0xFF, bytSetFlag, new byte[] { (byte) 0, (byte) 1, (byte) 2 },
					extSetFlag);

		} catch (GeneralSecurityException ex) {
			this.softwareKeyStore.formatKeyEntry(keyId, keyType);
			NxpNfcLib.getInstance().loadKeyStore(defaultKeyStore);
			throw new SmartCardException(ex,
					decodeString((short) stringTable[14], (byte) stringTable[14], (byte) stringTable[14])
							+ ex.getMessage(),
					1);
		}
		this.softwareKeyStore.formatKeyEntry(keyId, keyType);
		NxpNfcLib.getInstance().loadKeyStore(defaultKeyStore);

	}

	/**
	 * Like the four-argument setKey, except that isAES256Supported alone decides whether 4 is
	 * added to the set-flag request.
	 */
	public void setKey(int keyId, byte keyVersion, KeyType keyType, byte[] key, boolean isAES256Supported) throws SmartCardException {
		if (!authenticated) {
			throw new SmartCardException(

					decodeString((short) (-stringTable[4]), (byte) stringTable[232], ((byte) stringTable[6])),
					1);
		}
		IKeyStore defaultKeyStore = null;

		try {

			defaultKeyStore = NxpNfcLib.getInstance().getKeyStore();
			this.softwareKeyStore.setKey(keyId, keyVersion, keyType, key);
			NxpNfcLib.getInstance().loadKeyStore(this.softwareKeyStore);
			byte[] bytSetFlag = null;
			if (isAES256Supported) {
				bytSetFlag = sam.getSetFlag(getKeyTypeCode(keyType), (short) 4);
			} else {
				bytSetFlag = sam.getSetFlag(getKeyTypeCode(keyType));
			}
			byte extSetFlag = keyId == 0 ? sam.getExtSetFlag((byte) 0) : sam.getExtSetFlag((byte) 1);
			int keyConfig = 0xFF;
			if (keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_3K3DES
					|| keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192) {
				keyConfig = 0xDF;
			}
			sam.changeKeyEntry(keyId, keyVersion, keyId, ((byte) (keyConfig & 0xFF)), new byte[] { (byte) 0, (byte) 0, (byte) 0 },
					(byte) 0, (byte) 0, (byte) 0, (byte) 0xFF, bytSetFlag, new byte[] { (byte) 0, (byte) 1, (byte) 2 },
					extSetFlag);

		} catch (GeneralSecurityException ex) {
			this.softwareKeyStore.formatKeyEntry(keyId, keyType);
			NxpNfcLib.getInstance().loadKeyStore(defaultKeyStore);
			throw new SmartCardException(ex,
					decodeString((short) stringTable[14], (byte) stringTable[14], (byte) stringTable[14])
							+ ex.getMessage(),
					1);
		}
		this.softwareKeyStore.formatKeyEntry(keyId, keyType);
		NxpNfcLib.getInstance().loadKeyStore(defaultKeyStore);

	}

	/**
	 * Lets the caller supply the protection options and, through keyConfig cast to a byte, the
	 * write access condition; only the low 8 bits survive, so 0x1FF becomes 0xFF. The target
	 * configuration still comes from the local keyConfiguration, and the set-flag request never
	 * adds 4.
	 */
	public void setKey(int keyId, byte keyVersion, KeyType keyType, byte[] key, byte accessRights, int keyConfig,
			byte[] protectionOptions) throws SmartCardException {

		if (!authenticated) {
			throw new SmartCardException(

					decodeString((short) (-stringTable[4]), (byte) stringTable[232], ((byte) stringTable[6])),
					1);
		}
		IKeyStore defaultKeyStore = null;

		try {
			defaultKeyStore = NxpNfcLib.getInstance().getKeyStore();
			this.softwareKeyStore.setKey(keyId, keyVersion, keyType, key);
			NxpNfcLib.getInstance().loadKeyStore(this.softwareKeyStore);
			byte[] bytSetFlag = sam.getSetFlag(getKeyTypeCode(keyType));
			byte extSetFlag = keyId == 0 ? sam.getExtSetFlag((byte) 0) : sam.getExtSetFlag((byte) 1);
			int keyConfiguration = 0xFF;
			if (keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_3K3DES
					|| keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192) {
				keyConfiguration = 0xDF;
			}
			sam.changeKeyEntry(keyId, keyVersion, keyId, ((byte) (keyConfiguration & 0xFF)), protectionOptions,
					(byte) keyConfig, (byte) 0, (byte) 0, (byte) 0xFF, bytSetFlag,
					new byte[] { (byte) 0, (byte) 1, (byte) 2 }, extSetFlag);
		} catch (GeneralSecurityException ex) {
			this.softwareKeyStore.formatKeyEntry(keyId, keyType);
			NxpNfcLib.getInstance().loadKeyStore(defaultKeyStore);
			throw new SmartCardException(ex,
					decodeString((short) stringTable[14], (byte) stringTable[14], (byte) stringTable[14])
							+ ex.getMessage(),
					1);
		}
		this.softwareKeyStore.formatKeyEntry(keyId, keyType);
		NxpNfcLib.getInstance().loadKeyStore(defaultKeyStore);

	}

	/**
	 * Throws with code 1 when not authenticated, and otherwise returns null.
	 */
	@Override
	public KeyInfo getKeyEntry(int keyId) throws SmartCardException {
		if (!authenticated) {
			throw new SmartCardException(

					decodeString(117, (short) 32, (byte) stringTable[8]), 1);

		}
		KeyInfo keyInfo = null;
		return keyInfo;
	}

	/**
	 * Throws with code 1 when not authenticated, and otherwise returns null.
	 */
	@Override
	public byte[] getKey(int keyId, byte keyVersion) throws SmartCardException {
		if (!authenticated) {
			throw new SmartCardException(

					decodeString(((short) stringTable[220]), (byte) (defaultFlags & 0xF0), ((byte) stringTable[73])),
					1);
		}
		return null;
	}

	/**
	 * Throws a SmartCardException with code 1 on every call, whether authenticated or not.
	 */
	@Override
	public byte[] getDiversifiedKey(int keyId, byte keyVersion, byte keyNumber, byte[] diversifyData)
			throws GeneralSecurityException, SmartCardException {
		throw new SmartCardException(

				decodeString(217, (byte) (defaultFlags & 0xF0), (byte) (-stringTable[29])),
				1);
	}

	/**
	 * Decodes a message from the encoded string table.
	 */
	private static String decodeString(int st, short bv1, int bv2) {
		// The output has bv2 + 34 bytes; a bv2 below -34 gives a negative size and a
		// NegativeArraySizeException.
		byte sCopy[] = new byte[bv2 + 34];
		int index = 0;
		// Steps are read from stringTable starting at index st + 4, one entry for each output byte
		// after the first.
		int sbase = 4 + st;
		// The first byte is bv1 + 0x47. Each later byte adds the negated table entry minus 3 to
		// the running value, and the compound assignment keeps that value a short, whose low 8
		// bits are stored.
		bv1 += 0x47;
		while (true) {
			sCopy[index] = (byte) bv1;
			index += 0x1;
			if (index == sCopy.length)
				break;
			bv1 += -stringTable[sbase] - 3;
			sbase++;
		}
		// The String(byte[], int) constructor turns each byte into a char with high byte 0, that
		// is value & 0xFF, and intern() returns the shared canonical instance.
		return new String(sCopy, 0).intern();
	}

	/**
	 * Read by decodeString as per-byte steps, and also indexed directly at the call sites to build
	 * its arguments. Each call reads entries st + 4 through st + 4 + length - 2, so that range
	 * must fit within the table.
	 */
	private static final byte stringTable[] = { 97, -4, 102, 56, -33, -12, 6, -16, 14, -14, 22, -21, -1, -21, 0, 6, -14,
			-8, 49, -54, 18, -5, -14, -7, 8, -9, -2, 75, -50, -23, -3, -21, 0, 10, -2, 51, 11, -28, -20, 11, -22, 19,
			-20, 10, 66, -46, -29, -23, 86, -54, -36, 2, -6, 10, 66, -76, -13, 80, -49, -36, -8, 81, -68, -23, -2, 9, 0,
			-12, -9, 8, 3, -1, -22, 12, -2, 51, -1, -18, 38, -29, -23, 86, -76, -8, 75, -43, -28, -20, 11, -22, 19, -20,
			10, 66, -46, -29, -23, 86, -54, -36, 2, -6, 10, 66, -76, -13, 80, -49, -36, -8, 81, -54, -37, 2, -3, -2, -6,
			-5, 12, -2, 51, -1, -18, 38, -29, -23, 49, -44, -9, -1, -10, 86, -76, -13, 80, -81, -4, -8, 81, -86, -5, 2,
			-3, -2, -6, -5, 12, -2, 65, -43, -28, -20, 11, -22, 19, -20, 10, 66, -46, -29, -23, 86, -54, -36, 2, -6, 10,
			52, -29, -23, 86, -49, -42, 5, 8, -6, -16, 79, -19, 13, -80, -11, -1, -4, 81, -69, -6, 66, -36, -7, -17, 48,
			-68, -16, 7, 65, -44, -46, 81, -80, -11, -1, -4, 81, -69, -6, 66, -43, -42, -7, -4, 81, -46, -29, -23, 86,
			-82, -2, -1, -16, 72, -1, -18, 45, -40, -16, 14, -16, -4, 7, 0, -6, 1, -2, 22, -29, -23, 86, -76, -8, 75,
			-43, -28, -20, 11, -22, 19, -20, 10, 66, -46, -29, -23, 86, -54, -36, 2, -6, 10, 66, -76, -13, 80, -49, -36,
			-8, 81, -54, -37, 2, -3, -2, -6, -5, 12, -2, 51, };

}

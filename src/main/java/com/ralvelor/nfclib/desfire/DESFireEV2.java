/*
 * Drives a DESFire EV2 card on top of the EV1 command layer, adding EV2 authentication, EV2 secure
 * messaging, key sets, delegated (DAM) applications, secondary applications and collection of
 * transaction MAC input. authenticateEV2 runs the two-frame handshake and derives sessionKey and
 * responseMacKey by CMAC; when it starts a new transaction it also stores transactionId and zeroes
 * commandCounter. From then on the authenticated flag switches buildMacedPayload, exchangeApdus,
 * encryptFrameData, verifyResponseMac, padData and encryptWithSessionIv to their EV2 paths.
 * transceiveFrame is the common send path: it prepares or MACs the frame, exchanges every chunk,
 * increments commandCounter, rebuilds the two IV blocks and then checks the response. Once
 * targetSecondaryApplication has set secondaryMode, most command, key and file numbers get bit 7
 * set or flipped, the read, write and value wrappers pass each finished operation to
 * TMIUtils.collectTMI, and resetAuthentication clears all of this state.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DESFireEV2 extends DESFireEV1 implements IDESFireEV2 {

	/**
	 * Bit flags for key setting 3. The shown methods never combine them themselves; key setting 3
	 * always arrives as a byte built by the caller.
	 */
	public static final byte KSTHREE_APPLICATION_KEY_SETS_ENABLED = (byte) 0x01;

	public static final byte KSTHREE_APPLICATION_SPECIFIC_CAPABILITY_DATA_ENABLED = (byte) 0x04;

	public static final byte KSTHREE_APPLICATION_SPECIFIC_VCKEYS_ENABLED = (byte) 0x02;

	/** Key setting 2 flag: key setting 3 follows */
	public static final byte KSTWO_KSTTHREE_PRESENCE = (byte) 0x10;

	private static final byte[] stringTable = {};
	private static int baseSeed = 7;

	private byte[] pendingData = null;
	/**
	 * 1 after targetSecondaryApplication has found a secondary application, otherwise 0. Most
	 * wrappers act on it only while selectedAppId is non-zero; they then OR or XOR bit 7 into the
	 * command, key or file number.
	 */
	private int secondaryMode = 0;
	/**
	 * DESFireEV2 Specific data
	 */
	private boolean authenticated = false;
	/**
	 * Four bytes cut from the card's decrypted reply in a new-transaction authentication. Every
	 * EV2 MAC input and both IV input blocks carry it, so it must be non-null before any
	 * authenticated command.
	 */
	private byte[] transactionId = null;
	/**
	 * Commands completed in the current EV2 session. A new-transaction authentication and
	 * resetAuthentication zero it, while transceiveFrame and exchangeApdus add one after each
	 * response. It goes into MAC inputs as two bytes.
	 */
	private int commandCounter = 0;
	/**
	 * CMAC key derived from the 5A A5 session vector during authentication. While authenticated,
	 * computeMacByAuthType computes every MAC with it instead of sessionKey.
	 */
	private byte[] responseMacKey = null;
	/**
	 * Result of encrypting A5 5A || transactionId || counter || eight zero bytes. While
	 * authenticated, encryptWithSessionIv copies it into iv for opmode 1.
	 */
	private byte[] commandMacKey = null;
	/**
	 * Same construction as commandMacKey but starting with 5A A5. While authenticated,
	 * encryptWithSessionIv copies it into iv for every opmode other than 1.
	 */
	private byte[] responseMacKeyAlt = null;
	/**
	 * Secondary application id stored by the two-argument selectApplication. Zero means none, and
	 * targetSecondaryApplication then refuses to enter secondary mode.
	 */
	private int secondaryAppId = 0;

	/**
	 * Value holder returned by getDelegatedInfo. Its four fields are cut from fixed positions of
	 * the card's reply and never change after construction.
	 */
	public class DelegatedInfo {
		private DESFireEV2 owner = DESFireEV2.this;
		private byte damSlotVersion = 0;
		private short quotaLimit = 0;
		private short freeBlocks = 0;
		private int appId = 0;

		public DelegatedInfo(byte damSlotVersion, short quotaLimit,
				short freeBlocks, int appId) {
			this.damSlotVersion = damSlotVersion;
			this.quotaLimit = quotaLimit;
			this.freeBlocks = freeBlocks;
			this.appId = appId;
		}

		public final byte getDamSlotVersion() {
			return this.damSlotVersion;
		}

		public final short getQuotaLimit() {
			return this.quotaLimit;
		}

		public final short getFreeBlocks() {
			return this.freeBlocks;
		}

		public final int getAppId() {
			return this.appId;
		}

	}

	/**
	 * cardDetails_ is not stored. DESFireFile.modules and TMIUtils.modules are static, so each new
	 * instance replaces the modules those classes use for all instances.
	 */
	public DESFireEV2(CustomModules modules, ProtocolDetails cardDetails_) {
		super(modules);

		DESFireFile.modules = modules;
		TMIUtils.modules = modules;

		type = IDESFireConstants.Type.DESFIRE_EV2;
	}

	/**
	 * With an application selected and secondary mode on, bit 7 is set before sending; for example
	 * 0x3D becomes 0xBD. The byte cast makes the int negative (-67), and that sign-extended value
	 * is what the base class receives.
	 */
	@Override
	final void sendCommand(int command) throws DESFireException, IOException {
		command = (selectedAppId != 0 && secondaryMode == 1) ? (byte) (command | 0x80)
				: command;
		super.sendCommand(command);

	}

	/**
	 * Applies the same bit-7 rule as sendCommand before the raw send, so raw and framed commands
	 * address the same application.
	 */
	@Override
	final void sendCommandRaw(int command) throws DESFireException, IOException {
		command = (selectedAppId != 0 && secondaryMode == 1) ? (byte) (command | 0x80)
				: command;
		super.sendCommandRaw(command);

	}

	/**
	 * Sends a command and, for some commands on the card level, drops all session state
	 * afterwards.
	 */
	@Override
	final void sendCommandResettingAuth(int command) throws DESFireException,
			IOException {
		if (selectedAppId != 0 && secondaryMode == 1) {
			command = (byte) (command | 0x80);
		}

		// The reset is needed only at card level (selectedAppId 0), where no bit-7 rewrite
		// happens, for command codes 0x01 to 0x04. The flag is taken before the send, and
		// resetAuthentication runs only after super returns; if the send throws, the state stays
		// as it was.
		boolean resetAuthRequired = (selectedAppId == 0)
				&& (command == 0x01 || command == 0x02 || command == 0x03 || command == 0x04);

		super.sendCommandResettingAuth(command);
		if (resetAuthRequired) {
			resetAuthentication();
		}
	}

	/**
	 * Builds key setting 2 through the base class and then ORs in KSTWO_KSTTHREE_PRESENCE (0x10)
	 * when key setting 3 follows. For example, a base result of 0x82 becomes 0x92.
	 */
	@Override
	public byte formatApplicationKeySettingTwo(byte ks2AccessRightsOptions,
			byte ks2CryptoMethod, boolean isKstrueForKsthree,
			boolean isKcversionsPresent) {
		byte ks2 = super.formatApplicationKeySettingTwo(ks2AccessRightsOptions,
				ks2CryptoMethod, isKcversionsPresent);
		if (isKstrueForKsthree) {
			ks2 = (byte) (ks2 | KSTWO_KSTTHREE_PRESENCE);
		}
		return ks2;
	}

	/**
	 * EV2 authentication. With a register key reference (1 to 4) the
	 * authentication state is reset afterwards.
	 */
	@Override
	public final void authenticateEV2(boolean isFirst, int keyNumber,
			byte keyVersion, int refKeyForSessionKeyGen, byte[] data,
			byte lenCap, byte[] pcdCap) throws IOException,
			GeneralSecurityException, SmartCardException {
		// isFirst true selects command 0x77, which continues an existing session, so it is refused
		// unless an EV2 session is already authenticated. isFirst false selects 0x71 and starts a
		// new transaction.
		if (isFirst == true && authenticated == false) {
			throw new SmartCardException(decodeString((byte) stringTable[40],
					(byte) stringTable[2854], 1273), 2);
		}
		// Null data becomes an empty array so that data.length and the append below work. Its
		// length travels in one byte, so only the low eight bits of the length are sent.
		if (data == null) {
			data = new byte[] {};
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
				decodeString((byte) -stringTable[2347], (byte) stringTable[820], 2928) + isFirst + decodeString(94, (byte) stringTable[224], 2640) + keyNumber
				+ decodeString((byte) stringTable[1838], (byte) stringTable[224], 1705) + (int) keyVersion + decodeString(90, (byte) stringTable[16], 555)
				+ refKeyForSessionKeyGen + decodeString(93, (byte) stringTable[263], (short) stringTable[897]) + (int) ((byte) data.length) + decodeString(92, (byte) baseSeed, 2337) + CustomModules.getUtility().byteToHexString(data) + decodeString((byte) (stringTable[1838] + 1), (byte) stringTable[60], 2005)
				+ (int) lenCap + decodeString(90, (byte) stringTable[67], 2123) + CustomModules.getUtility().byteToHexString(pcdCap) + decodeString((byte) stringTable[1838], (byte) stringTable[23], 948) + "false");

		// Key references 1 to 4 run the full handshake, but the derived session is discarded at
		// the end through resetAuthentication. Every other reference leaves the instance
		// authenticated.
		boolean isRegisterCommand = (refKeyForSessionKeyGen == 0x01
				|| refKeyForSessionKeyGen == 0x02
				|| refKeyForSessionKeyGen == 0x03 || refKeyForSessionKeyGen == 0x04);

		if ((isRegisterCommand == false) && (isFirst == true)
				&& (authenticated == false)) {
			throw new DESFireException(decodeString((byte) stringTable[2],
					(byte) stringTable[21], 456), 2);
		}

		// The key comes from getAuthenticationKey, which gets the capability arguments as well.
		// The key store entry for keyNumber must be AES-128, or the method throws with code 2
		// before anything is sent.
		byte[] authKey = getAuthenticationKey(keyNumber, keyVersion, lenCap,
				pcdCap);

		if (CustomModules.getKeyStore().getKeyEntry(keyNumber).getKeyType() != IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128) {
			throw new DESFireException(decodeString((byte) -stringTable[695],
					(byte) stringTable[21], 1466), 2);
		} else {
			// In secondary mode a non-register key reference gets bit 7 flipped, so the card
			// authenticates against the secondary application's key.
			if (selectedAppId != 0 && isRegisterCommand == false && secondaryMode == 1) {
				refKeyForSessionKeyGen = (byte) (refKeyForSessionKeyGen ^ 0x80);
			}
			// Clearing the flag first keeps encryptWithSessionIv, padData and computeMacByAuthType
			// on their non-EV2 paths during the handshake. sessionKey holds the plain
			// authentication key until the CMAC derivation replaces it.
			authenticated = false;
			this.sessionKey = Arrays.copyOf(authKey, authKey.length);
			responseMacKey = Arrays.copyOf(authKey, authKey.length);

			byte[] response = null;
			// isFirst false sends 0x71 with the key reference, a length byte and data. For key 0
			// with no data the frame is 71 00 00.
			if (!isFirst) {
				byte[] cmd = CustomModules.getUtility().append(
						(byte) 0x71,
						new byte[][] { new byte[] { (byte) refKeyForSessionKeyGen,
								(byte) data.length }, data });
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
						decodeString((byte) stringTable[422], (byte) stringTable[639], 656) + CustomModules.getUtility().byteToHexString(cmd));
				// An ISO reply ends with two status bytes and a native reply starts with one
				// status byte. Each branch cuts those off, so response holds only the card's
				// encrypted RndB.
				if (getCommandSet() == CommandSet.ISO) {
					byte[] result = modules.getTransceive().apduExchange(
							wrapIsoApdu(cmd));
					checkResponse(result);
					response = Arrays.copyOfRange(result, 0, result.length - 2);
				} else {
					byte[] result = modules.getTransceive().apduExchange(cmd);
					checkResponse(result);
					response = Arrays.copyOfRange(result, 1, result.length);
				}
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
						decodeString((byte) stringTable[0], (byte) stringTable[639], 234) + CustomModules.getUtility().byteToHexString(response));
			} else {
				// The continuing form sends 0x77 followed only by the key reference; it carries no
				// length or capability data.
				byte[] cmd = CustomModules.getUtility().append((byte) 0x77, new byte[] { (byte) refKeyForSessionKeyGen });
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
						decodeString((byte) stringTable[588], (byte) stringTable[521], 3221) + CustomModules.getUtility().byteToHexString(cmd));
				if (getCommandSet() == CommandSet.ISO) {

					byte[] result = modules.getTransceive()
							.apduExchange(wrapIsoApdu(cmd));
					checkResponse(result);
					response = Arrays.copyOfRange(result, 0, result.length - 2);
				} else {
					byte[] result = modules.getTransceive()
							.apduExchange(cmd);
					checkResponse(result);
					response = Arrays.copyOfRange(result, 1, result.length);
				}
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
						decodeString((byte) stringTable[216], (byte) stringTable[521], (short) stringTable[2088]) + CustomModules.getUtility().byteToHexString(response));
			}

			// The handshake uses a fresh 16-byte zero IV, and authenticated is false here, so
			// encryptWithSessionIv uses this IV rather than an EV2 key block.
			iv = new byte[16];
			Arrays.fill(iv, (byte) 0x00);
			// RndA is the host challenge, 16 bytes filled by fillRandom. It is kept for three
			// later steps: the RndA' check, the two session vectors and, in new transactions,
			// nothing else.
			byte[] rndAHex = fillRandom(new byte[16]);
			modules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
					decodeString((byte) (baseSeed | 0x58), (byte) stringTable[237], (short) ((byte) stringTable[237] | 0x882))
							+ rndAHex.length
							+ decodeString(97, (byte) stringTable[1400], 2764)
							+ CustomModules.getUtility().byteToHexString(rndAHex));
			// opmode 2, the value of Cipher.DECRYPT_MODE, turns the card's encrypted challenge
			// into the plain 16-byte RndB.
			byte[] plainRndBHex = super.encryptWithSessionIv(response, 2);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
					decodeString((byte) (baseSeed | 0x58), (byte) stringTable[237], 1945)
							+ plainRndBHex.length
							+ decodeString(97, (byte) stringTable[1400], 2764)
							+ CustomModules.getUtility().byteToHexString(plainRndBHex));

			// RndB' is RndB rotated one byte left. RndA || RndB' gives the 32 bytes the card
			// expects back.
			byte[] PRndBHex = CustomModules.getUtility().rotateOneByteLeft(plainRndBHex);
			byte[] RndAPRndBHex = CustomModules.getUtility().concat(rndAHex, PRndBHex);

			// The IV is zeroed again so this encryption does not chain onto the previous
			// operation.
			Arrays.fill(iv, (byte) 0x00);

			modules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
					decodeString(90, (byte) stringTable[237], 2353)
							+ RndAPRndBHex.length
							+ decodeString(97, (byte) stringTable[1400], 2764)
							+ CustomModules.getUtility().byteToHexString(RndAPRndBHex));
			// opmode 1, the value of Cipher.ENCRYPT_MODE, encrypts the 32-byte RndA || RndB' block
			// sent in the additional frame.
			byte[] RndAPRndBRespHex = super.encryptWithSessionIv(RndAPRndBHex, 1);
			modules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
					decodeString((byte) stringTable[1400], (byte) stringTable[8], 1665)
							+ RndAPRndBRespHex.length
							+ decodeString(97, (byte) stringTable[1400], 2764)
							+ CustomModules.getUtility().byteToHexString(RndAPRndBRespHex));

			// second part of the authentication (additional frame)
			try {
				byte[] additionalFrameHex;
				// The second frame is AF followed by the 32 encrypted bytes, wrapped as an ISO
				// APDU when needed. The native branch uses checkResponse and the ISO branch uses
				// checkStatus.
				switch (commandSet) {
				case Native:
					modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) stringTable[1285], (byte) stringTable[820], 1917));
					byte[] respHex = modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0xAF, RndAPRndBRespHex));
					checkResponse(respHex);
					additionalFrameHex = Arrays.copyOfRange(respHex, 1, respHex.length);
					break;
				case ISO:
					modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) stringTable[1285], (byte) stringTable[820], 1917));
					byte[] resp = modules.getTransceive().apduExchange(wrapIsoApdu(CustomModules.getUtility().append((byte) 0xAF, RndAPRndBRespHex)));
					checkStatus(resp);
					additionalFrameHex = Arrays.copyOfRange(resp, 0, resp.length - 2);
					break;
				default:
					// Any command set other than Native or ISO ends the handshake with code 3
					// before the card answers.
					throw new DESFireException(decodeString((byte) -stringTable[1074], (byte) stringTable[820], 776), 3);
				}
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) (baseSeed | 0x58), (byte) stringTable[237], 1960)
						+ additionalFrameHex.length + decodeString(97, (byte) stringTable[1400], 2764) + CustomModules.getUtility().byteToHexString(additionalFrameHex));

				Arrays.fill(iv, (byte) 0x00);
				// Decrypts the card's final reply with a zero IV to recover its copy of RndA'.
				byte[] rndAHexRotatedHex = super.encryptWithSessionIv(additionalFrameHex, 2);
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString(90, (byte) baseSeed, 2910)
						+ rndAHexRotatedHex.length + decodeString(97, (byte) stringTable[1400], 2764) + CustomModules.getUtility().byteToHexString(rndAHexRotatedHex));

				// In a new transaction the decrypted reply starts with the four transactionId
				// bytes, and RndA' follows at bytes 4 to 19. In the continuing form the whole
				// reply is RndA'.
				byte[] actualRndAHex = (isFirst == false) ? Arrays.copyOfRange(rndAHexRotatedHex, 4, 20) : rndAHexRotatedHex;

				byte[] rotatedRndAHex = CustomModules.getUtility().rotateOneByteLeft(rndAHex);
				modules.getLogger().log(
						ILogger.LogLevel.DEBUG,
						decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
						decodeString(94, (byte) stringTable[237], (short) ((byte) stringTable[237] | 0xd2)) + CustomModules.getUtility().byteToHexString(rotatedRndAHex));

				modules.getLogger().log(
						ILogger.LogLevel.DEBUG,
						decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
						decodeString(94, (byte) stringTable[237], (short) ((byte) stringTable[237] | 0x82)) + CustomModules.getUtility().byteToHexString(actualRndAHex));

				// The card proves it knows the key by returning RndA rotated one byte left. On a
				// mismatch all session state is dropped and the method throws with code 1.
				if (Arrays.equals(rotatedRndAHex, actualRndAHex) == false) {
					modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) -stringTable[2095], (byte) stringTable[2854], 1525));
					resetAuthentication();
					throw new DESFireException(decodeString(58,
							(byte) stringTable[206], 1964), 1);
				} else {
					// Only a new transaction replaces transactionId and zeroes commandCounter. A
					// continuing authentication keeps both and derives fresh keys under them.
					if (isFirst == false) {
						transactionId = Arrays.copyOfRange(
								rndAHexRotatedHex, 0, 4);
						commandCounter = 0;
					}
				}
				// The session vector is A5 5A 00 01 00 80, then RndA[0..1], then RndA[2..7] XOR
				// RndB[0..5], then RndB[6..15], then RndA[8..15]: 6 + 2 + 6 + 10 + 8 = 32 bytes.
				Arrays.fill(iv, (byte) 0x00);

				// derive the session keys from RndA and RndB
				byte[] sessionKeyMacHexCal = CustomModules.getUtility().append(new byte[][] {
						new byte[] { (byte) 0xA5, 0x5A, 0x00, 0x01, 0x00,
								(byte) 0x80 },
						Arrays.copyOfRange(rndAHex, 0, 2),
						CustomModules.getUtility().xor(Arrays.copyOfRange(rndAHex, 2, 8),
								Arrays.copyOfRange(plainRndBHex, 0, 6)),
						Arrays.copyOfRange(plainRndBHex, 6, 16),
						Arrays.copyOfRange(rndAHex, 8, 16) });

				// The second vector is identical except for its first two bytes, 5A A5, so the two
				// derived keys always differ.
				byte[] responseMacKeyHex = CustomModules.getUtility().append(new byte[][] {
						new byte[] { 0x5A, (byte) 0xA5, 0x00, 0x01, 0x00,
								(byte) 0x80 },
						Arrays.copyOfRange(rndAHex, 0, 2),
						CustomModules.getUtility().xor(Arrays.copyOfRange(rndAHex, 2, 8),
								Arrays.copyOfRange(plainRndBHex, 0, 6)),
						Arrays.copyOfRange(plainRndBHex, 6, 16),
						Arrays.copyOfRange(rndAHex, 8, 16) });

				Arrays.fill(iv, (byte) 0x00);
				// At this point sessionKey still holds the authentication key, so both CMACs are
				// keyed with it. That is why sessionKey is replaced only after both have run.
				sessionKeyMacHexCal = crypto.getCMAC(sessionKey,
						sessionKeyMacHexCal);

				Arrays.fill(iv, (byte) 0x00);
				responseMacKey = crypto.getCMAC(sessionKey,
						responseMacKeyHex);

				// From here sessionKey is the derived EV2 key, used by encryptAesBlock below and
				// by the data encryption of later commands.
				sessionKey = sessionKeyMacHexCal;
				modules.getLogger().log(
						ILogger.LogLevel.ERROR,
						decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
						decodeString((byte) stringTable[830], (byte) stringTable[2854], 2849));
				modules.getLogger().log(
						ILogger.LogLevel.ERROR,
						decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
						decodeString((byte) stringTable[588], (byte) stringTable[2854], 3493));

				// The IV key blocks are built only for a new transaction, using the counter just
				// reset to 0. A continuing authentication keeps the blocks computed earlier.
				if (isFirst == false) {

					byte[] commandIvInput = CustomModules.getUtility()
							.append(new byte[][] {
									new byte[] { (byte) 0xA5, 0x5A },
									transactionId,
									padSize(commandCounter, 2),
									new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 } });

					Arrays.fill(iv, (byte) 0x00);
					// Encrypts the 16-byte block A5 5A || TI || counter || 8 zeros under the new
					// sessionKey. encryptWithSessionIv later uses the result as the opmode-1 IV.
					commandMacKey = encryptAesBlock(commandIvInput);
					modules.getLogger().log(
							ILogger.LogLevel.ERROR,
							decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
							decodeString((byte) (stringTable[1838] + 1), (byte) stringTable[30], 901) + CustomModules.getUtility().byteToHexString(commandMacKey));

					byte[] responseIvInput = CustomModules.getUtility().append(new byte[][] {
							new byte[] { 0x5A, (byte) 0xA5 }, transactionId,
							padSize(commandCounter, 2),
							new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 } });

					Arrays.fill(iv, (byte) 0x00);
					// The 5A A5 block gives the IV that encryptWithSessionIv uses for every opmode
					// other than 1.
					responseMacKeyAlt = encryptAesBlock(responseIvInput);
					modules.getLogger().log(
							ILogger.LogLevel.ERROR,
							decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
							decodeString((byte) stringTable[1838], (byte) stringTable[206], 1949)
									+ CustomModules.getUtility().byteToHexString(
											responseMacKeyAlt));
				}
				Arrays.fill(iv, (byte) 0x00);
				// A register key reference ends with all state cleared: selected application,
				// command set and keys. Callers must select and authenticate again.
				if (isRegisterCommand) {
					resetAuthentication();
					modules.getLogger().log(
							ILogger.LogLevel.DEBUG,
							decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
							decodeString((byte) stringTable[415], (byte) stringTable[820], (short) (baseSeed | 0x0400)));
				} else {
					// authKeyNumber may carry the flipped bit 7 from secondary mode.
					// buildMacedPayload compares command bytes against it. The license counter
					// rises only on this path.
					authenticated = true;
					authKeyNumber = refKeyForSessionKeyGen;
					authType = AuthType.AES;
					modules.getLogger().log(
							ILogger.LogLevel.DEBUG,
							decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
							decodeString((byte) stringTable[415], (byte) stringTable[820], (short) (baseSeed | 0x0400)));
					LicenseManager.incrementCounter();
				}
			} catch (GeneralSecurityException e) {
				// Any cipher failure during the second frame or the key derivation becomes a
				// DESFireException with code 1; authenticated stays false.
				throw new DESFireException(e, decodeString((byte) stringTable[119], (byte) stringTable[820], 220), 1);
			}
		}
	}

	/** Enclose command and data into an ISO byte array: 90 INS 00 00 Lc data 00 */
	private static byte[] wrapIsoApdu(byte[] cmd) {
		// Builds 90 INS 00 00 Lc data 00 from a native frame. For example, 77 02 becomes 90 77 00
		// 00 01 02 00. Lc is one byte, so data longer than 255 bytes does not fit.
		byte[] baseIsoApdu = new byte[] { (byte) 0x90, cmd[0], 0x00, 0x00 };
		baseIsoApdu = CustomModules.getUtility().append(baseIsoApdu, (byte) (cmd.length - 1));
		baseIsoApdu = CustomModules.getUtility().append(
				new byte[][] { baseIsoApdu, Arrays.copyOfRange(cmd, 1, cmd.length) });
		baseIsoApdu = CustomModules.getUtility().append(
				new byte[][] { baseIsoApdu, { 0x00 } });
		return baseIsoApdu;
	}

	/**
	 * Sends 0xFC, which is MACed while an EV2 session is active and otherwise typed by the base
	 * class. Afterwards selectedAppId is 0, so the bit-7 rewrites stop.
	 */
	@Override
	public void format() throws IOException, DESFireException {
		DESFireCommand command = new DESFireCommand((byte) 0xFC,
				communicationTypeFor((byte) 0xFC), getCommandSet());
		DESFireResponse response = new DESFireResponse(communicationTypeFor((byte) 0xFC), getCommandSet());
		transceiveFrame(command, response);
		response.processFrames();
		selectedAppId = 0;
		modules.getInternalLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) stringTable[2896], (byte) stringTable[1004], 1099));
	}

	/**
	 * Encrypts the data with the current session key.
	 */
	private byte[] encryptAesBlock(byte[] data)
			throws GeneralSecurityException {
		// The cipher is the one named by the decoded transformation string, keyed with the current
		// sessionKey. No IV parameter is supplied, and the 16-byte block goes through doFinal
		// directly.
		Cipher ci = Cipher.getInstance(decodeString((byte) stringTable[919], (byte) stringTable[3057], 885));

		SecretKeySpec secretKeySpec = new SecretKeySpec(sessionKey, decodeString(97, (byte) stringTable[3057], 2344));
		ci.init(Cipher.ENCRYPT_MODE, secretKeySpec);
		data = ci.doFinal(data);
		return data;
	}

	/**
	 * In secondary mode the key number gets bit 7 set before the base call, so key 2 is queried as
	 * 0x82.
	 */
	@Override
	public final byte[] getKeyVersion(int keyNo) throws IOException,
			DESFireException {
		return super.getKeyVersion((selectedAppId != 0 && secondaryMode == 1) ? (byte) (keyNo | 0x80)
				: keyNo);
	}

	@Override
	public byte[] getKeySetVersion(byte keySetNo, byte keyNo, boolean backward)
			throws IOException, DESFireException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
				decodeString((byte) -stringTable[1020], (byte) stringTable[41], (short) ((byte) stringTable[41] | 0xb2b)) + (int) keySetNo);

		// With an application selected, key set numbers outside 0 to 14 throw with code 2. At card
		// level any number is sent.
		if (selectedAppId != 0 && (keySetNo > 0x0e | keySetNo < 0x00)) {
			throw new DESFireException(decodeString((byte) stringTable[10],
					(byte) stringTable[41], 2798), 2);
		}

		// Command 0x64 carries the key set number and key number and goes MACed both ways. The
		// response data is returned after the MAC has been processed.
		DESFireCommand command = new DESFireCommand((byte) 0x64, new byte[] {
				keySetNo, keyNo }, CommunicationType.MACed, getCommandSet());
		DESFireResponse response = new DESFireResponse(CommunicationType.MACed,
				getCommandSet());
		transceiveFrame(command, response);
		response.processFrames();

		byte[] keySetVersion = response.data;
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
				decodeString((byte) stringTable[2088], (byte) stringTable[41], (short) ((byte) stringTable[41] | 0x38d))
						+ CustomModules.getUtility().byteToHexString(keySetVersion));
		return keySetVersion;
	}

	/**
	 * Changes the settings of a file: the new communication mode with the
	 * ev2CodeSetting option bits, the access rights and then customSettings.
	 * Transaction MAC files are handled by the base class.
	 */
	public final void changeFileSettings(int fileNo,
			CommunicationType commSett, int readAccess, int writeAccess,
			int readWriteAccess, int changeAccess, byte ev2CodeSetting,
			byte[] customSettings) throws IOException, DESFireException {
		// Reads the current settings first; a null result throws a NullPointerException. The
		// file's current communication mode decides how the change itself travels.
		DESFireFile.FileSettings fileSettings = getFileSettings(fileNo);
		if (fileSettings == null) {
			throw new NullPointerException(decodeString((byte) stringTable[2854],
					(byte) stringTable[16], (short) ((byte) stringTable[16] | 0x0ca9)));
		}
		if (fileSettings.mType != DESFireFile.FileType.TransactionMac) {
			// Settings bytes: commSett.code OR ev2CodeSetting, then (readWrite << 4) | change,
			// then (read << 4) | write, then customSettings. For example, read 1, write 2,
			// readWrite 3, change 0 gives 0x30 and 0x12.
			byte[] settings = CustomModules.getUtility().append(new byte[][] {
					{ (byte) (commSett.code | ev2CodeSetting), (byte) ((readWriteAccess << 4) | (changeAccess & 0x0F)),
							(byte) ((readAccess << 4) | (writeAccess & 0x0F)) }, customSettings });
			// Command 0x5F goes plain only when the file is currently plain; every other mode
			// sends the new settings enciphered. The reply is always treated as plain.
			DESFireCommand command = (fileSettings.mCommunicationType == CommunicationType.Plain) ? new DESFireCommand(
					(byte) 0x5F,
					new byte[] { (byte) fileNo },
					settings,
					CommunicationType.Plain, commandSet)
					: new DESFireCommand(
							(byte) 0x5F,
							new byte[] { (byte) fileNo },
							settings,
							CommunicationType.Enciphered, commandSet);
			DESFireResponse response = new DESFireResponse(CommunicationType.Plain, commandSet);
			transceiveFrame(command, response);
			response.processFrames();
			modules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
					decodeString((byte) stringTable[167], (byte) stringTable[16], 2702));
		} else {
			// Transaction MAC files go to the base class with their present communication type,
			// and ev2CodeSetting and customSettings are dropped.
			super.changeFileSettings(fileNo, commSett, readAccess,
					writeAccess, readWriteAccess, changeAccess,
					fileSettings.mCommunicationType);
		}

	}

	/**
	 * De-selects the current application.
	 */
	@Override
	public final void deSelectApp() {
		// -1 differs from 0, so the wrappers that test selectedAppId != 0 keep applying secondary
		// mode after deselection.
		selectedAppId = -1;
	}

	@Override
	public final void changeKey(int oldKeyNo, int newKeyNo, byte keySetNo,
			int newKeyVersion, byte existingKeyVersion,
			final DESFireEV1.KeyType newKeyType, byte ksNewType, byte ksNewVersion,
			byte[] newKey) throws IOException, GeneralSecurityException,
			SmartCardException {
		// Mode 0 tells buildChangeKeyCommand to build the ordinary change-key command. The
		// returned response is processed at once, so card errors surface here.
		buildChangeKeyCommand(0, oldKeyNo, newKeyNo,
				keySetNo, newKeyVersion, existingKeyVersion, newKeyType,
				ksNewType, ksNewVersion, newKey).processFrames();
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) stringTable[2088], (byte) stringTable[16], 1250));
	}

	/**
	 * Builds the command payload; in EV2 secure messaging the data is
	 * enciphered and followed by the truncated CMAC.
	 */
	@Override
	final byte[] buildMacedPayload(byte cmd, byte[] main, byte[] data,
			byte additionalData, byte[] macKey, boolean affectMessageCounter)
			throws DESFireException {

		// Without an EV2 session the base class builds the payload. The EV2 branch below always
		// produces main || encrypted || 8-byte MAC.
		if (authenticated == false) {
			return super.buildMacedPayload(cmd, main, data, additionalData, macKey, affectMessageCounter);
		} else {
			byte[] encrypted;
			byte[] returnData;
			// When the command byte equals authKeyNumber, data (plus additionalData if
			// affectMessageCounter) is padded and encrypted without a CRC.
			if (cmd == authKeyNumber) {
				encrypted = encryptData(padData(affectMessageCounter ? CustomModules.getUtility().append(data, additionalData) : data, 0));
				returnData = CustomModules.getUtility().append(
						new byte[][] {
								{ (byte) 0xC4 },
								CustomModules.getUtility().intToBytes(commandCounter, 2),
								transactionId, main, encrypted });

			} else {

				// The CRC32 is taken over the original data before the XOR below changes data in
				// place. The caller's array is overwritten.
				int payloadCRC = CustomModules.getUtility().crc32(data);
				// An 8-byte macKey repeats every 8 bytes. Any other length is indexed byte for
				// byte, so macKey must be at least as long as data.
				if (macKey.length == 8) {
					for (int i = 0; i < data.length; i++) {
						data[i] = (byte) (data[i] ^ macKey[i % 8]);
					}
				} else {
					for (int i = 0; i < data.length; i++) {
						data[i] = (byte) (data[i] ^ macKey[i]);
					}
				}
				// The payload plus its CRC32 in little-endian order is padded and encrypted. For
				// example, a CRC of 0x11223344 is appended as 44 33 22 11.
				byte[] payload = affectMessageCounter ? CustomModules.getUtility().append(data, additionalData) : data;
				encrypted = encryptData(padData(CustomModules.getUtility()
						.append(new byte[][] {
								payload,
								new byte[] { (byte) payloadCRC,
										(byte) (payloadCRC >> 8),
										(byte) (payloadCRC >> 16),
										(byte) (payloadCRC >> 24) } }), 0));

				// The MAC input is C4 || counter (2 bytes) || transactionId || main || encrypted.
				// computeSecureMac reduces its CMAC to 8 bytes.
				returnData = CustomModules.getUtility().append(
						new byte[][] {
								{ (byte) 0xC4 },
								CustomModules.getUtility().intToBytes(commandCounter, 2),
								transactionId, main, encrypted });
			}

			try {
				returnData = computeSecureMac(returnData);
			} catch (GeneralSecurityException e) {
				modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), e.getMessage(), e);
			}

			// The result is main followed by encrypted and then by returnData, which at this point
			// holds the MAC.
			data = CustomModules.getUtility().append(
					new byte[][] { main, CustomModules.getUtility().concat(encrypted, returnData) });
		}
		return data;
	}

	/**
	 * Transmits a command with secured messaging
	 */
	@Override
	final DESFireResponse exchangeApdus(byte[] command)
			throws DESFireException, IOException {
		DESFireResponse response;
		// Without an EV2 session the base exchange is used. The EV2 path wraps the command under
		// 0xC4 and manages the counter itself.
		if (authenticated == false) {
			response = super.exchangeApdus(command);
		} else {
			DESFireCommand frame = new DESFireCommand((byte) 0xC4, command, CommunicationType.Plain, getCommandSet());
			response = new DESFireResponse(CommunicationType.Plain, getCommandSet());

			// Sends every command chunk, then follows the card's chaining until no frame is
			// pending, and processes the collected frames once.
			while (frame.hasMore) {
				response.addFrame(modules.getTransceive().apduExchange(frame.nextChunk()));
			}
			while (response.moreFrames) {
				response.addFrame(modules.getTransceive().apduExchange(response.getFrameCommand()));
			}
			response.processFrames();

			// The counter advances only when the response carried data. For example, counter
			// 0x0102 is written as 02 01, low byte first.
			if (authenticated && response.data != null) {
				// Increment the command counter for successful commands
				commandCounter++;

				byte[] counterBytes = new byte[2];
				for (int i = 0; i < 2; i++) {
					counterBytes[i] = (byte) (commandCounter >> (i << 3));
				}
				byte[] commandIvInput = CustomModules.getUtility()
						.append(new byte[][] {
								new byte[] { (byte) 0xa5, 0x5a },
								transactionId,
								counterBytes,
								new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 }
						});

				// Filling iv here has no effect on the result, because authenticated is true and
				// the overridden encryptWithSessionIv replaces iv with commandMacKey before
				// encrypting.
				Arrays.fill(iv, (byte) 0x00);
				try {
					commandMacKey = super.encryptWithSessionIv(commandIvInput, 1);
				} catch (GeneralSecurityException e) {
					throw new DESFireException(e.getMessage(), 1);
				}

				byte[] counterBytes2 = new byte[2];
				for (int i = 0; i < 2; i++) {
					counterBytes2[i] = (byte) (commandCounter >> (i << 3));
				}
				byte[] responseIvInput = CustomModules.getUtility().append(
						new byte[][] {
								new byte[] { (byte) 0x5a, (byte) 0xa5 },
								transactionId,
								counterBytes2,
								new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 }
						});

				Arrays.fill(iv, (byte) 0x00);
				try {
					responseMacKeyAlt = super.encryptWithSessionIv(
							responseIvInput, 1);
				} catch (GeneralSecurityException e) {
					throw new DESFireException(e.getMessage(), 1);
				}
			}
		}
		return response;
	}

	/**
	 * Changes a key of a key set. The mode must not be 0.
	 */
	@Override
	public final void ev2ChangeKey(int mode, int oldKeyNo, int newKeyNo,
			byte keySetNo, int newKeyVersion, byte existingKeyVersion,
			final DESFireEV1.KeyType newKeyType, int ksNewType, byte[] newKey,
			boolean isDiversified) throws IOException,
			GeneralSecurityException, SmartCardException {

		// Only oldKeyNo gets bit 7 in secondary mode. newKeyNo and keySetNo are sent as given.
		oldKeyNo = (selectedAppId != 0 && secondaryMode == 1) ? (byte) (oldKeyNo | 0x80)
				: oldKeyNo;
		// Mode 0 is reserved for changeKey, so it throws with code 2 before anything is sent.
		if (mode == 0) {
			throw new DESFireException(decodeString((byte) stringTable[415],
					(byte) stringTable[3057], 1220), 2);
		}

		super.buildChangeKeyCommand(mode, oldKeyNo, newKeyNo, keySetNo,
				newKeyVersion, existingKeyVersion, newKeyType, (byte) 0,
				(byte) ksNewType, newKey).processFrames();
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) stringTable[830], (byte) stringTable[8], 317));
	}

	/**
	 * Initializes a key set with the given number and cipher type.
	 */
	@Override
	public final void initializeKeySet(byte keySetNo, DESFireEV1.KeyType cipherType)
			throws DESFireException, IOException {
		int cipherCode = 0;
		keySetNo = (selectedAppId != 0 && secondaryMode == 1) ? (byte) (keySetNo | 0x80)
				: keySetNo;
		byte[] data = new byte[2];
		data[0] = keySetNo;
		// The cipher code byte is 2 for KeyType code 0x80, 1 for code 0x40 and 0 for any other
		// code.
		switch (cipherType.code) {
		case (byte) 0x80:
			cipherCode = 2;
			break;
		case 0x40:
			cipherCode = 1;
			break;
		default:
			break;
		}
		data[1] = (byte) cipherCode;
		// Command 0x56 sends the key set number (bit 7 set in secondary mode) and the cipher code,
		// MACed.
		DESFireCommand command = new DESFireCommand((byte) 0x56, null,
				data, CommunicationType.MACed, commandSet);
		DESFireResponse response = new DESFireResponse(CommunicationType.MACed,
				commandSet);
		transceiveFrame(command, response);
		processResponse(response);

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) stringTable[806], (byte) stringTable[60], 3089));
	}

	/** Finalize a key set with given key set number passed as a parameter */
	@Override
	public final void finalizeKeySet(byte keySetNo, byte keyVersion)
			throws DESFireException, IOException {
		// Command 0x57 sends the key set number and the key version, MACed; in secondary mode the
		// key set number carries bit 7.
		keySetNo = (selectedAppId != 0 && secondaryMode == 1) ? (byte) (keySetNo | 0x80)
				: keySetNo;
		DESFireCommand command = new DESFireCommand((byte) 0x57, null,
				new byte[] { keySetNo, keyVersion }, CommunicationType.MACed,
				commandSet);
		DESFireResponse response = new DESFireResponse(CommunicationType.MACed,
				commandSet);
		transceiveFrame(command, response);
		processResponse(response);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) stringTable[1518], (byte) stringTable[1004], (short) (baseSeed | 0x0aa8)));
	}

	/** Rolling is done with the key set number passed */
	@Override
	public final void rollKeySet(byte keySetNo) throws DESFireException,
			IOException {
		// Command 0x55 sends only the key set number, MACed; in secondary mode it carries bit 7.
		keySetNo = (selectedAppId != 0 && secondaryMode == 1) ? (byte) (keySetNo | 0x80)
				: keySetNo;
		DESFireCommand command = new DESFireCommand((byte) 0x55, null,
				new byte[] { keySetNo }, CommunicationType.MACed, commandSet);
		DESFireResponse response = new DESFireResponse(CommunicationType.MACed,
				commandSet);
		transceiveFrame(command, response);
		processResponse(response);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) stringTable[304], (byte) stringTable[237], (short) ((byte) stringTable[237] | 0x0a50)));
	}

	/**
	 * Creates an application with key sets enabled.
	 */
	@Override
	public final void createApplication(int appId, byte masterKeySettings,
			byte keySettingsTwo, byte aksVersion, byte keySetCount,
			byte maxKeySize, byte keySetSettings) throws IOException,
			DESFireException {
		byte aid[] = new byte[3];

		// Ids above 0xFFFFFF do not fit the three id bytes and are refused with code 2.
		if (appId > 0xffffff) {
			throw new DESFireException(decodeString((byte) stringTable[10], (byte) stringTable[16], (short) (baseSeed | 0x0580)), 2);
		}

		// Key set counts outside 2 to 14 are refused. Both comparisons are evaluated because of
		// the non-short-circuit |.
		if (keySetCount > 14 | keySetCount < 2) {
			throw new DESFireException(decodeString((byte) stringTable[10], (byte) stringTable[16], (short) ((byte) stringTable[16] | 0x0143)), 2);
		}

		// Key setting 2 must carry 0x10 (key setting 3 follows), since packetTmp always supplies
		// key setting 3.
		if ((keySettingsTwo & (byte) 0x10) == 0) {
			throw new DESFireException(decodeString((byte) -stringTable[695], (byte) stringTable[16], 2064), 2);
		}

		// The packet after the two key settings is 0x01, aksVersion, keySetCount, maxKeySize,
		// keySetSettings.
		byte[] packetTmp = new byte[] { 0x01, aksVersion, keySetCount,
				maxKeySize, keySetSettings };

		// Little-endian id: 0x123456 becomes 56 34 12.
		for (int i = 0; i < 3; i++) {
			aid[i] = (byte) (appId >> (i << 3));
		}
		writeAppCommand(aid, masterKeySettings, keySettingsTwo, packetTmp);

	}

	/**
	 * Creates an application with optional custom settings and name.
	 */
	@Override
	public final void createApplication(final byte[] applicationId,
			byte options, byte masterKeySettings, byte keyType, byte maxKeys,
			byte isoFlag, byte ev2CodeSetting, byte[] customSettings,
			String password) throws IOException, DESFireException {
		// The application id must be exactly three bytes; null throws a NullPointerException and
		// any other length throws with code 2.
		if (applicationId == null) {
			throw new NullPointerException(decodeString((byte) stringTable[383],
					(byte) stringTable[16], 2766));
		} else if (applicationId.length != 3) {
			throw new DESFireException(decodeString((byte) stringTable[69],
					(byte) stringTable[16], 3354), 2);
		}

		// maxKeys must lie between 0 and 14.
		if (maxKeys > 14 | maxKeys < 0) {
			throw new DESFireException(decodeString((byte) stringTable[21],
					(byte) stringTable[16], (short) ((byte) stringTable[16] | 0x03ab)), 2);
		}

		// masterKeySettings must have bit 0x10 set, or the call throws with code 2 before anything
		// is sent.
		if ((masterKeySettings & (byte) 0x10) == 0) {
			throw new DESFireException(decodeString((byte) stringTable[206],
					(byte) stringTable[16], 2275), 2);
		}

		// The base packet is keyType, maxKeys, isoFlag and ev2CodeSetting. The optional parts are
		// appended in a fixed order: custom settings first, then the password bytes.
		byte[] packetTmp = new byte[] { keyType, maxKeys, isoFlag,
				ev2CodeSetting };

		// customSettings is optional but must be exactly two bytes when given.
		if (customSettings != null) {
			if (customSettings.length != 2) {

				throw new DESFireException(decodeString((byte) -stringTable[2879],
						(byte) stringTable[16], (short) ((byte) stringTable[16] | 0x09e2)), 2);
			}
			packetTmp = CustomModules.getUtility().append(
					new byte[][] { packetTmp, customSettings });
		}
		// The password must have 1 to 16 characters. Its bytes come from stringToBytes and end the
		// packet.
		if (password != null) {
			if (password.length() <= 0 | password.length() > 16) {
				throw new DESFireException(decodeString((byte) stringTable[318],
						(byte) stringTable[16], (short) ((byte) stringTable[16] | 0x0d2a)), 2);
			}
			packetTmp = CustomModules.getUtility().append(
					new byte[][] { packetTmp, CustomModules.getUtility().stringToBytes(password) });
		}
		writeAppCommand(applicationId, options, masterKeySettings, packetTmp);
	}

	/**
	 * Creates a delegated application.
	 */
	@Override
	public final void createDAMApplication(byte[] applicationId, byte masterKeySettings,
			byte maxKeys, DESFireEV1.KeyType keyType, byte[] customSettings,
			byte wrappedAppKeyVersion, byte[] desfireName,
			byte[] options, String assetNumber, byte[] wrappedCardMaster,
			byte[] wrappedCardMaserKeyVersion) throws IOException,
			DESFireException, GeneralSecurityException {

		// Both wrapped card master values are required and are checked before the application id.
		if (wrappedCardMaster == null) {
			throw new NullPointerException(decodeString((byte) stringTable[69], (byte) stringTable[16], 3457));
		} else if (wrappedCardMaserKeyVersion == null) {
			throw new NullPointerException(decodeString((byte) stringTable[69], (byte) stringTable[16], 179));
		}

		if (applicationId == null) {
			throw new NullPointerException(decodeString((byte) -stringTable[1020],
					(byte) stringTable[16], (short) ((byte) stringTable[16] | 0x06c3)));
		} else if (applicationId.length != 3) {
			throw new DESFireException(decodeString(60, (byte) stringTable[16], 140), 2);
		}

		// desfireName and customSettings must each have at least two bytes.
		if (desfireName == null || desfireName.length < 2) {
			throw new DESFireException(decodeString((byte) -stringTable[98],
					(byte) stringTable[16], 3310), 2);
		}

		if (customSettings == null || customSettings.length < 2) {
			throw new DESFireException(decodeString((byte) stringTable[580],
					(byte) stringTable[16], (short) ((byte) stringTable[16] | 0x0642)), 2);
		}
		// The low bits hold maxKeys and the high bits hold the key type code; 0x20 is added below
		// when options are present.
		byte keySettings = (byte) (keyType.code | maxKeys);
		byte[] packetTmp = null;

		// Options must be two bytes and come with an asset number of 1 to 16 characters. Both are
		// appended to packetTmp, and bit 0x20 marks their presence in keySettings.
		if (options != null) {
			if (options.length != 2) {
				throw new DESFireException(decodeString((byte) -stringTable[962],
						(byte) stringTable[16], (short) ((byte) stringTable[16] | 0x0603)), 2);
			}
			if (assetNumber == null) {
				throw new DESFireException(decodeString((byte) stringTable[40],
						(byte) stringTable[16], 708), 2);
			} else if (assetNumber.length() <= 0 | assetNumber.length() > 16) {
				throw new DESFireException(decodeString((byte) -stringTable[1074],
						(byte) stringTable[16], 2465), 2);
			}
			packetTmp = CustomModules.getUtility().append(new byte[][] { packetTmp, options });
			packetTmp = CustomModules.getUtility().append(
					new byte[][] { packetTmp, CustomModules.getUtility().stringToBytes(assetNumber) });
			keySettings |= (byte) 0x20;
		}

		// Arguments map by position: customSettings becomes authSettings, wrappedAppKeyVersion
		// becomes authSettingsVersion, desfireName becomes cipherText, masterKeySettings fills the
		// byte named desfireName, and keySettings fills settingsBYTE with noOfKeys 0.
		createDamApplicationRawNew(applicationId, customSettings,
				wrappedAppKeyVersion, desfireName, masterKeySettings, keySettings,
				(byte) 0, packetTmp, wrappedCardMaster, wrappedCardMaserKeyVersion);
	}

	/**
	 * Writes the settings of a transaction MAC file; other file types are
	 * handled by the base class.
	 */
	@Override
	final void writeTransactionMacSettings(byte[] fileNo, DESFireFile.FileSettings fileSettings)
			throws IOException, DESFireException {

		// Transaction MAC files get command 0xCE carrying the file number and the serialized EV2
		// transaction MAC settings, sent plain. Every other file type goes to the base class.
		if (fileSettings.mType == DESFireFile.FileType.TransactionMac) {
			byte[] command_tmp2 = Arrays.copyOf(fileNo, fileNo.length);
			byte[] settings_payload = CustomModules.getUtility().append(
					new byte[][] { command_tmp2,
							DESFireFile.Ev2TransactionMacFileSettings
									.toByteArray((DESFireFile.Ev2TransactionMacFileSettings) fileSettings) });
			DESFireCommand command = new DESFireCommand((byte) 0xCE,
					settings_payload, CommunicationType.Plain, commandSet);
			DESFireResponse response = new DESFireResponse(
					CommunicationType.Plain, commandSet);
			transceiveFrame(command, response);
			response.processFrames();
		} else {
			super.writeTransactionMacSettings(fileNo, fileSettings);
		}
	}

	/**
	 * Creating a file needs a selected application. In secondary mode bit 7 of the file id is
	 * flipped rather than set, so an id that already has bit 7 loses it.
	 */
	@Override
	public final void createFile(int fileId, DESFireFile.FileSettings fileSet)
			throws IOException, DESFireException {

		if (selectedAppId == 0) {
			throw new DESFireException(
					decodeString((byte) stringTable[498], (byte) stringTable[41], (short) ((byte) stringTable[41] | 0x0486)),
					2);
		}

		super.createFile(secondaryMode == 1 ? (byte) (fileId ^ 0x80) : fileId, fileSet);

	}

	/**
	 * Same check and bit-7 flip as the other overload, with the extra file number bytes passed
	 * through unchanged.
	 */
	@Override
	public final void createFile(int fileId, byte[] fileNo,
			DESFireFile.FileSettings fileSet) throws IOException, DESFireException {
		if (selectedAppId == 0) {
			throw new DESFireException(
					decodeString((byte) stringTable[498], (byte) stringTable[41], (short) ((byte) stringTable[41] | 0x0486)),
					2);
		}

		super.createFile(secondaryMode == 1 ? (byte) (fileId ^ 0x80) : fileId, fileNo, fileSet);
	}

	/**
	 * Gets the communication type for a command code; in EV2 secure messaging
	 * some commands are MACed.
	 */
	@Override
	final CommunicationType communicationTypeFor(byte commandCode) {
		// While an EV2 session is active these ten command codes are always MACed. Any other code,
		// or any code outside a session, gets the base class choice.
		if (authenticated) {
			switch (commandCode) {
			case (byte) 0xC0:
			case (byte) 0xC1:
			case (byte) 0xCB:
			case (byte) 0xCC:
			case (byte) 0xCD:
			case (byte) 0xDA:
			case (byte) 0xDF:
			case (byte) 0xF5:
			case (byte) 0xFC:
			case (byte) 0x6A:
				return CommunicationType.MACed;
			default:
				break;
			}
		}
		return super.communicationTypeFor(commandCode);
	}

	@Override
	public final DESFireFile.FileSettings getFileSettings(int fileNo) throws IOException,
			DESFireException {
		// Needs a selected application. In secondary mode the file number's bit 7 is flipped
		// before command 0xF5 is sent.
		if (selectedAppId == 0) {
			throw new DESFireException(
					decodeString((byte) stringTable[498], (byte) stringTable[41], (short) ((byte) stringTable[41] | 0x0486)),
					2);
		}

		fileNo = secondaryMode == 1 ? (byte) (fileNo ^ 0x80) : fileNo;

		DESFireFile.FileSettings settings = null;
		DESFireCommand command = new DESFireCommand((byte) 0xF5,
				new byte[] { (byte) fileNo }, communicationTypeFor((byte) 0xF5),
				commandSet);
		DESFireResponse response = new DESFireResponse(
				communicationTypeFor((byte) 0xF5), commandSet);
		transceiveFrame(command, response);
		// responseData is taken before processFrames runs, so it is parsed as it stood after the
		// exchange.
		byte[] responseData = response.data;
		response.processFrames();
		// Byte 0 is the file type and byte 1 the communication mode. Bytes 2 and 3 each hold two
		// four-bit access rights, high nibble first; the fields that follow depend on the type.
		switch (DESFireFile.FileType.get(responseData[0])) {
		case DataStandard:
			if ((responseData[1] & ~0x7f) == 0x01) {// secondary file

				settings = new DESFireFile.StdDataFileSettings(
						CommunicationType.fromByte(responseData[1]),
						(responseData[2] >> 4) & 0x0f, responseData[2] & 0x0f,
						(responseData[3] >> 4) & 0x0f, responseData[3] & 0x0f,
						bytesToInt(Arrays.copyOfRange(responseData, 4, 7)),
						responseData[8], Arrays.copyOfRange(
								responseData, 9, 9 + responseData[8]
										* 2));
			} else {
				// Standard data files carry one three-byte size field at bytes 4 to 6.
				settings = new DESFireFile.StdDataFileSettings(
						CommunicationType.fromByte(responseData[1]),
						(responseData[2] >> 4) & 0x0f, responseData[2] & 0x0f,
						(responseData[3] >> 4) & 0x0f, responseData[3] & 0x0f,
						bytesToInt(Arrays.copyOfRange(responseData, 4, 7)));
			}

			break;
		case DataBackup:
			if ((responseData[1] & ~0x7f) == 0x01) {// secondary file
				settings = new DESFireFile.BackupDataFileSettings(
						CommunicationType.fromByte(responseData[1]),
						(responseData[2] >> 4) & 0x0f, responseData[2] & 0x0f,
						(responseData[3] >> 4) & 0x0f, responseData[3] & 0x0f,
						bytesToInt(Arrays.copyOfRange(responseData, 4, 7)),
						responseData[8], Arrays.copyOfRange(
								responseData, 9, 9 + responseData[8]
										* 2));
			} else {
				settings = new DESFireFile.BackupDataFileSettings(
						CommunicationType.fromByte(responseData[1]),
						(responseData[2] >> 4) & 0x0f, responseData[2] & 0x0f,
						(responseData[3] >> 4) & 0x0f, responseData[3] & 0x0f,
						bytesToInt(Arrays.copyOfRange(responseData, 4, 7)));
			}

			break;
		case Value:
			if ((responseData[1] & ~0x7f) == 0x01) {// secondary file
				settings = new DESFireFile.ValueFileSettings(
						CommunicationType.fromByte(responseData[1]),
						(responseData[2] >> 4) & 0x0f, responseData[2] & 0x0f,
						(responseData[3] >> 4) & 0x0f, responseData[3] & 0x0f,
						bytesToInt(Arrays.copyOfRange(responseData, 4, 8)),
						bytesToInt(Arrays.copyOfRange(responseData, 8, 12)),
						bytesToInt(Arrays.copyOfRange(responseData, 12, 16)),
						(responseData[16] == 0x01) ? true : false,
						responseData[17],
						Arrays.copyOfRange(responseData, 17,
								17 + responseData[8] * 2));
			} else {
				// Value files carry three four-byte fields at 4, 8 and 12, and a flag that is true
				// only when byte 16 is 0x01.
				settings = new DESFireFile.ValueFileSettings(
						CommunicationType.fromByte(responseData[1]),
						(responseData[2] >> 4) & 0x0f, responseData[2] & 0x0f,
						(responseData[3] >> 4) & 0x0f, responseData[3] & 0x0f,
						bytesToInt(Arrays.copyOfRange(responseData, 4, 8)),
						bytesToInt(Arrays.copyOfRange(responseData, 8, 12)),
						bytesToInt(Arrays.copyOfRange(responseData, 12, 16)),
						(responseData[16] == 0x01) ? true : false);
			}

			break;
		case RecordCyclic:
			if ((responseData[1] & ~0x7f) == 0x01) {// secondary file
				settings = new DESFireFile.CyclicRecordFileSettings(
						CommunicationType.fromByte(responseData[1]),
						(responseData[2] >> 4) & 0x0f, responseData[2] & 0x0f,
						(responseData[3] >> 4) & 0x0f, responseData[3] & 0x0f,
						bytesToInt(Arrays.copyOfRange(responseData, 4, 7)),
						bytesToInt(Arrays.copyOfRange(responseData, 7, 10)),
						bytesToInt(Arrays.copyOfRange(responseData, 10, 13)),
						responseData[14],
						Arrays.copyOfRange(responseData, 14,
								14 + responseData[8] * 2));
			} else {
				// Record files carry three three-byte fields at 4, 7 and 10.
				settings = new DESFireFile.CyclicRecordFileSettings(
						CommunicationType.fromByte(responseData[1]),
						(responseData[2] >> 4) & 0x0f, responseData[2] & 0x0f,
						(responseData[3] >> 4) & 0x0f, responseData[3] & 0x0f,
						bytesToInt(Arrays.copyOfRange(responseData, 4, 7)),
						bytesToInt(Arrays.copyOfRange(responseData, 7, 10)),
						bytesToInt(Arrays.copyOfRange(responseData, 10, 13)));
			}

			break;
		case RecordLinear:
			if ((responseData[1] & ~0x7f) == 0x01) {// secondary file
				settings = new DESFireFile.LinearRecordFileSettings(
						CommunicationType.fromByte(responseData[1]),
						(responseData[2] >> 4) & 0x0f, responseData[2] & 0x0f,
						(responseData[3] >> 4) & 0x0f, responseData[3] & 0x0f,
						bytesToInt(Arrays.copyOfRange(responseData, 4, 7)),
						bytesToInt(Arrays.copyOfRange(responseData, 7, 10)),
						bytesToInt(Arrays.copyOfRange(responseData, 10, 13)),
						responseData[14],
						Arrays.copyOfRange(responseData, 14,
								14 + responseData[8] * 2));
			} else {
				settings = new DESFireFile.LinearRecordFileSettings(
						CommunicationType.fromByte(responseData[1]),
						(responseData[2] >> 4) & 0x0f, responseData[2] & 0x0f,
						(responseData[3] >> 4) & 0x0f, responseData[3] & 0x0f,
						bytesToInt(Arrays.copyOfRange(responseData, 4, 7)),
						bytesToInt(Arrays.copyOfRange(responseData, 7, 10)),
						bytesToInt(Arrays.copyOfRange(responseData, 10, 13)));
			}

			break;
		default:
			// Any file type not listed here throws with code 3.
			throw new DESFireException(
					decodeString((byte) stringTable[124], (byte) stringTable[41], (short) (baseSeed | 0x0740)),
					3);
		}
		return settings;
	}

	/**
	 * Get DelegatedInfo command wrapper method, returns the delegated
	 * application information of a DAM slot.
	 * 
	 * @return delegated_info
	 */
	@Override
	public final DelegatedInfo getDelegatedInfo(short slotNo)
			throws DESFireException, IOException {

		DESFireCommand command = null;
		DESFireResponse response = null;
		// The mode follows the current session: plain under native authentication, MACed in an EV2
		// session, plain otherwise. The slot number goes out as two bytes from padSize.
		if (authType == AuthType.Native) {
			command = new DESFireCommand(
					(byte) 0x69, null, padSize(slotNo, 2),
					CommunicationType.Plain, commandSet);
			response = new DESFireResponse(CommunicationType.Plain, commandSet);
		} else if (authenticated) {
			command = new DESFireCommand((byte) 0x69,
					padSize(slotNo, 2), CommunicationType.MACed, commandSet);
			response = new DESFireResponse(CommunicationType.MACed, commandSet);
		} else {
			command = new DESFireCommand((byte) 0x69,
					padSize(slotNo, 2), CommunicationType.Plain,
					commandSet);
			response = new DESFireResponse(CommunicationType.Plain, commandSet);
		}
		transceiveFrame(command, response);
		processResponse(response);
		byte[] respData = response.data;
		// Reply layout: byte 0 is the slot version, bytes 1 and 2 the quota limit, bytes 3 and 4
		// the free blocks, and bytes 5 to 7 the application id.
		int appId = bytesToInt(new byte[] { respData[5], respData[6],
				respData[7] });
		DelegatedInfo damInfo = new DelegatedInfo(respData[0], (short) bytesToInt(new byte[] {
				respData[1], respData[2] }),
				(short) bytesToInt(new byte[] { respData[3], respData[4] }),
				appId);

		return damInfo;
	}

	/**
	 * Select the master application
	 * 
	 * @param appId
	 * @throws IOException
	 * @throws DESFireException
	 */
	@Override
	public void selectApplication(int appId) throws IOException,
			DESFireException {
		// Selecting an application ends any EV2 session before the base select runs.
		authenticated = false;
		super.selectApplication(appId);
	}

	/**
	 * Selects a primary and a secondary application.
	 * 
	 * @throws IOException
	 * @throws DESFireException
	 */
	@Override
	public final void selectApplication(int appId, int dfName)
			throws IOException, DESFireException {
		// Both ids must fit three bytes. Command 0x5A carries the primary id, then the secondary
		// id, each as three padSize bytes.
		if (appId > 0xff_ff_ff || dfName > 0xff_ff_ff) {
			throw new DESFireException(
					decodeString((byte) -stringTable[695], (byte) stringTable[299], (short) ((byte) stringTable[299] | 0x0539)),
					2);
		}

		DESFireCommand command = new DESFireCommand((byte) 0x5A,
				padSize(appId, 3),
				padSize(dfName, 3), CommunicationType.Plain,
				commandSet);

		DESFireResponse response = new DESFireResponse(CommunicationType.Plain,
				commandSet);

		transceiveFrame(command, response);
		checkStatus(new byte[] { response.sw1, response.sw2 });

		// Both ids are stored and the session flags cleared only after the status check passes.
		// secondaryMode itself is not changed.
		selectedAppId = appId;
		secondaryAppId = dfName;
		authenticated = false;
		secureMessaging = false;

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) stringTable[167], (byte) stringTable[299], (short) stringTable[7]));
	}

	/**
	 * Targets the secondary application if one was selected.
	 * 
	 * @return false if no secondary application is selected
	 */
	@Override
	public final boolean targetSecondaryApplication() {
		boolean status = true;
		// Secondary mode is entered only when a secondary id is stored. Otherwise it is turned off
		// and false is returned.
		if (secondaryAppId != 0x00) {

			secondaryMode = 1;
		} else {

			secondaryMode = 0;
			status = false;
		}
		return status;
	}

	/**
	 * Sends a delegated application creation as command 0xC9 followed by an AF frame. The AF frame
	 * carries the wrapped card master values and, in an EV2 session, an 8-byte MAC.
	 */
	public final void createDamApplicationRawNew(byte[] applicationId,
			byte[] authSettings, byte authSettingsVersion, byte[] cipherText,
			byte desfireName, byte settingsBYTE, byte noOfKeys,
			byte[] options, byte[] wrappedCardMaster,
			byte[] wrappedCardMaserKeyVersion) throws DESFireException,
			IOException, GeneralSecurityException {

		byte[] command = null;
		// noOfKeys is included only when settingsBYTE has bit 0x10 set. options, when present,
		// always ends the first frame.
		if (options != null) {
			if ((settingsBYTE & (byte) 0x10) != 0)
				command = CustomModules.getUtility().append(
						new byte[][] { applicationId, authSettings,
								new byte[] { authSettingsVersion }, cipherText,
								new byte[] { desfireName, settingsBYTE, noOfKeys }, options });
			else
				command = CustomModules.getUtility().append(
						new byte[][] { applicationId, authSettings,
								new byte[] { authSettingsVersion },
								cipherText,
								new byte[] { desfireName, settingsBYTE }, options });
		} else {
			if ((settingsBYTE & (byte) 0x10) != 0)
				command = CustomModules.getUtility().append(
						new byte[][] { applicationId, authSettings,
								new byte[] { authSettingsVersion }, cipherText,
								new byte[] { desfireName, settingsBYTE, noOfKeys } });
			else

				command = CustomModules.getUtility().append(
						new byte[][] { applicationId, authSettings,
								new byte[] { authSettingsVersion },
								cipherText,
								new byte[] { desfireName, settingsBYTE } });
		}
		// Only used for the log; the frame below is built from command separately.
		byte[] loggedCommand = CustomModules.getUtility().append((byte) 0xC9, command);

		modules.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
						decodeString((byte) -stringTable[2879], (byte) stringTable[30], 619) + loggedCommand.length + decodeString(99, (byte) stringTable[1400], (short) stringTable[897])
								+ CustomModules.getUtility().dumpBytes(loggedCommand));
		DESFireCommand frame = null;
		frame = new DESFireCommand((byte) 0xC9, command,
				CommunicationType.Plain, getCommandSet());
		DESFireResponse response = new DESFireResponse(
				CommunicationType.Plain, getCommandSet());

		// Sends the first frame's chunks without following response chaining, then processes
		// whatever frames came back.
		while (frame.hasMore) {
			response.addFrame(modules.getTransceive()
					.apduExchange(frame.nextChunk()));
		}
		response.processFrames();

		modules.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
						decodeString((byte) stringTable[63], (byte) stringTable[30], 1117) + CustomModules.getUtility().dumpBytes(response.data));

		// The second frame's body is wrappedCardMaster followed by wrappedCardMaserKeyVersion.
		byte[] baseEncryptedBlob = CustomModules.getUtility().append(new byte[][] { wrappedCardMaster, wrappedCardMaserKeyVersion });
		modules.getLogger()
				.log(ILogger.LogLevel.DEBUG,
						decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
						decodeString((byte) stringTable[10], (byte) stringTable[30], 3170) + baseEncryptedBlob.length + decodeString(99, (byte) stringTable[1400], (short) stringTable[897])
								+ CustomModules.getUtility().dumpBytes(baseEncryptedBlob));

		byte[] cipherMac = null;
		byte[] macedCommandbytes = null;
		// In an EV2 session the MAC covers C9 || counter || transactionId || first frame data ||
		// blob and is cut to 8 bytes by computeSecureMac.
		if (authenticated) {
			macedCommandbytes = CustomModules.getUtility().append((byte) 0xC9,
					new byte[][] { padSize(commandCounter, 2), transactionId, command,
							baseEncryptedBlob });
			modules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
					decodeString((byte) stringTable[2854], (byte) stringTable[30], (short) (baseSeed | 0x07d8))
							+ macedCommandbytes.length
							+ decodeString(99, (byte) stringTable[1400], (short) stringTable[897])
							+ CustomModules.getUtility().dumpBytes(macedCommandbytes));
			cipherMac = null;
			try {
				cipherMac = computeSecureMac(macedCommandbytes);
				modules.getLogger()
						.log(ILogger.LogLevel.DEBUG,
								decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
								decodeString((byte) stringTable[318], (byte) stringTable[30], 2587) + cipherMac.length + decodeString(99, (byte) stringTable[1400], (short) stringTable[897])
										+ CustomModules.getUtility().dumpBytes(cipherMac));

			} catch (GeneralSecurityException e) {
				modules.getLogger().log(ILogger.LogLevel.ERROR, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), e.getMessage(), e);
			}
		} else {
			byte[] macedCommandbytes2 = null;
			// Outside an EV2 session, non-native authentication stores the MAC over C9 || command
			// || blob in iv, and no MAC bytes are sent.
			if (authType != AuthType.Native) {
				macedCommandbytes2 = CustomModules.getUtility().append((byte) 0xC9,
						new byte[][] { command, baseEncryptedBlob });
				modules.getLogger().log(
						ILogger.LogLevel.DEBUG,
						decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
						decodeString((byte) stringTable[2854], (byte) stringTable[30], (short) (baseSeed | 0x07d8))
								+ macedCommandbytes2.length
								+ decodeString(99, (byte) stringTable[1400], (short) stringTable[897])
								+ CustomModules.getUtility().dumpBytes(macedCommandbytes2));

				iv = computeMacByAuthType(macedCommandbytes2);
			}
			cipherMac = null;
		}
		byte[] baseEncryptedBlobAndMac = CustomModules.getUtility().append(
				new byte[][] { baseEncryptedBlob, cipherMac });
		// The AF frame is typed MACed, but sendComplete stops transceiveFrame from computing
		// another trailer, so the body is sent as built here.
		DESFireCommand finalFrame = new DESFireCommand((byte) 0xAF,
				baseEncryptedBlobAndMac, CommunicationType.MACed,
				commandSet);
		finalFrame.sendComplete = true;
		DESFireResponse finalResponse = new DESFireResponse(
				CommunicationType.Plain, commandSet);
		transceiveFrame(finalFrame, finalResponse);

		finalResponse.processFrames();

		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) -stringTable[2347], (byte) stringTable[16], 1061));
	}

	/**
	 * Reads data and collects the transaction MAC input.
	 */
	@Override
	public final byte[] readData(int fileNo, int offset, int requestedLength)
			throws IOException, DESFireException {
		// In secondary mode the file number gets bit 7 flipped, and the flipped value is also what
		// enters the collected input below.
		if (selectedAppId != 0 && secondaryMode == 1) {
			fileNo = (byte) (fileNo ^ 0x80);
		}

		// The read runs first, so transaction MAC input is collected only for reads that
		// succeeded.
		byte[] data = super.readData(fileNo, offset, requestedLength);
		// adjustCommandCode may map 0xBD to 0xAD, and the mapped code leads the collected input.
		byte[] commandCapsule = new byte[] { adjustCommandCode((byte) 0xBD), (byte) fileNo };
		// Offset and length go in as three little-endian bytes each. For example, offset 16 and
		// length 32 give 10 00 00 20 00 00.
		byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			offsetBytes[i] = (byte) (offset >> (i << 3));
		}
		byte[] lengthBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			lengthBytes[i] = (byte) (requestedLength >> (i << 3));
		}

		// The 8-byte header is padded on its own. With AES in an EV2 session it becomes 16 bytes
		// with 0x80 at byte 8; with a non-AES type it already fills one 8-byte block and stays
		// unchanged.
		commandCapsule = padData(CustomModules.getUtility().append(new byte[][] {
				commandCapsule, offsetBytes, lengthBytes }), 0);

		// The padded header plus the data read is padded again, so the input handed to collectTMI
		// always ends on a block boundary.
		byte[] tmiData = padData(CustomModules.getUtility().append(
				new byte[][] { commandCapsule, data }), 0);

		TMIUtils.collectTMI(tmiData);
		return data;

	}

	/**
	 * TMI data building
	 */
	@Override
	public final byte[] readData(int fileNo, int offset, int requestedLength,
			CommunicationType commSekintu) throws IOException, DESFireException {
		// Same steps as the three-argument read, with the caller's communication mode passed to
		// the base read.
		if (selectedAppId != 0 && secondaryMode == 1)
			fileNo = (byte) (fileNo ^ 0x80);

		byte[] data = super.readData(fileNo, offset, requestedLength,
				commSekintu);
		byte[] commandRef = new byte[] { adjustCommandCode((byte) 0xBD), (byte) fileNo };
		byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			offsetBytes[i] = (byte) (offset >> (i << 3));
		}
		byte[] lengthBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			lengthBytes[i] = (byte) (requestedLength >> (i << 3));
		}
		commandRef = padData(CustomModules.getUtility().append(new byte[][] { commandRef,
				offsetBytes, lengthBytes }), 0);
		byte[] tmiData = padData(CustomModules.getUtility().append(
				new byte[][] { commandRef, data }), 0);
		TMIUtils.collectTMI(tmiData);
		return data;

	}

	/**
	 * TMI Data Collection
	 */
	@Override
	public final void writeData(int fileNo, int offset, byte[] data,
			CommunicationType commSekintu) throws IOException, DESFireException {
		// Writes first and collects afterwards, so a failing write adds nothing to the transaction
		// MAC input.
		if (selectedAppId != 0 && secondaryMode == 1)
			fileNo = (byte) (fileNo ^ 0x80);

		super.writeData(fileNo, offset, data, commSekintu);
		byte[] commandRef = new byte[] { adjustCommandCode((byte) 0x3D), (byte) fileNo };
		byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			offsetBytes[i] = (byte) (offset >> (i << 3));
		}
		// The length field is the number of bytes written, taken from data.length.
		int length = data.length;
		byte[] lengthBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			lengthBytes[i] = (byte) (length >> (i << 3));
		}
		commandRef = padData(CustomModules.getUtility().append(new byte[][] { commandRef,
				offsetBytes, lengthBytes }), 0);
		byte[] tmiData = padData(CustomModules.getUtility().append(
				new byte[][] { commandRef, data }), 0);
		TMIUtils.collectTMI(tmiData);
	}

	/**
	 * TMI Data Collection
	 */
	@Override
	public final void writeData(int fileNo, int offset, byte[] data)
			throws IOException, DESFireException {
		// Same collection as the other writeData overload, using the default communication mode of
		// the base write.
		if (selectedAppId != 0 && secondaryMode == 1)
			fileNo = (byte) (fileNo ^ 0x80);

		super.writeData(fileNo, offset, data);
		byte[] commandRef = new byte[] { adjustCommandCode((byte) 0x3D), (byte) fileNo };
		byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			offsetBytes[i] = (byte) (offset >> (i << 3));
		}
		int length = data.length;
		byte[] lengthBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			lengthBytes[i] = (byte) (length >> (i << 3));
		}
		commandRef = padData(CustomModules.getUtility().append(new byte[][] { commandRef,
				offsetBytes, lengthBytes }), 0);
		byte[] tmiData = padData(CustomModules.getUtility().append(
				new byte[][] { commandRef, data }), 0);
		TMIUtils.collectTMI(tmiData);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) stringTable[0], (byte) stringTable[2], (short) ((byte) stringTable[2] | 0x03ef)));

	}

	/**
	 * TMI Data Collection. The value itself is part of the TMI input.
	 */
	@Override
	public final int getValue(int fileNo) throws IOException, DESFireException {
		// In secondary mode the file number gets bit 7 flipped before the read and in the
		// collected input.
		if (selectedAppId != 0 && secondaryMode == 1)
			fileNo = (byte) (fileNo ^ 0x80);

		int val = super.getValue(fileNo);

		// The value returned by the card goes in little-endian; for example 1000 (0x3E8) becomes
		// E8 03 00 00.
		byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (val >> (i << 3));
		}
		// Input is 6C, the file number and the four value bytes, padded to a block. No
		// adjustCommandCode mapping is applied here.
		byte[] commandRef = CustomModules.getUtility().append(new byte[][] {
				new byte[] { (byte) 0x6c, (byte) fileNo },
				valueBytes });
		commandRef = padData(commandRef, 0);
		TMIUtils.collectTMI(commandRef);
		return val;

	}

	/**
	 * TMI Data Collection. The value itself is part of the TMI input.
	 */
	@Override
	public final int getValue(int fileNo, CommunicationType commSekintu)
			throws IOException, DESFireException {
		// Same collection as the other getValue overload, with the caller's communication mode
		// used for the read.
		if (selectedAppId != 0 && secondaryMode == 1)
			fileNo = (byte) (fileNo ^ 0x80);

		int val = super.getValue(fileNo, commSekintu);
		byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (val >> (i << 3));
		}
		byte[] commandRef = CustomModules.getUtility().append(new byte[][] {
				new byte[] { (byte) 0x6c, (byte) fileNo },
				valueBytes });
		commandRef = padData(commandRef, 0);
		TMIUtils.collectTMI(commandRef);
		return val;

	}

	/** TMI Data Collection */
	@Override
	public final void credit(int fileNo, int val, CommunicationType commSekintu)
			throws IOException, DESFireException {
		// In secondary mode the file number gets bit 7 flipped, and that flipped number is used
		// for the credit and for the collected input.
		if (selectedAppId != 0 && secondaryMode == 1)
			fileNo = (byte) (fileNo ^ 0x80);

		super.credit(fileNo, val, commSekintu);
		byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (val >> (i << 3));
		}
		// Collected input is 0C, the file number and the credited amount as four little-endian
		// bytes, padded to a block.
		byte[] commandRef = CustomModules.getUtility().append(new byte[][] {
				new byte[] { (byte) 0x0C, (byte) fileNo },
				valueBytes });
		commandRef = padData(commandRef, 0);
		TMIUtils.collectTMI(commandRef);

	}

	/** TMI Data Collection */
	@Override
	public final void credit(int fileNo, int val) throws IOException,
			DESFireException {
		if (selectedAppId != 0 && secondaryMode == 1)
			fileNo = (byte) (fileNo ^ 0x80);

		// Credits first, then collects 0C, the file number and the amount in the same layout as
		// the other overload.
		super.credit(fileNo, val);
		byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (val >> (i << 3));
		}
		byte[] commandRef = CustomModules.getUtility().append(new byte[][] {
				new byte[] { (byte) 0x0C, (byte) fileNo },
				valueBytes });
		commandRef = padData(commandRef, 0);
		TMIUtils.collectTMI(commandRef);

	}

	/**
	 * Debit wrapper: after the base debit succeeds it collects DC, the file number and the amount
	 * as four little-endian bytes, padded.
	 */
	@Override
	public final void debit(int fileNo, int val, CommunicationType commSekintu)
			throws IOException, DESFireException {
		if (selectedAppId != 0 && secondaryMode == 1)
			fileNo = (byte) (fileNo ^ 0x80);

		super.debit(fileNo, val, commSekintu);

		byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (val >> (i << 3));
		}
		byte[] commandRef = CustomModules.getUtility().append(new byte[][] {
				new byte[] { (byte) 0xDC, (byte) fileNo },
				valueBytes });
		commandRef = padData(commandRef, 0);

		TMIUtils.collectTMI(commandRef);

	}

	/**
	 * Same as the other debit overload, using the base default communication mode.
	 */
	@Override
	public final void debit(int fileNo, int val) throws IOException,
			DESFireException {
		if (selectedAppId != 0 && secondaryMode == 1)
			fileNo = (byte) (fileNo ^ 0x80);

		super.debit(fileNo, val);
		byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (val >> (i << 3));
		}
		byte[] commandRef = CustomModules.getUtility().append(new byte[][] {
				new byte[] { (byte) 0xDC, (byte) fileNo },
				valueBytes });
		commandRef = padData(commandRef, 0);

		TMIUtils.collectTMI(commandRef);

	}

	/**
	 * Limited-credit wrapper: after success it collects 1C, the file number and the amount as four
	 * little-endian bytes, padded.
	 */
	@Override
	public final void limitedCredit(int fileNo, int temp,
			CommunicationType commSekintu) throws IOException, DESFireException {
		if (selectedAppId != 0 && secondaryMode == 1)
			fileNo = (byte) (fileNo ^ 0x80);

		super.limitedCredit(fileNo, temp, commSekintu);
		byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (temp >> (i << 3));
		}
		byte[] commandRef = CustomModules.getUtility().append(new byte[][] {
				new byte[] { (byte) 0x1C, (byte) fileNo },
				valueBytes });
		commandRef = padData(commandRef, 0);
		TMIUtils.collectTMI(commandRef);

	}

	/**
	 * Same as the other limitedCredit overload, using the base default communication mode.
	 */
	@Override
	public final void limitedCredit(int fileNo, int temp) throws IOException,
			DESFireException {
		if (selectedAppId != 0 && secondaryMode == 1)
			fileNo = (byte) (fileNo ^ 0x80);

		super.limitedCredit(fileNo, temp);
		byte[] valueBytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			valueBytes[i] = (byte) (temp >> (i << 3));
		}
		byte[] commandRef = CustomModules.getUtility().append(new byte[][] {
				new byte[] { (byte) 0x1C, (byte) fileNo },
				valueBytes });
		commandRef = padData(commandRef, 0);
		TMIUtils.collectTMI(commandRef);

	}

	/**
	 * TMI Data Collection; the TMI input uses the file number as passed in.
	 */
	@Override
	public byte[] readRecords(int fileNo, int offset, int length,
			int recSize, CommunicationType commSekintu, int readOption)
			throws IOException, DESFireException {

		// This overload flips bit 7 only in the base call, so the collected input below carries
		// the file number as the caller passed it.
		byte[] data = super.readRecords((selectedAppId != 0 && secondaryMode == 1) ? (byte) (fileNo ^ 0x80) : fileNo,
				offset, length, recSize, commSekintu, readOption);
		byte[] commandRef = new byte[] { adjustCommandCode((byte) 0xBB), (byte) fileNo };

		// A length of 0 is replaced by the number of whole records returned, data.length /
		// recSize. For example, 48 bytes of 16-byte records give 3. A recSize of 0 then throws
		// ArithmeticException.
		if (length == 0) {
			length = data.length / recSize;
		}
		byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			offsetBytes[i] = (byte) (offset >> (i << 3));
		}
		byte[] lengthBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			lengthBytes[i] = (byte) (length >> (i << 3));
		}
		commandRef = padData(CustomModules.getUtility().append(new byte[][] { commandRef,
				offsetBytes, lengthBytes }), 0);
		byte[] tmiData = padData(CustomModules.getUtility().append(
				new byte[][] { commandRef, data }), 0);

		TMIUtils.collectTMI(tmiData);
		return data;
	}

	/**
	 * TMI Data Collection
	 */
	@Override
	public final byte[] readRecords(int fileNo, int offset, int length)
			throws IOException, DESFireException {
		// Here bit 7 is flipped before the read, and the flipped number appears in the collected
		// input. The length is recorded as passed, even when it is 0.
		if (selectedAppId != 0 && secondaryMode == 1)
			fileNo = (byte) (fileNo ^ 0x80);

		byte[] data = super.readRecords(fileNo, offset, length);
		byte[] commandRef = new byte[] { adjustCommandCode((byte) 0xBB), (byte) fileNo };

		byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			offsetBytes[i] = (byte) (offset >> (i << 3));
		}
		byte[] lengthBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			lengthBytes[i] = (byte) (length >> (i << 3));
		}
		commandRef = padData(CustomModules.getUtility().append(new byte[][] { commandRef,
				offsetBytes, lengthBytes }), 0);
		byte[] tmiData = padData(CustomModules.getUtility().append(
				new byte[][] { commandRef, data }), 0);

		TMIUtils.collectTMI(tmiData);
		return data;
	}

	/**
	 * Record write wrapper: after the base write it collects the adjusted 0x3B code, the file
	 * number, offset, data length and data, padded twice like the read wrappers.
	 */
	@Override
	public final void writeRecord(int fileNo, int offset, byte[] data,
			CommunicationType commSekintu) throws IOException, DESFireException {
		if (selectedAppId != 0 && secondaryMode == 1)
			fileNo = (byte) (fileNo ^ 0x80);

		super.writeRecord(fileNo, offset, data, commSekintu);

		byte[] commandRef = new byte[] { adjustCommandCode((byte) 0x3B), (byte) fileNo };
		byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			offsetBytes[i] = (byte) (offset >> (i << 3));
		}
		int length = data.length;
		byte[] lengthBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			lengthBytes[i] = (byte) (length >> (i << 3));
		}
		commandRef = padData(CustomModules.getUtility().append(new byte[][] { commandRef,
				offsetBytes, lengthBytes }), 0);
		byte[] tmiData = padData(CustomModules.getUtility().append(
				new byte[][] { commandRef, data }), 0);
		TMIUtils.collectTMI(tmiData);

	}

	/**
	 * Same collection as the other writeRecord overload, using the base default communication
	 * mode.
	 */
	@Override
	public final void writeRecord(int fileNo, int offset, byte[] data)
			throws IOException, DESFireException {
		if (selectedAppId != 0 && secondaryMode == 1)
			fileNo = (byte) (fileNo ^ 0x80);

		super.writeRecord(fileNo, offset, data);

		byte[] commandRef = new byte[] { adjustCommandCode((byte) 0x3B), (byte) fileNo };
		byte[] offsetBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			offsetBytes[i] = (byte) (offset >> (i << 3));
		}
		int length = data.length;
		byte[] lengthBytes = new byte[3];
		for (int i = 0; i < 3; i++) {
			lengthBytes[i] = (byte) (length >> (i << 3));
		}
		commandRef = padData(CustomModules.getUtility().append(new byte[][] { commandRef,
				offsetBytes, lengthBytes }), 0);
		byte[] tmiData = padData(CustomModules.getUtility().append(
				new byte[][] { commandRef, data }), 0);

		TMIUtils.collectTMI(tmiData);

	}

	/**
	 * After the clear succeeds, collects EB and the file number padded to one block, with no
	 * offset or data.
	 */
	@Override
	public final void clearRecordFile(int fileNo) throws IOException,
			DESFireException {
		if (selectedAppId != 0 && secondaryMode == 1)
			fileNo = (byte) (fileNo ^ 0x80);

		super.clearRecordFile(fileNo);

		// The code EB is fixed and is not passed through adjustCommandCode.
		byte[] commandRef = new byte[] { (byte) 0xEB, (byte) fileNo };
		commandRef = padData(commandRef, 0);
		TMIUtils.collectTMI(commandRef);

	}

	/**
	 * TMI Data Collection
	 */
	@Override
	public final void clearRecordFile(int fileNo, CommunicationType commSekintu)
			throws IOException, DESFireException {
		if (selectedAppId != 0 && secondaryMode == 1)
			fileNo = (byte) (fileNo ^ 0x80);

		// Same as the other clearRecordFile overload, with the caller's communication mode passed
		// to the base call.
		super.clearRecordFile(fileNo, commSekintu);

		byte[] commandRef = new byte[] { (byte) 0xEB, (byte) fileNo };
		commandRef = padData(commandRef, 0);
		TMIUtils.collectTMI(commandRef);

	}

	public final void isoSelectDFByName(String dfName) throws IOException,
			DESFireException {
		// ISO selection is refused while an EV2 session is active, because it would bypass the
		// secure messaging state.
		if (authenticated) {
			throw new DESFireException(decodeString((byte) -stringTable[695],
					(byte) stringTable[318], 258), 2);
		}
		// Only the ISO command set sends this. The name must be non-null and at most 16
		// characters.
		if (commandSet == CommandSet.ISO) {
			if (dfName == null) {
				throw new NullPointerException(decodeString((byte) stringTable[806], (byte) stringTable[60], 2401));
			} else if (dfName.length() > 16) {
				throw new DESFireException(decodeString((byte) stringTable[529],
						(byte) stringTable[60], 564), 2);
			}
			// APDU 00 A4 04 0C Lc name. Lc is the character count, which matches the bytes from
			// getBytes only when each character encodes to one byte.
			byte[] header = { 0x00, (byte) 0xA4, 0x04, 0x0C, (byte) dfName.length() };
			byte[] command = CustomModules.getUtility().append(new byte[][] { header, dfName.getBytes() });

			byte[] temp = modules.getTransceive().apduExchange(command);
			checkStatus(temp);
			// After an ISO selection the native application id is unknown. -1 keeps it non-zero,
			// so secondary-mode rewrites still apply.
			selectedAppId = -1;
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) stringTable[167], (byte) stringTable[60], 2432));
		} else {
			throw new DESFireException(decodeString((byte) stringTable[318],
					(byte) stringTable[60], 832), 2);
		}
	}

	/**
	 * Like the other ISO wrappers, it throws with code 2 during an EV2 session and otherwise
	 * defers to the base class.
	 */
	@Override
	public final void isoSelectFileEFunderDF(byte[] fileId)
			throws IOException, DESFireException {
		if (authenticated) {
			throw new DESFireException(decodeString((byte) -stringTable[695],
					(byte) stringTable[318], 258), 2);
		}
		super.isoSelectFileEFunderDF(fileId);
	}

	@Override
	public final void isoSelectMasterFile() throws IOException, DESFireException {
		if (authenticated) {
			throw new DESFireException(decodeString((byte) -stringTable[695],
					(byte) stringTable[318], 258), 2);
		}
		super.isoSelectMasterFile();
	}

	@Override
	public final void isoSelectFile(byte[] identifier,
				byte p1) throws IOException, DESFireException {
		if (authenticated) {
			throw new DESFireException(decodeString((byte) -stringTable[695],
					(byte) stringTable[318], 258), 2);
		}
		super.isoSelectFile(identifier, p1);
	}

	@Override
	public final byte[] isoReadBinary(int offset,
				int length) throws IOException, DESFireException {
		if (authenticated) {
			throw new DESFireException(decodeString((byte) -stringTable[695],
					(byte) stringTable[318], 258), 2);
		}
		return super.isoReadBinary(offset, length);
	}

	@Override
	public byte[] isoReadBinary(byte[] sfi, int offset,
				int length) throws IOException, DESFireException {
		if (authenticated) {
			throw new DESFireException(decodeString((byte) -stringTable[695],
					(byte) stringTable[318], 258), 2);
		}
		return super.isoReadBinary(sfi, offset, length);
	}

	@Override
	public final void isoUpdateBinary(byte[] sfi, int offset,
				byte[] updateData) throws IOException, DESFireException {
		if (authenticated) {
			throw new DESFireException(decodeString((byte) -stringTable[695],
					(byte) stringTable[318], 258), 2);
		}
		super.isoUpdateBinary(sfi, offset, updateData);
	}

	@Override
	public byte[] isoReadRecords(byte sfi, byte recNum, int length)
			throws IOException, DESFireException {
		if (authenticated) {
			throw new DESFireException(decodeString((byte) -stringTable[695],
					(byte) stringTable[318], 258), 2);
		}
		return super.isoReadRecords(sfi, recNum, length);
	}

	@Override
	public void isoAppendRecord(byte sfi, byte recNum, byte[] data)
			throws IOException, DESFireException {
		if (authenticated) {
			throw new DESFireException(decodeString((byte) -stringTable[695],
					(byte) stringTable[318], 258), 2);
		}
		super.isoAppendRecord(sfi, recNum, data);
	}

	/**
	 * Clears selection, secondary targeting, base session state and every EV2 key, counter and
	 * transaction id. It also returns the command set to Native.
	 */
	public final void resetAuthentication() {
		selectedAppId = 0;
		secondaryAppId = 0;
		secondaryMode = 0;
		// DESFire Specific
		authType = AuthType.Native;
		authKeyNumber = 0;
		iv = null;
		secureMessaging = false;
		sessionKey = null;
		// Any ISO command set chosen earlier is dropped here, so callers must set it again after a
		// reset.
		commandSet = CommandSet.Native;

		// DESFireEV2 Specific
		authenticated = false;
		commandCounter = 0;
		transactionId = null;
		responseMacKey = null;
		commandMacKey = null;
		responseMacKeyAlt = null;
	}

	/**
	 * Maps the read and write command codes to their alternative codes.
	 */
	@Override
	final byte adjustCommandCode(byte commandCode) {
		// While seedIndex is below seedLimit the five read and write codes map to their
		// alternatives, for example 0xBD to 0xAD and 0x3D to 0x8D. Once seedIndex reaches
		// seedLimit the base class decides.
		if (seedIndex < seedLimit) {
			switch (commandCode) {
			case (byte) 0xBB:
				commandCode = (byte) 0xAB;
				break;
			case (byte) 0xBD:
				commandCode = (byte) 0xAD;
				break;
			case (byte) 0xDB:
				commandCode = (byte) 0xBA;
				break;
			case (byte) 0x3B:
				commandCode = (byte) 0x8B;
				break;
			case (byte) 0x3D:
				commandCode = (byte) 0x8D;
				break;
			default:
				break;
			}
		} else {
			commandCode = super.adjustCommandCode(commandCode);
		}
		return commandCode;
	}

	/*
	 * Computes the MAC; in EV2 secure messaging only the odd bytes of the
	 * CMAC are kept.
	 */
	private byte[] computeSecureMac(byte[] data) throws GeneralSecurityException {
		byte[] mac = null;
		// In an EV2 session the 16-byte CMAC keeps only bytes 1, 3, 5 and so on up to 15. For
		// example, m0..m15 become m1 m3 m5 m7 m9 m11 m13 m15.
		if (authenticated) {
			byte[] truncMac = computeMacByAuthType(data);

			int pos = 0;
			for (int i = 1; i < 16; i = i + 2) {
				truncMac[pos++] = truncMac[i];
			}
			mac = Arrays.copyOfRange(truncMac, 0, 8);
		} else {
			// Outside an EV2 session AES MACs are cut to their first 8 bytes, and other MAC types
			// are returned at full length.
			mac = computeMacByAuthType(data);

			if (authType == AuthType.AES) {
				mac = Arrays.copyOfRange(mac, 0, 8);
			}
		}
		return mac;
	}

	private byte[] computeMacByAuthType(byte[] data)
			throws GeneralSecurityException {

		byte[] mac = null;
		// The MAC type follows authType: AES uses CMAC, while Native and ISO use the base
		// computations.
		switch (authType) {

		case AES:
			// In an EV2 session the IV is reset to zeros and responseMacKey keys the CMAC. Outside
			// it, sessionKey and the current iv are used.
			if (authenticated) {
				iv = new byte[16];
				Arrays.fill(iv, (byte) 0x00);
				mac = crypto.getCMAC(responseMacKey, data);
				break;
			}
			mac = crypto.getCMAC(sessionKey, data, iv);
			break;
		case Native:
			mac = computeNativeMac(data);
			break;
		case ISO:
			mac = computeIsoMac(data);
			break;
		default:
			break;
		}
		return mac;
	}

	/**
	 * Produces the MAC trailer for a frame. In an EV2 session it covers the instruction, counter,
	 * transactionId, the header bytes and data; other cases go to the base class.
	 */
	@Override
	final byte[] encryptFrameData(DESFireCommand frame)
			throws GeneralSecurityException {
		byte[] mac = null;
		byte[] tmp = frame.data;
		switch (authType) {
		case AES:
			if (authenticated) {
				byte[] cmacData;
				// Native frames give their header from index 1 on. A frame of one byte with no
				// data is MACed as instruction, counter and transactionId only.
				if (frame.commandSet == CommandSet.Native) {
					if ((frame.frame.length == 1) && (frame.data == null)) {
						cmacData = CustomModules.getUtility().append(
								frame.getInstruction(),
								new byte[][] {
										CustomModules.getUtility().intToBytes(
												commandCounter, 2),
										transactionId });
					} else {
						cmacData = CustomModules.getUtility().append(
								frame.getInstruction(),
								new byte[][] {
										CustomModules.getUtility().intToBytes(
												commandCounter, 2),
										transactionId,
										Arrays.copyOfRange(
												frame.frame, 1,
												frame.frame.length), frame.data });
					}
					modules.getLogger().log(
							ILogger.LogLevel.DEBUG,
							decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
							decodeString((byte) stringTable[422], (byte) stringTable[63], 1400)
									+ cmacData.length
									+ decodeString(99, (byte) stringTable[1400], (short) stringTable[897])
									+ CustomModules.getUtility().dumpBytes(cmacData));

					mac = computeSecureMac(cmacData);
				} else if ((frame.frame.length > 5)
						&& (frame.commandSet == CommandSet.ISO)) {
					// ISO frames longer than five bytes skip CLA, INS, P1, P2 and Lc, so the MAC
					// covers only the native header bytes and data.
					cmacData = CustomModules.getUtility().append(
							frame.getInstruction(),
							new byte[][] {
									CustomModules.getUtility().intToBytes(commandCounter, 2),
									transactionId,
									Arrays.copyOfRange(frame.frame, 5,
											frame.frame.length), frame.data });

					mac = computeSecureMac(cmacData);
				} else if ((frame.frame.length <= 5)
						&& (frame.commandSet == CommandSet.ISO)) {
					// ISO frames of five bytes or fewer have no header bytes to add; only the data
					// follows the transactionId.
					cmacData = CustomModules.getUtility().append(
							frame.getInstruction(),
							new byte[][] {
									CustomModules.getUtility().intToBytes(commandCounter, 2),
									transactionId, frame.data });

					mac = computeSecureMac(cmacData);
				}
				// frame.data is put back to the reference read at entry.
				frame.data = tmp;
			} else {
				mac = super.encryptFrameData(frame);
			}
			break;
		default:
			mac = super.encryptFrameData(frame);
			break;

		}
		return mac;
	}

	@Override
	final boolean verifyResponseMac(DESFireResponse response)
			throws GeneralSecurityException {
		boolean verified = false;
		if (response != null) {
			switch (authType) {
			case AES:
				// AES responses shorter than 8 bytes cannot hold a MAC and fail at once.
				if (response.data.length < 8)
					return false;
				// In an EV2 session the last 8 bytes are the card's MAC. The MAC input is sw2, the
				// counter already incremented by transceiveFrame, transactionId and the remaining
				// data.
				if (authenticated) {
					byte[] cmac = Arrays.copyOfRange(response.data,
							response.data.length - 8, response.data.length);

					byte[] mac = computeSecureMac(CustomModules.getUtility().append(
							response.sw2,
							new byte[][] {
									CustomModules.getUtility().intToBytes(commandCounter, 2),
									transactionId,
									Arrays.copyOfRange(response.data, 0,
											response.data.length - 8) }));

					// Only a match strips the MAC from response.data. A mismatch leaves the data
					// unchanged and returns false.
					if (Arrays.equals(mac, cmac)) {
						response.data = Arrays.copyOfRange(response.data, 0,
								(response.data.length - mac.length));
						verified = true;
					}
					return verified;

				}
				break;
			default:
				break;
			}
			// Non-AES types, and AES outside an EV2 session, are checked by the base class.
			verified = super.verifyResponseMac(response);
		}
		return verified;

	}

	@Override
	final void prepareFrame(DESFireCommand frame) throws DESFireException {
		// ISO frames whose first byte is not 0x90 are not wrapped native commands and are left
		// untouched.
		if (frame.commandSet == CommandSet.ISO && frame.frame[0] != (byte) 0x90) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) -stringTable[1177], (byte) stringTable[2854], 2966));
			return;
		}

		// A frame with null or empty data is only logged and never reaches super.prepareFrame.
		if (frame.data == null) {
			if (frame.frame == null) {
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) stringTable[1285], (byte) stringTable[8], 1677));
			} else if (frame.frame.length == 0) {
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) stringTable[1285], (byte) stringTable[8], 1677));
			} else {
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) stringTable[1285], (byte) stringTable[8], 1677));
			}
		} else if (frame.data.length == 0) {
			if (frame.frame == null) {
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) stringTable[1285], (byte) stringTable[8], 1677));
			} else if (frame.frame.length == 0) {
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) stringTable[1285], (byte) stringTable[8], 1677));
			} else {
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) stringTable[1285], (byte) stringTable[8], 1677));
			}
		} else {

			switch (authType) {
			case AES:
				// In an EV2 session the data is padded with the 0x80 marker, encrypted, and then
				// MACed over the encrypted bytes. The order matters, because encryptFrameData
				// reads frame.data.
				if (authenticated) {
					frame.data = padForEncryption(frame.data, 0);
					frame.data = encryptData(frame.data);
					try {
						frame.trailer = encryptFrameData(frame);
					} catch (GeneralSecurityException e) {
						modules.getLogger().log(
								ILogger.LogLevel.ERROR,
								decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
								e.getMessage(), e);
					}
				}
				break;
			default:
				break;
			}
			// The base class then finishes the frame for every non-empty data case.
			super.prepareFrame(frame);

		}
	}

	/**
	 * Common send path: prepares the frame by its communication type, exchanges all chunks,
	 * advances the EV2 counter and IV blocks, then verifies and unwraps the response.
	 */
	@Override
	final void transceiveFrame(DESFireCommand frame, DESFireResponse response)
			throws IOException, DESFireException {
		try {
			// prepare and encrypt data if required
			switch (frame.communicationType) {
			// Enciphered frames are padded, encrypted and MACed in prepareFrame.
			case Enciphered:
				prepareFrame(frame);
				break;
			case MACed:

				// A MACed frame gets its trailer here unless sendComplete says its body is already
				// final.
				if (!frame.sendComplete) {
					frame.trailer = encryptFrameData(frame);
				}
				break;
			case Plain:

				// Plain frames under non-native secure messaging still run the MAC computation,
				// but no trailer is attached.
				if ((authType != AuthType.Native)
						&& (secureMessaging == true)) {
					encryptFrameData(frame);
				}

				break;
			default:
				break;
			}
			// send chunks
			while (frame.hasMore) {
				// Each chunk's answer is added to the response, so response.moreFrames reflects
				// the latest answer.
				byte[] p = frame.nextChunk();

				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) stringTable[2896], (byte) stringTable[16], (short) ((byte) stringTable[16] | 0x0840)) + CustomModules.getUtility().byteToHexString(p));
				byte[] answer = modules.getTransceive().apduExchange(p);
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) stringTable[119], (byte) stringTable[237], (short) ((byte) stringTable[237] | 0x038a)) + CustomModules.getUtility().byteToHexString(answer));

				response.addFrame(answer);
			}

			// receive chunks
			if (!response.moreFrames || response.data != null
					&& response.data.length != 0) {
				// Follow-up frames are fetched only when nothing is pending or some data has
				// already arrived. The condition reads !moreFrames || (data != null && data.length
				// != 0).
				while (response.moreFrames) {
					byte[] p = response.getFrameCommand();

					modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) stringTable[383], (byte) stringTable[237], 2670) + CustomModules.getUtility().byteToHexString(p));
					byte[] answer = modules.getTransceive().apduExchange(p);

					modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) stringTable[830], (byte) stringTable[820], (short) ((byte) stringTable[820] | 0x0be1)) + CustomModules.getUtility().byteToHexString(answer));
					response.addFrame(answer);
				}

				// Every exchange that reaches here in an EV2 session advances the counter by one,
				// whether or not the response carried data.
				if (authenticated) {
					modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString(60, (byte) stringTable[498], 2362) + commandCounter);
					commandCounter++;
					modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString(60, (byte) stringTable[3057], 96) + commandCounter);

					byte[] commandIvInput = CustomModules.getUtility().append(
							new byte[][] {
									new byte[] { (byte) 0xa5, 0x5a },
									transactionId,
									padSize(commandCounter, 2),
									new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 } });

					// After the increment, both IV blocks are rebuilt from the new counter.
					// Because authenticated is true, encryptWithSessionIv keys each one off the
					// previous block instead of this zeroed iv.
					Arrays.fill(iv, (byte) 0x00);

					commandMacKey = super.encryptWithSessionIv(commandIvInput, 1);
					byte[] responseIvInput = CustomModules.getUtility().append(
							new byte[][] {
									new byte[] { (byte) 0x5a, (byte) 0xa5 },
									transactionId,
									padSize(commandCounter, 2),
									new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 } });
					Arrays.fill(iv, (byte) 0x00);

					responseMacKeyAlt = super.encryptWithSessionIv(responseIvInput, 1);
				}

				// Verification runs only on responses that carry data; an empty response passes
				// through unchecked.
				if (response.data != null && response.data.length != 0) {
					switch (response.communicationType) {
					case Enciphered:
						if (authenticated == true) {
							// An EV2 enciphered response must pass the MAC check before
							// decryption, or the call throws with code 1.
							if (!verifyResponseMac(response)) {
								throw new DESFireException(decodeString((byte) stringTable[2088], (byte) stringTable[24], (short) ((byte) stringTable[24] | 0x063c)), 1);
							}
							response.data = decryptData(Arrays.copyOfRange(response.data, 0, (response.data.length - 8)));
							int dataLength = response.data.length;
							// Drops the last byte, then each zero byte before it, stopping at the
							// first non-zero byte. frameCounter, when not -1, then cuts the data
							// to that length.
							if (dataLength != 0) {
								// strip the padding
								do {
									dataLength--;
								} while (response.data[dataLength - 1] == 0);
							}
							response.data = Arrays.copyOfRange(response.data, 0, dataLength);

							if (response.frameCounter != -1) {
								response.data = Arrays.copyOfRange(response.data,
										0, response.frameCounter);
							}
						} else {
							// Outside an EV2 session the whole data is decrypted, and trailing
							// zeros are removed until a non-zero byte appears or the length falls
							// to two or below.
							response.data = decryptData(response.data);

							int dataLength = response.data.length;
							if (dataLength != 0) {
								boolean moreThanTwo;
								do {
									moreThanTwo = dataLength > 2;
								} while ((response.data[--dataLength - 1] == 0) & moreThanTwo);
							}
							response.data = Arrays.copyOfRange(response.data, 0, dataLength);

							// Native authentication checks a CRC16 over the decrypted data and
							// then removes its two bytes.
							if (authType == AuthType.Native) {

								// check CRC16
								if (!CustomModules.getUtility().checkCRC16(response.data)) {
									throw new DESFireException(
											decodeString((byte) stringTable[1285], (byte) stringTable[24], (short) ((byte) stringTable[24] | 0x0888)),
											1);
								}
								CustomModules.getUtility();
								dataLength = dataLength - 2;
								response.data = Arrays
										.copyOfRange(response.data, 0, dataLength);
							} else {

								// check CRC32
								CustomModules.getUtility();
								CustomModules.getUtility();
								// Other types check a CRC32 over the data with sw2 placed before
								// the final four CRC bytes.
								boolean isCRCVerified2 = CustomModules.getUtility()
										.checkCRC32(
												CustomModules.getUtility()
														.append(new byte[][] {
																Arrays.copyOfRange(
																		response.data,
																		0,
																		response.data.length
																				- 4),
																new byte[] { response.sw2 },
																Arrays.copyOfRange(
																		response.data,
																		response.data.length
																				- 4,
																		response.data.length) }));

								if (isCRCVerified2 == false) {
									if (response.frameCounter != -1) {
										response.data = Arrays.copyOfRange(response.data, 0, response.frameCounter);
									}
								} else {
									// A passing CRC32 removes the four CRC bytes from the data.
									CustomModules.getUtility();
									dataLength = dataLength - 4;
									response.data = Arrays.copyOfRange(response.data, 0, dataLength);
								}
							}
						}
						break;
					case MACed:

						// All four terms are evaluated because of the non-short-circuit &. The MAC
						// check is skipped for ISO responses whose sw1 is not 0x91 and whose data
						// length is neither frameCounter - 8 nor frameCounter - 4.
						boolean isIsoLastFrame = (response.data.length != (response.frameCounter - 8))
								& (response.data.length != (response.frameCounter - 4))
								& (commandSet == CommandSet.ISO)
								& (response.sw1 != (byte) 0x91);

						// The || stops before verifyResponseMac when the check is skipped, so the
						// MAC is neither checked nor stripped from such responses.
						boolean isMacRequired = !((isIsoLastFrame == true) || (verifyResponseMac(response) == true));
						if (isMacRequired) {
							throw new DESFireException(decodeString((byte) stringTable[2088], (byte) stringTable[24], (short) ((byte) stringTable[24] | 0x063c)), 1);
						}
						break;
					case Plain:

						// Plain responses are checked only under non-native secure messaging, the
						// same condition used on the sending side.
						if ((authType != AuthType.Native)
								&& (secureMessaging == true))
							if (verifyResponseMac(response) == false)
								throw new DESFireException(
										decodeString((byte) stringTable[2088], (byte) stringTable[24], (short) ((byte) stringTable[24] | 0x063c)),
										1);
						break;
					default:
						break;
					}
				}
			}
		} catch (GeneralSecurityException nspe) {
			// Cipher failures anywhere in the exchange become a DESFireException with code 1.
			throw new DESFireException(nspe,
					decodeString(90, (byte) stringTable[24], 3240),
					1);
		}
	}

	/*
	 * Pads the message to the cipher block size (16 for AES, else 8). In EV2
	 * secure messaging a 0x80 marker is added and at least one byte is padded.
	 */
	@Override
	final byte[] padData(byte[] message, int msgOffset) {
		final byte MAGIC_MARKER = (byte) 0x80;
		byte[] destination;
		int paddingBytesRequired = 0;

		// Null or empty messages come back unchanged. The block size is 16 for AES and 8 for every
		// other type.
		if (message != null && message.length != 0) {
			if (authType == AuthType.AES) {
				// Padding fills up to the next block. For example, 5 bytes with AES need 11,
				// giving 16 bytes.
				paddingBytesRequired = (16 - (message.length + msgOffset)
						% (16)) % 16;
			} else {
				paddingBytesRequired = (8 - (message.length + msgOffset) % (8))
						% 8;
			}

			// The padding bytes are zero. In an EV2 session the first one is 0x80 instead.
			if (paddingBytesRequired > 0) {
				destination = new byte[message.length + msgOffset
						+ paddingBytesRequired];
				System.arraycopy(message, 0, destination, 0, message.length);
				if (authenticated) {
					destination[message.length] = MAGIC_MARKER;
				}
				message = destination;
				destination = null;

			} else if (authenticated == true) {
				// In an EV2 session an already aligned message still gets a full extra block,
				// starting with 0x80. For example, 16 bytes become 32.
				destination = new byte[message.length + msgOffset + 16];
				System.arraycopy(message, 0, destination, 0, message.length);
				destination[message.length] = MAGIC_MARKER;
				message = destination;
				destination = null;

			}

		}

		return message;
	}

	@Override
	final byte[] encryptWithSessionIv(byte[] data, int opmode)
			throws GeneralSecurityException {
		// In an EV2 session the IV is replaced with a copy of commandMacKey for opmode 1 and
		// responseMacKeyAlt otherwise, so any IV set by the caller is ignored.
		if (authenticated) {
			if (opmode == 1)
				iv = Arrays.copyOfRange(commandMacKey, 0, commandMacKey.length);
			else
				iv = Arrays.copyOfRange(responseMacKeyAlt, 0,
						responseMacKeyAlt.length);
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)), decodeString((byte) stringTable[167], (byte) stringTable[318], 3030) + CustomModules.getUtility().byteToHexString(iv));
		return super.encryptWithSessionIv(data, opmode);

	}

	/*
	 * Computes an 8 byte MAC over the data with the given key; the session
	 * keys are restored afterwards.
	 */
	private byte[] deriveSessionKey(byte[] rndString, byte[] key,
			boolean newKey) throws GeneralSecurityException {

		// Computes an 8-byte DAM MAC under key. newKey true means AES, with a CMAC whose
		// odd-indexed bytes are kept; false uses the ISO MAC.
		iv = newKey ? new byte[16] : new byte[8];
		Arrays.fill(iv, (byte) 0x00);

		// sessionKey and responseMacKey are swapped for key and restored before returning. iv is
		// left as this method set it, so callers restore it themselves.
		byte[] oldSession = sessionKey;
		byte[] desfireEV2Specific = null;
		if (this.responseMacKey != null) {
			desfireEV2Specific = Arrays
					.copyOfRange(responseMacKey, 0, sessionKey.length);
			responseMacKey = Arrays.copyOfRange(key, 0, key.length);
		}

		sessionKey = Arrays.copyOfRange(key, 0, key.length);
		// DES-type keys shorter than 24 bytes get their first 8 bytes appended. For example, a
		// 16-byte key becomes K1 K2 K1, 24 bytes.
		if (newKey == false && sessionKey.length < 24) {
			sessionKey = CustomModules.getUtility().append(new byte[][] { sessionKey,
					Arrays.copyOfRange(sessionKey, 0, 8) });
		}
		byte[] tmp;
		if (newKey == true) {
			iv = new byte[16];
			Arrays.fill(iv, (byte) 0x00);

			// AES keys are CMACed with a zero 16-byte IV.
			tmp = crypto.getCMAC(sessionKey, rndString);
		} else {
			tmp = computeIsoMac(rndString);
		}
		// Bytes 1, 3, ..., 15 of the AES CMAC move to the front, and the first 8 bytes are
		// returned.
		if (newKey == true) {
			int pos = 0;
			for (int i = 1; i < (16); i = i + 2) {
				tmp[pos++] = tmp[i];
			}
		}

		rndString = Arrays.copyOfRange(tmp, 0, 8);

		// The caller's sessionKey is restored even though the MAC ran under key.
		sessionKey = oldSession;
		if (desfireEV2Specific != null) {
			responseMacKey = desfireEV2Specific;
		}
		return rndString;

	}

	/**
	 * Builds the DAM MAC for a delegated application. It saves the whole session state, computes
	 * under plain native settings, then restores iv, sessionKey, responseMacKey and the four
	 * flags.
	 */
	@Override
	public final byte[] generateDAMMAC(byte codeIndicator, byte newKeyNo,
			byte[] applicationId, byte[] damSlotNo, byte damSlotVersion,
			byte[] quotaLimit, byte ksAccess, byte ksEncryptionKey,
			DESFireEV1.KeyType newKeyType, byte[] options, String assetNumber,
			byte[] wrappedCardMaserKey) throws GeneralSecurityException,
			SmartCardException {

		if (applicationId == null) {
			throw new NullPointerException(decodeString((byte) stringTable[383],
					(byte) stringTable[16], 2766));
		} else if (applicationId.length != 3) {
			throw new DESFireException(decodeString((byte) stringTable[69],
					(byte) stringTable[16], 3354), 2);
		} else if (wrappedCardMaserKey.length != 32) {
			throw new DESFireException(decodeString((byte) -stringTable[2347],
					(byte) stringTable[16], (short) stringTable[62]), 2);
		} else {
			byte[] packetTmp = null;
			// keySettings is newKeyType.code OR ksEncryptionKey, and 0x20 is added when options
			// and an asset number are supplied.
			byte keySettings = (byte) (newKeyType.code | ksEncryptionKey);

			// Options must be two bytes and need an asset number of 1 to 16 characters, the same
			// rules as createDAMApplication.
			if (options != null) {
				if (options.length != 2) {
					throw new DESFireException(decodeString((byte) -stringTable[2879],
							(byte) stringTable[41], (short) ((byte) stringTable[41] | 0x028f)), 2);
				}
				if (assetNumber == null) {
					throw new DESFireException(decodeString((byte) stringTable[206],
							(byte) stringTable[41], 394), 2);
				} else if (assetNumber.length() <= 0
						| assetNumber.length() > 16) {
					throw new DESFireException(decodeString((byte) stringTable[639],
							(byte) stringTable[41], (short) ((byte) stringTable[41] | 0x0c20)), 2);
				}
				packetTmp = CustomModules.getUtility().append(new byte[][] { null, options });
				packetTmp = CustomModules.getUtility().append(
						new byte[][] { packetTmp, CustomModules.getUtility().stringToBytes(assetNumber) });
				keySettings |= (byte) 0x20;
			}
			// The MAC key is read from the key store by codeIndicator and newKeyNo.
			byte[] encryptionKey = CustomModules.getKeyStore().getKey(
					codeIndicator, newKeyNo);

			byte[] iv_tmp_oldCopy = iv;
			byte[] sessionKey_oldCopy = sessionKey;
			byte[] responseMacKeyHex = null;
			if (responseMacKey != null && responseMacKey.length != 0) {
				responseMacKeyHex = Arrays.copyOfRange(this.responseMacKey,
						0, responseMacKey.length);
			}
			boolean isSecureMsg_oldCopy = this.secureMessaging;
			boolean isAuthenticated_oldCopy = this.authenticated;
			int authKeyNumber_oldCopy = this.authKeyNumber;
			AuthType authType_oldCopy = this.authType;
			// The session is turned off and authType set to Native so the MAC helpers take their
			// non-EV2 paths. The saved copies bring everything back afterwards.
			this.authenticated = false;
			this.secureMessaging = false;
			authType = AuthType.Native;
			// MAC input: C9, application id, slot number, slot version, quota limit, ksAccess,
			// keySettings, packetTmp, then the 32-byte wrapped card master key.
			byte[] command = CustomModules.getUtility().append((byte) 0xC9, new byte[][] { applicationId, damSlotNo,
							{ damSlotVersion }, quotaLimit, { ksAccess, keySettings },
							packetTmp, wrappedCardMaserKey });

			modules.getLogger()
					.log(ILogger.LogLevel.DEBUG,
							decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
							decodeString((byte) stringTable[119], (byte) stringTable[21], (short) ((byte) stringTable[21] | 0x0d40)) + command.length
									+ decodeString(99, (byte) stringTable[1400], (short) stringTable[897])
									+ CustomModules.getUtility().dumpBytes(command));

			// AES is chosen when newKeyType.code contains every bit of KeyType.AES.code.
			byte[] sessionKeyHex = deriveSessionKey(command, encryptionKey,
					(DESFireEV1.KeyType.AES.code & newKeyType.code) == DESFireEV1.KeyType.AES.code);

			// The restore runs only on the normal path; an exception from deriveSessionKey leaves
			// the session turned off.
			iv = iv_tmp_oldCopy;
			sessionKey = sessionKey_oldCopy;
			if (responseMacKeyHex != null) {
				responseMacKey = Arrays.copyOfRange(responseMacKeyHex, 0,
						responseMacKeyHex.length);
			}

			this.secureMessaging = isSecureMsg_oldCopy;
			authenticated = isAuthenticated_oldCopy;
			authKeyNumber = authKeyNumber_oldCopy;
			authType = authType_oldCopy;

			return sessionKeyHex;
		}

	}

	/**
	 * Key-set variant of the DAM MAC. The MAC input adds key setting 3, aksVersion, keySetCount
	 * and maxKeySize, and always carries 0x01 after ksDiff.
	 */
	public final byte[] generateDAMMAC(byte codeIndicator, byte newKeyNo,
			byte[] applicationId, byte[] damSlotNo, byte damSlotVersion,
			byte[] quotaLimit, byte ksAccess, byte ksDiff, byte keySettingsThree,
			byte aksVersion, byte keySetCount, byte maxKeySize,
			byte[] options, String assetNumber, byte[] wrappedCardMaserKey)
			throws GeneralSecurityException, SmartCardException {
		if (applicationId == null) {
			throw new NullPointerException(decodeString((byte) stringTable[1518],
					(byte) stringTable[41], (short) ((byte) stringTable[41] | 0x09c9)));
		} else if (applicationId.length != 3) {
			throw new DESFireException(decodeString((byte) stringTable[167],
					(byte) stringTable[41], 2150), 2);
		} else if (wrappedCardMaserKey.length != 32) {
			throw new DESFireException(
					decodeString((byte) -stringTable[1020], (byte) stringTable[41], (short) ((byte) stringTable[41] | 0x06a4)), 2);
		} else {
			// packetTmp starts with key setting 3, aksVersion, keySetCount and maxKeySize; options
			// and asset number follow when given.
			byte[] packetTmp = new byte[] { keySettingsThree, aksVersion, keySetCount, maxKeySize };
			if (options != null) {
				if (options.length != 2) {
					throw new DESFireException(decodeString((byte) -stringTable[2879],
							(byte) stringTable[41], (short) ((byte) stringTable[41] | 0x028f)), 2);
				}
				if (assetNumber == null) {
					throw new DESFireException(decodeString((byte) stringTable[206],
							(byte) stringTable[41], 394), 2);
				} else if (assetNumber.length() <= 0
						| assetNumber.length() > 16) {
					throw new DESFireException(decodeString((byte) stringTable[639],
							(byte) stringTable[41], (short) ((byte) stringTable[41] | 0x0c20)), 2);
				}
				packetTmp = CustomModules.getUtility().append(new byte[][] { packetTmp, options });
				packetTmp = CustomModules.getUtility().append(
						new byte[][] { packetTmp, CustomModules.getUtility().stringToBytes(assetNumber) });
			} else {
				// Without options, ksDiff must not claim them through bit 0x20.
				if ((ksDiff & (byte) 0x20) != 0) {
					throw new DESFireException(decodeString((byte) stringTable[84],
							(byte) stringTable[41], (short) (baseSeed | 0x08a0)),
							2);
				}
			}
			// aksVersion must lie between 0 and 14.
			if (aksVersion > 14 | aksVersion < 0) {
				throw new DESFireException(
						decodeString((byte) stringTable[21], (byte) stringTable[16], (short) ((byte) stringTable[16] | 0x03ab)), 2);
			}
			byte[] encryptionKey = CustomModules.getKeyStore().getKey(
					codeIndicator, newKeyNo);
			byte[] iv_tmp_oldCopy = null;
			byte[] sessionKey_oldCopy = null;

			AuthType AType = AuthType.Native;
			int authKeyNumber_oldCopy = -1;
			// iv, sessionKey, authKeyNumber and authType are saved only when a session is active.
			// The authenticated and secureMessaging flags are never changed here.
			if (secureMessaging == true || authenticated == true) {

				iv_tmp_oldCopy = Arrays.copyOfRange(iv, 0, iv.length);
				sessionKey_oldCopy = Arrays.copyOfRange(sessionKey, 0,
						sessionKey.length);
				authKeyNumber_oldCopy = this.authKeyNumber;
				AType = this.authType;
			}
			// AES is chosen when ksDiff contains every bit of KeyType.AES.code.
			byte[] damSessionMacHex = deriveSessionKey(CustomModules.getUtility().append((byte) 0xC9, new byte[][] { applicationId, damSlotNo,
							{ damSlotVersion }, quotaLimit, { ksAccess, ksDiff, 0x01 }, packetTmp,
							wrappedCardMaserKey }),
					encryptionKey,
					(DESFireEV1.KeyType.AES.code & ksDiff) == DESFireEV1.KeyType.AES.code);

			// restoring the original iv and sessionKey
			if (secureMessaging == true || authenticated == true) {
				iv = Arrays.copyOfRange(iv_tmp_oldCopy, 0, iv_tmp_oldCopy.length);
				sessionKey = Arrays.copyOfRange(sessionKey_oldCopy, 0,
						sessionKey_oldCopy.length);
				authKeyNumber = authKeyNumber_oldCopy;
				authType = AType;
			}
			return damSessionMacHex;
		}
	}

	/**
	 * Encrypts a 32-byte block of 7 random bytes, the target key and its key number under a
	 * masking key. Any active session state is saved first and restored afterwards.
	 */
	@Override
	public final byte[] generateDAMEncKey(byte dEVInfoNo, byte targetKeyNo,
			byte codeIndicator, byte dISKeyNo) throws SmartCardException {

		byte[] targetKey = CustomModules.getKeyStore().getKey(codeIndicator,
				dISKeyNo);
		// keyData is the target key followed by its one-byte key number dISKeyNo.
		byte[] keyData = CustomModules.getUtility().append(targetKey, dISKeyNo);
		IKeyConstants.KeyType damKeyType = CustomModules.getKeyStore()
				.getKeyEntry(dEVInfoNo).getKeyType();
		byte[] rndBits = new byte[7];

		try {
			// If the named random algorithm is unavailable the method logs and returns null.
			SecureRandom.getInstance(decodeString(92, (byte) stringTable[85], 2346)).nextBytes(rndBits);
		} catch (NoSuchAlgorithmException e) {
			modules.getLogger().log(
					ILogger.LogLevel.DEBUG,
					decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
					decodeString((byte) stringTable[820],
							(byte) -stringTable[1177], 1786));

			return null;
		}
		// Rest of the 32 bytes stay zero. For example, a 16-byte key gives 7 + 16 + 1 = 24 bytes
		// followed by 8 zeros; keys longer than 24 bytes do not fit.
		byte[] counter = new byte[32];
		Arrays.fill(counter, (byte) 0x00);

		byte[] finalBlock = CustomModules.getUtility().append(new byte[][] { rndBits, keyData });
		System.arraycopy(finalBlock, 0, counter, 0, finalBlock.length);
		// The masking key comes from the key store by dEVInfoNo and targetKeyNo and becomes
		// sessionKey for the encryption.
		byte[] maskingKey = CustomModules.getKeyStore().getKey(dEVInfoNo, targetKeyNo);
		byte[] ivBackUp = null;
		byte[] sessionKeyBackUp = null;
		byte[] responseMacKeyBackUp = null;
		boolean isSecureMsg_oldCopy = false;
		boolean isAuthenticated_oldCopy = false;
		int authKeyNumber_oldCopy = -1;
		AuthType AuthType_oldCopy = AuthType.Native;
		if (secureMessaging == true || authenticated == true) {

			ivBackUp = Arrays.copyOfRange(iv, 0, iv.length);
			sessionKeyBackUp = Arrays.copyOfRange(sessionKey, 0,
					sessionKey.length);
			isSecureMsg_oldCopy = this.secureMessaging;
			isAuthenticated_oldCopy = this.authenticated;
			authKeyNumber_oldCopy = this.authKeyNumber;
			AuthType_oldCopy = this.authType;
			if (responseMacKey != null && responseMacKey.length != 0) {
				responseMacKeyBackUp = Arrays.copyOfRange(this.responseMacKey,
						0, responseMacKey.length);
			}
		}
		// The IV is 8 zero bytes unless the dEVInfoNo key is AES-128 or AES-192, when it is 16.
		if (CustomModules.getKeyStore().getKeyEntry(dEVInfoNo).getKeyType() != IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128
				&& CustomModules.getKeyStore().getKeyEntry(dEVInfoNo)
						.getKeyType() != IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192) {
			iv = new byte[8];
		} else {
			iv = new byte[16];
		}
		Arrays.fill(iv, (byte) 0x00);
		sessionKey = Arrays.copyOfRange(maskingKey, 0, maskingKey.length);
		modules.getLogger().log(
				ILogger.LogLevel.DEBUG,
				decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
				decodeString((byte) -stringTable[20], (byte) stringTable[21], 3008) + "32");
		try {
			// 2K3DES, DES and AES-128 each use their matching base cipher with opmode 1. A cipher
			// failure logs and returns null.
			switch (damKeyType) {
			case KEYSTORE_KEY_TYPE_2K3DES:
				counter = super.tripleDesCrypt(counter, 1);
				break;
			case KEYSTORE_KEY_TYPE_DES:
				counter = super.desCrypt(counter, 1);
				break;
			case KEYSTORE_KEY_TYPE_AES128:
				counter = super.encryptWithSessionIv(counter, 1);
				break;
			default:
				break;
			}
		} catch (GeneralSecurityException generalSecurityException) {
			modules.getLogger().log(
					ILogger.LogLevel.ERROR,
					decodeString(0x5A, (byte) stringTable[21], (short) (baseSeed | 0x0B60)),
					generalSecurityException.getMessage(), generalSecurityException);
			counter = null;
		}

		// The restore mirrors the save: it happens only when a session was active, and it runs
		// after failures as well.
		if (secureMessaging == true || authenticated == true) {
			iv = Arrays.copyOfRange(ivBackUp, 0, ivBackUp.length);
			sessionKey = Arrays.copyOfRange(sessionKeyBackUp, 0,
					sessionKeyBackUp.length);
			this.secureMessaging = isSecureMsg_oldCopy;
			authKeyNumber = authKeyNumber_oldCopy;
			authType = AuthType_oldCopy;
			authenticated = isAuthenticated_oldCopy;
			if (responseMacKeyBackUp != null) {
				responseMacKey = Arrays.copyOfRange(responseMacKeyBackUp, 0,
						responseMacKeyBackUp.length);
			}
		}
		return counter;
	}

	@Override
	public String getLibraryVersion() {
		return decodeString((byte) stringTable[1400], (byte) stringTable[383], 3249);
	}

	/**
	 * Always false for this class.
	 */
	@Override
	public boolean isCardDESFireEV1() {
		return false;
	}

	/**
	 * True only when getVersion answers with more than three bytes and the byte at index 3 equals
	 * 0x12. Card or I/O errors give false.
	 */
	@Override
	public boolean isCardDESFireEV2() {
		boolean isEV2 = false;
		byte[] fciData = null;

		try {
			fciData = getVersion();
		} catch (DESFireException ex) {
			return isEV2;
		} catch (IOException ioe) {
			return isEV2;
		}

		if (fciData.length > 3) {
			switch (fciData[3]) {
			case 0x01:
				switch (fciData[1]) {
				default:
					break;
				}
				break;
			case 0x12:
				isEV2 = true;
				break;
			default:
				break;
			}
		}

		return isEV2;
	}

	// Decodes a string from the string table.
	private static String decodeString(int start, short seed, int offset) {
		// Builds 100 - start bytes. The first byte is 119 - seed, and each later byte adds the
		// next table entry minus one, reading from offset + 5 on. The bytes become an interned
		// String with a high byte of 0.
		int length = 100 - start;
		byte[] table = stringTable;
		int index = offset + 4;
		int value = 119 - seed;
		int pos = -1;
		byte[] returnString = new byte[length];
		int last = length - 1;
		while (true) {
			pos++;
			returnString[pos] = (byte) value;
			index++;
			if (pos == last) {
				return new String(returnString, 0).intern();
			}
			value = value + table[index] - 1;
		}
	}

}

/*
 * Runs DESFire card operations through a SAM, which holds the keys and does the cryptography:
 * mutual authentication, key changes, and protected command exchange. All methods read and write
 * the three static fields below, so callers must set desFireEV1, samAv2 and customModules first;
 * each starts as null. authenticate and isoAuthenticate relay challenges and cryptograms between
 * card and SAM, then mark desFireEV1 authenticated. transceive then reads that state, with
 * authType and each command's communication type, to decide whether the SAM enciphers, MACs,
 * deciphers or verifies data around the APDU exchange.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.desfire.DESFireEV1.CommandSet;
import com.ralvelor.nfclib.desfire.DESFireEV1.CommunicationType;
import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.hardware.ISamAV2;
import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.sysinterfaces.ILogger.LogLevel;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

final class DesFireSamHelper {
	private static final String DESFire_SAM_HELPER = "DESFire_SAM_HELPER";

	/**
	 * Shared card state; the authType and authenticated flags it holds are set after
	 * authentication and steer MAC handling in transceive.
	 */
	static DESFireEV1 desFireEV1 = null;
	/**
	 * SAM that does every cipher, MAC and key-cryptogram step for this class.
	 */
	static ISamAV2 samAv2 = null;
	/**
	 * Supplies the logger and the APDU transport used for every card exchange.
	 */
	static CustomModules customModules = null;

	/**
	 * Authenticate the DESFire card through the SAM using the given authentication type.
	 * 
	 * @param type The authentication type.
	 * @param samKeyNo The SAM key number.
	 * @param samKeySetVersion 1 byte key version.
	 * @param keyNo The card key number.
	 * @param samAuthModePreference Authentication mode preferences
	 * @param divInput The diversification input.
	 */
	static void authenticate(DESFireEV1.AuthType type, int samKeyNo, byte samKeySetVersion, int keyNo, byte samAuthModePreference, byte[] divInput)
			throws IOException, GeneralSecurityException, SmartCardException {
		// Each authentication type maps to the card command byte that samAuthenticate sends as the
		// first step of the exchange.
		switch (type) {
		case Native:
			customModules.getLogger().log(LogLevel.DEBUG, DESFire_SAM_HELPER,
					"Native Authentication");
			samAuthenticate((byte) 0x0A, keyNo, samKeyNo, samKeySetVersion, samAuthModePreference, divInput);
			break;
		case ISO:
			customModules.getLogger().log(LogLevel.DEBUG, DESFire_SAM_HELPER,
					"ISO Authentication");
			samAuthenticate((byte) 0x1A, keyNo, samKeyNo, samKeySetVersion, samAuthModePreference, divInput);
			break;
		case AES:
			customModules.getLogger().log(LogLevel.DEBUG, DESFire_SAM_HELPER,
					"AES Authentication");
			samAuthenticate((byte) 0xAA, keyNo, samKeyNo, samKeySetVersion, samAuthModePreference, divInput);
			break;
		default:
			customModules.getLogger().log(LogLevel.DEBUG, DESFire_SAM_HELPER,
					"Authentication: wrong mType");
			break;
		}
		// Reached only if samAuthenticate did not throw; generateCmdMac, verifyAndStripMac and
		// transceive read these two fields later.
		desFireEV1.authType = type;
		desFireEV1.authenticated =  true;
		LicenseManager.incrementCounter();
	}

	/**
	 * Changes a card key, with the key cryptogram computed by the SAM.
	 * 
	 * @param divInput The diversification input
	 */
	static void changeKey(int keyNo, int keyVersion, byte samKeyVersion,
			int oldKeyVersion, byte flags, DESFireEV1.KeyType keyType,
			byte availability, byte availabilityEx, byte[] divInput) throws IOException, GeneralSecurityException,
			SmartCardException {
		// Builds a six-byte descriptor for getPiccKeyCompMethod, one flag per byte. For example,
		// availability 0x01 with availabilityEx 0x80 gives {b0, 0x04, 0x00, 0x00, 0x08, 0x20},
		// where b0 comes from the next check.
		byte[] dumbData = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		// Byte 0 is set when the high nibble of the first key-settings byte is 0xE or when key 0
		// is being changed.
		if ((desFireEV1.getKeySettings()[0] & 0xF0) == 0xE0 || keyNo == 0) {
			dumbData[0] = 0x01;
		} else {
			dumbData[0] = 0x00;
		}
		// Bit 0 of availability or of availabilityEx also sets byte 5 to 0x20, so byte 5 is set if
		// either bit is on.
		if ((availability & 0x01) == 0x01) {
			dumbData[1] = 0x04;
			dumbData[5] = 0x20;
		} else {
			dumbData[1] = 0x00;
		}
		if ((availability & 0x80) == 0x80) {
			dumbData[2] = 0x10;
		} else {
			dumbData[2] = 0x00;
		}
		if ((availabilityEx & 0x01) == 0x01) {
			dumbData[3] = 0x02;
			dumbData[5] = 0x20;
		} else {
			dumbData[3] = 0x00;
		}
		if ((availabilityEx & 0x80) == 0x80) {
			dumbData[4] = 0x08;
		} else {
			dumbData[4] = 0x00;
		}
		
		// The SAM returns the finished key cryptogram; the last flag to getPiccKeyConfig is true
		// only when key 0 is being changed.
		byte[] changeData = samAv2.changeKeyPICC(samAv2.getPiccKeyCompMethod(dumbData), samAv2.getPiccKeyConfig((byte) keyNo, keyNo == 0),
				keyVersion, samKeyVersion, oldKeyVersion, flags, divInput);

		// The key number and keyType.code are ORed into one header byte; the data goes out Plain
		// because the SAM has already protected it.
		DESFireCommand cmdObj = new DESFireCommand(
				(byte) 0xC4,
				new byte[] { (byte) ((byte) keyNo | keyType.code) },
				changeData, CommunicationType.Plain, desFireEV1.commandSet);

		DESFireResponse rspObj = new DESFireResponse(CommunicationType.Plain, desFireEV1.commandSet);
		// Sends every chunk of the command, then requests further frames until the response says
		// no more follow.
		while (cmdObj.hasMore) { 
			byte[] rspByte=customModules.getTransceive().apduExchange( cmdObj.nextChunk());
			rspObj.addFrame(rspByte);
		}

		while (rspObj.moreFrames) {
			byte[] rspData=customModules.getTransceive().apduExchange(rspObj.getFrameCommand());
			rspObj.addFrame(rspData);
		}
		// The status is checked before any returned bytes are treated as a MAC.
		DESFireEV1.checkResponse(rspObj);
		byte[] dataToVerify=rspObj.data;

		// Any data the card returns is given to the SAM as a MAC to verify, with its length cast
		// to a byte.
		if (dataToVerify != null) {
			customModules.getLogger().log(
					LogLevel.DEBUG,
					DESFire_SAM_HELPER,
					"MAC Data To Verify: "
							+ CustomModules.getUtility().dumpBytes(dataToVerify));
			samAv2.verifyMac((byte) dataToVerify.length, dataToVerify);
		}
	}

	/**
	 * Used to authenticate given the key number, key type and key value, as per ISO spec.
	 */
	static void isoAuthenticate(int keyNo, byte keyVersion, DESFireEV1.KeyType keyType) throws IOException, SmartCardException {
		int keyLen;
		int authCode;

		// The key type sets the challenge length and the code sent as P1 of External Authenticate;
		// DES and 2K3DES share 8-byte challenges, 3K3DES and AES use 16.
		switch (keyType) {
		case DES:
		case TWOK3DES:
			keyLen = 8;
			authCode = 2;
			break;
		case THREEK3DES:
			keyLen = 16;
			authCode = 4;
			break;
		case AES:
			keyLen = 16;
			authCode = 9;
			break;
		default:
			throw new DESFireException("isoAuthenticate - invalid key mType. Should not happen.", 3);
		}
		customModules.getLogger().log(LogLevel.DEBUG, DESFire_SAM_HELPER, "ISO Get Challenge..");
		// Get Challenge asks the card for keyLen bytes of random data.
		DESFireCommand cmdObj = new DESFireCommand(
				(byte) 0x84, (byte) 0, (byte) 0,
				(byte) keyLen, CommunicationType.Plain);
		DESFireResponse rspObj = new DESFireResponse(CommunicationType.Plain, desFireEV1.commandSet);
		desFireEV1.transceive(cmdObj, rspObj);
		rspObj.processFrames();
		byte[] rndB=rspObj.data;
		// The SAM returns the card challenge answer followed by its own random challenge of keyLen
		// bytes.
		byte[] rndBEnc = samAv2.isoAuthenticatePICCPart1(0, keyNo, keyVersion, rndB, null);

		// Splits the SAM output: the last keyLen bytes are the SAM challenge and the rest goes to
		// the card. A 48-byte result with AES (keyLen 16) gives 32 bytes of rndCrypt and 16 of
		// rndA.
		byte[] rndA = Arrays.copyOfRange(rndBEnc, rndBEnc.length - keyLen, rndBEnc.length);
		byte[] rndCrypt = Arrays.copyOfRange(rndBEnc, 0, rndBEnc.length - rndA.length);

		customModules.getLogger().log(
				LogLevel.DEBUG,
				DESFire_SAM_HELPER,
				"ISO External Authenticate..");

		// P2 is 0 when cmdMode is 0; otherwise it is the low nibble of the key number with bit 7
		// set, so key 3 gives 0x83.
		cmdObj = new DESFireCommand((byte) 0x82, (byte) authCode, 
				(byte) (desFireEV1.cmdMode == 0 ? 0 : (keyNo & 0x0F) | 0x80), rndCrypt,
						CommunicationType.Plain); 
		rspObj = new DESFireResponse(CommunicationType.Plain, desFireEV1.commandSet);
		desFireEV1.transceive(cmdObj, rspObj);
		rspObj.processFrames();

		customModules.getLogger().log(
				LogLevel.DEBUG,
				DESFire_SAM_HELPER,
				"ISO Internal Authenticate..");

		// Sends the SAM challenge and passes keyLen * 2 (16 or 32) for the card's reply.
		cmdObj = new DESFireCommand(
				(byte) authCode,
				(byte) (desFireEV1.cmdMode == 0 ? 0 : (keyNo & 0x0F) | 0x80), rndA,
						(byte) (keyLen * 2),CommunicationType.Plain); 
		rspObj = new DESFireResponse(CommunicationType.Plain, desFireEV1.commandSet);
		desFireEV1.transceive(cmdObj, rspObj);
		rspObj.processFrames();
		byte[] rndAEnc = rspObj.data;

		// The SAM checks the card's answer; authenticated is set and the counter is bumped only if
		// this call returns normally.
		samAv2.isoAuthenticatePICCPart2( rndAEnc );
		desFireEV1.authenticated =  true;
		LicenseManager.incrementCounter();
	}

	/**
	 * This function is to Authenticate DESFire EV1 Chip from SAM
	 */
	private static void samAuthenticate(byte cmd, int cardKeyNo, int samKeyNo, byte samKeySetVersion,
			byte samAuthModePreference, byte[] divInput) throws DESFireException, IOException {
		byte[] apduData = null, encRndB = null, encCmd = null;
		byte[] rspData = null;
		
		customModules.getLogger().log(
				LogLevel.DEBUG,
				DESFire_SAM_HELPER,
				"SAM authenticate PARAMETERS: iSamKeyNo: " + samKeyNo);

		try {
			// Step 1 frames the auth command to suit the card's command set. Native sends cmd and
			// key number and drops the leading status byte of the reply. ISO wraps them as 0x90,
			// cmd, 0, 0, Lc=1, key, Le=0 and drops the two trailing status bytes.
			switch (desFireEV1.commandSet) {
			case Native:
				customModules.getLogger().log(
						LogLevel.DEBUG,
						DESFire_SAM_HELPER,
						"authenticate - Step 1");

				apduData = CustomModules.getUtility().append(cmd, new byte[] { (byte) cardKeyNo });
				customModules.getLogger().log(
						  LogLevel.DEBUG,
						  DESFire_SAM_HELPER,
						  "Data Sending to Card: "+CustomModules.getUtility().dumpBytes(apduData));

				rspData = customModules.getTransceive().apduExchange(apduData);
				DESFireEV1.checkNativeResponse(rspData);
				encRndB = Arrays.copyOfRange(rspData, 1, rspData.length);
				customModules.getLogger().log(
						  LogLevel.DEBUG,
						  DESFire_SAM_HELPER,
						  "Data Reciveing from Card: "+CustomModules.getUtility().dumpBytes(encRndB));
				break;
			case ISO:
				customModules.getLogger().log(
						LogLevel.DEBUG,
						DESFire_SAM_HELPER,
						"authenticate - Step 1");
				rspData = customModules.getTransceive().apduExchange(new byte[] { (byte)0x90, cmd, 0, 0, 1, (byte) cardKeyNo, 0 });				
				DESFireEV1.checkIsoResponse(rspData);
				encRndB = Arrays.copyOfRange(rspData, 0, rspData.length - 2);
				break;
			default:
				throw new DESFireException("authenticate - invalid command set. Should not happen.", 3);
			}

			// The SAM decrypts the card challenge, using the chosen mode flag, key slot and
			// optional diversification input, and returns the cryptogram for step 2.
			encCmd = samAv2.authenticatePICCPart1(getMultiAuthModeFlag(samAuthModePreference), samKeyNo, samKeySetVersion, encRndB, divInput);
			int iSamAuthStep2Len = encCmd.length;
			switch (desFireEV1.commandSet) {
			case Native:
				customModules.getLogger().log(
						LogLevel.DEBUG,
						DESFire_SAM_HELPER,
						"authenticate - Step 2");
				// Native continuation frame: 0xAF followed by the SAM cryptogram; the first byte
				// of the reply is dropped before SAM part 2.
				apduData = CustomModules.getUtility().append((byte) 0xAF, encCmd);
				customModules.getLogger().log(
						  LogLevel.DEBUG,
						  DESFire_SAM_HELPER,
						  "Data Sending to Card: "+CustomModules.getUtility().dumpBytes(apduData));
				
				rspData = customModules.getTransceive().apduExchange(apduData);
				rspData = Arrays.copyOfRange(rspData, 1, rspData.length);
				customModules.getLogger().log(
						  LogLevel.DEBUG,
						  DESFire_SAM_HELPER,
						  "Data Reciveing from Card: "+CustomModules.getUtility().dumpBytes(rspData));
				break;
			case ISO:
				// ISO continuation wraps the same cryptogram with Lc set to its length and a
				// trailing Le of 0, then strips the two status bytes from the reply.
				byte[] dataBuff = CustomModules.getUtility().append(new byte[][] { { (byte)0x90, (byte) 0xAF, 0, 0, (byte) iSamAuthStep2Len }, encCmd, { 0 } });
				rspData = customModules.getTransceive().apduExchange(dataBuff);
				
				rspData = Arrays.copyOfRange(rspData, 0, rspData.length - 2);
				break;
			default:
				throw new DESFireException("authenticate - invalid command set. Should not happen.", 3);
			}
			// SAM part 2 checks the card's final answer and completes the session keys on the SAM.
			samAv2.authenticatePICCPart2(rspData);
			customModules.getLogger().log(
					LogLevel.DEBUG,
					DESFire_SAM_HELPER,
					"authenticate RESULT:true");
		} catch (SAMException ex) {
			// SAM failures leave as DESFireException with code 1 so callers handle one exception
			// type.
			throw new DESFireException(ex, ex.getMessage(), 1);
		}
	}

	/**
	 * Bit 0 of the preference selects the first flag byte and bit 7 enables proximity. Preference
	 * 0x81 sends {0x01, 0x08} to the two-byte overload, while 0x01 sends only 0x01 to the
	 * single-byte overload.
	 */
	private static byte getMultiAuthModeFlag(byte samAuthModePreference) {
		byte[] sPiccAuthPreference = new byte[2];
		boolean bIsProximityEnabled = (samAuthModePreference & 0x80) == 0x80;

		if ((samAuthModePreference & 0x01) == 0x01) {
			sPiccAuthPreference[0] = 0x01;

		} else {
			sPiccAuthPreference[0] = 0x00;
		}

		if (bIsProximityEnabled) {
			sPiccAuthPreference[1] = 0x08;
			return samAv2.getPiccAuthModeFlag(sPiccAuthPreference);
		} else {
			return samAv2.getPiccAuthModeFlag(sPiccAuthPreference[0]);
		}
	}

	/**
	 * Verifies and strips off the MAC from the response
	 * 
	 * @param rsp
	 *            The response
	 * @return boolean - result
	 * @throws GeneralSecurityException
	 */
	private static boolean verifyAndStripMac(DESFireResponse rsp)
			throws GeneralSecurityException {
		// Returns false when rsp is null, when the data is shorter than the MAC, or when the SAM
		// rejects the MAC, which is logged. Auth types other than Native, ISO and AES return true
		// with no check.
		byte[] mac, data, dataToVerify;
		boolean val = false;
		if (rsp != null) {
			try {
				switch (desFireEV1.authType) {
				case Native:
					// Native sessions carry a 4-byte MAC. The SAM verifies data || sw2 || mac, and
					// the MAC is then cut from rsp.data.
					if (rsp.data.length >= 4) {
						mac = Arrays.copyOfRange(rsp.data,
								rsp.data.length - 4,
								rsp.data.length);
						data = Arrays.copyOfRange(rsp.data, 0,
								rsp.data.length - mac.length);
						dataToVerify = CustomModules.getUtility().append(new byte[][] { data, new byte[] { rsp.sw2 }, mac });
						samAv2.verifyMac((byte) 0, dataToVerify );
						rsp.data = Arrays.copyOfRange(rsp.data, 0,
								rsp.data.length - 4);
						val = true;
					}
					break;
				case ISO:
				case AES:
					// ISO and AES sessions carry an 8-byte MAC. For 10 data bytes, the SAM
					// verifies 2 + 1 + 8 = 11 bytes and rsp.data keeps the first 2.
					if (rsp.data.length >= 8) {
						mac = Arrays.copyOfRange(rsp.data,
								rsp.data.length - 8,
								rsp.data.length);
						data = Arrays.copyOfRange(rsp.data, 0,
								rsp.data.length - mac.length);
						dataToVerify = CustomModules.getUtility().append(new byte[][] { data, new byte[] { rsp.sw2 }, mac });
						samAv2.verifyMac((byte) 0, dataToVerify);
						rsp.data = Arrays.copyOfRange(rsp.data, 0,
								rsp.data.length - 8);
						val = true;
					}
					break;
				default:
					val = true;
					break;
				}
			} catch (SAMException se) {
				customModules.getLogger().log(LogLevel.ERROR, DESFire_SAM_HELPER, se.getMessage(), se);
			}

		}
		return val;
	}

	/**
	 * This method generates the mac for the data.
	 * 
	 * @param cmd
	 *            The command object.
	 * @return The mac.
	 * @throws SAMException
	 */
	private static byte[] generateCmdMac(DESFireCommand cmd) throws SAMException {
		// Returns null when no case applies, for example a Native session whose command has no
		// data.
		byte[] mac = null;

		switch (desFireEV1.authType) {
		case Native:
			// Native sessions MAC only the command data.
			if (cmd.data != null) {
				mac = samAv2.generateMac((byte) 0, cmd.data);
			}
			break;
		case ISO:
			// With the native command set the MAC covers frame then data. With the ISO set it
			// covers the instruction, then any frame bytes past the 5-byte APDU header, then data.
			// The AES branch below follows the same rules.
			if (cmd.commandSet == CommandSet.Native) {
				mac = samAv2.generateMac((byte) 0,
						CustomModules.getUtility().append(new byte[][] { cmd.frame, cmd.data}));
			} else if (cmd.frame.length > 5
					&& cmd.commandSet == CommandSet.ISO) {
				mac = samAv2.generateMac((byte) 0,
						CustomModules.getUtility().append(cmd.getInstruction(), new byte[][] {
								Arrays.copyOfRange(cmd.frame, 5,cmd.frame.length), cmd.data }));
			} else if (cmd.frame.length <= 5
					&& cmd.commandSet == CommandSet.ISO) {
				mac = samAv2.generateMac((byte) 0,
						CustomModules.getUtility().append(cmd.getInstruction(), cmd.data));
			}
			break;
		case AES:
			if (cmd.commandSet == CommandSet.Native) {
				mac = samAv2.generateMac((byte) 0,
						CustomModules.getUtility().append(new byte[][] { cmd.frame, cmd.data}));
			} else if (cmd.frame.length > 5
					&& cmd.commandSet == CommandSet.ISO) {
				mac = samAv2.generateMac((byte) 0,
						CustomModules.getUtility().append(cmd.getInstruction(), new byte[][] {
								Arrays.copyOfRange(cmd.frame, 5,
										cmd.frame.length), cmd.data }));
			} else if (cmd.frame.length <= 5
					&& cmd.commandSet == CommandSet.ISO) {
				mac = samAv2.generateMac((byte) 0,
						CustomModules.getUtility().append(cmd.getInstruction(),cmd.data));
			}
			break;
		default:
			break;
		}
		return mac;
	}

	/**
	 * The caller supplies an empty response; on return it holds all frames, with data deciphered
	 * or MAC-stripped as its communication type requires.
	 */
	static void transceive(DESFireCommand cmd, DESFireResponse rsp) throws IOException,DESFireException {
		byte[] rspBuffer;
		try {
			switch (cmd.communicationType) {
			case Enciphered:
				// ISO frames that are not wrapped with 0x90, and commands with null or empty data,
				// are sent without encryption.
				if (cmd.commandSet == CommandSet.ISO && cmd.frame[0] != (byte) 0x90) {
					customModules.getLogger().log(LogLevel.DEBUG, DESFire_SAM_HELPER, "Encryption not in ISO command set supported");
					break;
				}
				if (cmd.data == null) {
					if (cmd.frame == null) {
						customModules.getLogger().log(LogLevel.DEBUG, DESFire_SAM_HELPER, "encrypt - no data to encrypt.");
						break;
					} else if (cmd.frame.length == 0) {
						customModules.getLogger().log(LogLevel.DEBUG, DESFire_SAM_HELPER, "encrypt - no data to encrypt.");
						break;
					} else {
						customModules.getLogger().log(LogLevel.DEBUG, DESFire_SAM_HELPER, "encrypt - no data to encrypt.");
						break;
					}
				} else if(cmd.data.length == 0){
					if (cmd.frame == null) {
						customModules.getLogger().log(LogLevel.DEBUG, DESFire_SAM_HELPER, "encrypt - no data to encrypt.");
						break;
					} else if (cmd.frame.length == 0) {
						customModules.getLogger().log(LogLevel.DEBUG, DESFire_SAM_HELPER, "encrypt - no data to encrypt.");
						break;
					} else {
						customModules.getLogger().log(LogLevel.DEBUG, DESFire_SAM_HELPER, "encrypt - no data to encrypt.");
						break;
					}
				} else {
					// Only the data is replaced with SAM ciphertext; the frame header stays
					// readable.
					cmd.data=samAv2.encipherData((byte) 0, cmd.data);
				}
				break;
			case MACed:
				// The SAM MAC is placed in the trailer that is appended when the command is
				// chunked.
				cmd.trailer = generateCmdMac(cmd);
				break;	
			case Plain:
				// Non-short-circuit OR: both sides are evaluated, and a MAC is computed only in an
				// authenticated non-Native session, without being attached to the command.
				if ((desFireEV1.authType == DESFireEV1.AuthType.Native) | !desFireEV1.authenticated) {
					break;
				}
				generateCmdMac(cmd);
				break;
			}
			// Every chunk is exchanged in order and each reply frame is added to rsp, which sets
			// moreFrames.
			while (cmd.hasMore) { 
				byte[] cmdBuffer=cmd.nextChunk();
				customModules.getLogger().log(LogLevel.DEBUG, DESFire_SAM_HELPER, "cmd transmitting..."+CustomModules.getUtility().dumpBytes(cmdBuffer));
				
				rspBuffer=customModules.getTransceive().apduExchange(cmdBuffer);
				customModules.getLogger().log(LogLevel.DEBUG, DESFire_SAM_HELPER, "rsp reciving..."+CustomModules.getUtility().dumpBytes(rspBuffer));

				rsp.addFrame(rspBuffer);
			}

			// Fetches more frames using the command that rsp builds, until the card signals
			// completion.
			while (rsp.moreFrames) {
				byte[] cmdBuffer=rsp.getFrameCommand();
				customModules.getLogger().log(LogLevel.DEBUG, DESFire_SAM_HELPER, "requesting additional response..."+CustomModules.getUtility().dumpBytes(cmdBuffer));

				rspBuffer=customModules.getTransceive().apduExchange(cmdBuffer);
				customModules.getLogger().log(LogLevel.DEBUG, DESFire_SAM_HELPER, "additional resp reciving..."+CustomModules.getUtility().dumpBytes(rspBuffer));
				
				rsp.addFrame(rspBuffer);
			}
			customModules.getLogger().log(LogLevel.DEBUG, DESFire_SAM_HELPER, "transceive over..");

			// Response handling applies only when some data came back; empty replies pass through
			// untouched.
			if (rsp.data != null && rsp.data.length != 0) {
				switch (rsp.communicationType) {
				case Enciphered:
					// frameCounter is passed with the ciphertext so the SAM can decipher the
					// response.
					rsp.data = samAv2.decipherData(rsp.data, rsp.frameCounter);
					break;
				case MACed:
					// Under the ISO command set with sw1 not 0x91, the data length must equal
					// frameCounter minus 8 or minus 4, otherwise the MAC is rejected. With
					// frameCounter 20, a 12-byte reply passes to verification.
					if (rsp.data.length != rsp.frameCounter - 8
							& rsp.data.length != rsp.frameCounter - 4
							& desFireEV1.commandSet == CommandSet.ISO
							& rsp.sw1 != (byte) 0x91) {
						customModules.getLogger().log(LogLevel.DEBUG,	DESFire_SAM_HELPER, " resp.mData.length : "+rsp.data.length+" resp.mExpectedDataLength: "
								+rsp.frameCounter +"resp.mSW1 :"+rsp.sw1+" mObj.mCmdSet: "+desFireEV1.commandSet);
						customModules.getLogger().log(LogLevel.DEBUG,	DESFire_SAM_HELPER, "Follwed Condition Satisfied : " +
								"resp.mData.length != resp.mExpectedDataLength - 8) &" +
								" (resp.mData.length != resp.mExpectedDataLength - 4))" +
								" & mObj.mCmdSet == CommandSet.ISO & resp.mSW1 != (byte) 0x91");
						throw new DESFireException("transceive - Invalid MAC",
								1);
					} else if (!verifyAndStripMac(rsp)) {
						throw new DESFireException("transceive - Invalid MAC",
								1);
					}
					break;
				
				case Plain:
					
					// Plain responses are checked only in authenticated non-Native sessions,
					// matching the outgoing rule above.
					if ((desFireEV1.authType == DESFireEV1.AuthType.Native) | !desFireEV1.authenticated) {
						break;
					}
					if (!verifyAndStripMac(rsp)) {
						throw new DESFireException("transceive - Invalid MAC",
								1);
					}
					break;
				}
			}
		} catch (GeneralSecurityException ge) {
			// Crypto and SAM errors are both rethrown as DESFireException with code 1.
			throw new DESFireException(ge, "transceive",
					1);
		} catch (SAMException ms) {
			throw new DESFireException(ms, "SAM Exception..",
					1);
		}
	}
	
}

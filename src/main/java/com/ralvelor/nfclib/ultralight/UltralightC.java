package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.exceptions.UltralightException;
import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ICryptoGram;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * This class contains API to communicate with an Ultralight C Tag.
 * All the page references in this class will be with respect to the physical addressing of an Ultralight C Tag.
 */
public class UltralightC extends ULBase implements IUltralightC {
	/**
	 * Created only in the constructor that receives modules, as a CBC 3DES engine used for every
	 * step of the mutual authentication.
	 */
	private ICryptoGram cryptoGram;
	/**
	 * Last page-40 bytes this object wrote or read; lockPage, lockBlockOfPage and makeCardReadOnly
	 * update it only after a write succeeds.
	 */
	private byte[] configPage = null;
	/**
	 * Static, so this flag is shared by every instance: while it is set, key-based authentication
	 * is refused and key-number authentication goes through UltralightSamHelper.
	 */
	static boolean secureChannelActive;
	UltralightC() {}
	
	/**
	 * Representing Ultralight C Tag
	 * 
	 * @param modules {@link CustomModules} object
	 */
	UltralightC(CustomModules modules) {
		// A null modules object is rejected here, so every other method can use modules without
		// checking it.
		if(null != modules) {
			this.modules = modules;
			this.tagType = TagType.ULTRALIGHT_C;
			this.reservedC = 0;
			this.totalPages = 43;
			this.firstPage = 2;
			this.lastPage = 47;
			this.userStartPage = 4;
			this.userEndPage = 39;
			// One engine serves the whole object; performMutualAuth supplies its own key and IV on
			// every call.
			cryptoGram = modules.getCrypto().getTrippleDESCrypto(ICrypto.CryptAlgoMode.CBC);
		} else {
			throw new NullPointerException(decryptString(stringTable[9], stringTable[99], (byte) -stringTable[466]));
		}
	}

	/**
	 * <p>This function does Ultralight C authentication using the 3DES key provided.<br>
	 * This Method performs the three pass authentication. </p>
	 * 
	 * @throw {@link UltralightException} if the Mifare card gives any error while authentication<br>
	 * {@link NullPointerException} if the key byte array is null<br>
	 * {@link SmartCardException} if the secure channel is active while trying this method/
	 * @param key - 3DES key
	 */
	@Override
	public void authenticate(byte[] key) throws IOException, GeneralSecurityException, SmartCardException {
		// The plain-key path cannot run while the shared secure-channel flag is set; use the
		// key-number overload instead.
		if(secureChannelActive) throw new SmartCardException(decryptString(1094, 113, (byte) stringTable[260]), 2);
		byte[] readpage = getUserStartPage();
		// The card answers the first authentication step with 0xAF followed by its 8-byte
		// encrypted challenge; any other first byte ends authentication before a key is used.
		if((readpage[0] & 0xFF) != 0xAF) {
			throw new UltralightException(decryptString(1271, -stringTable[1298], (byte) stringTable[443]), 2);
		}
		// Bytes 1 to 8 of the answer are the card's encrypted challenge (ek(RndB)).
		performMutualAuth(key, Arrays.copyOfRange(readpage, 1, 9));
	}

	/**
	 * <p>This function does Ultralight C authentication using the 3DES key provided.<br>
	 * This Method performs the three pass authentication. </p>
	 * 
	 * @param iKeyNo Index of the key.
	 * @param iKeyVersion Version of the key.
	 * @throw {@link UltralightException} if the Mifare card gives any error while authentication<br>
	 * {@link IllegalArgumentException} if the key byte array length is other than 16 bytes<br>
	 */
	@Override
	public void authenticate(int iKeyNo, byte iKeyVersion) throws IOException, GeneralSecurityException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(849, stringTable[265], (byte) stringTable[273]) + iKeyNo + decryptString(1401, stringTable[99], (byte) stringTable[1236]) + iKeyVersion);
		// With the secure channel active the key never leaves the SAM helper; otherwise the key is
		// fetched from the library key store.
		if(secureChannelActive) {
			UltralightSamHelper.authenticateWithSam(iKeyNo, iKeyVersion);
		} else {
			byte[] KEY;
			KEY = LibraryManager.getKeyStore().getKey(iKeyNo, iKeyVersion);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(886, stringTable[1215], (byte) stringTable[443]));
			// Only two-key 3DES keys of 16 bytes are accepted; performMutualAuth expands them to
			// 24 bytes.
			if(KEY.length != 16) {
				throw new IllegalArgumentException(decryptString(1412, stringTable[4], (byte) -stringTable[1119]));
			}
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(1333, stringTable[4], (byte) (stringTable[555] - 1)));
			byte[] readpage = getUserStartPage();
			if((readpage[0] & 0xFF) != 0xAF) {
				throw new UltralightException(decryptString(1271, -stringTable[1298], (byte) stringTable[443]), 2);
			}
			performMutualAuth(KEY, Arrays.copyOfRange(readpage, 1, 9));
		}
	}
	
	/**
	 * Runs the second and third passes of the three-pass 3DES authentication. recvdNonceReg is the
	 * card's 8-byte encrypted challenge. A null response, a status other than 0x00, or a
	 * mismatched RndA all throw UltralightException with code 1.
	 */
	private void performMutualAuth(byte KEY[], byte recvdNonceReg[]) throws IOException, GeneralSecurityException, UltralightException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(1350, stringTable[1336], (byte) stringTable[443]) + decryptString(434, stringTable[38], (byte) stringTable[673]) + CustomModules.getUtility().dumpBytes(recvdNonceReg));
		byte zeroIV[] = {0,0,0,0,0,0,0,0};
		byte rndA[] = new byte[8];
		// RndA comes from a SecureRandom, first from the named algorithm and otherwise from the
		// default provider, so it is never left as the zero-filled array.
		try {
			SecureRandom rand = SecureRandom.getInstance(decryptString(1041, stringTable[57], (byte) stringTable[273]));
			rand.nextBytes(rndA);
		} catch (NoSuchAlgorithmException e) {
			modules.getLogger().log(ILogger.LogLevel.ERROR, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(330, stringTable[850], (byte) (stringTable[850] & 0x1f1)));
			// fall back to the default generator so the challenge is never left all zeros
			new SecureRandom().nextBytes(rndA);
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(1446, stringTable[208], (byte) stringTable[443]));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(stringKey | 0x262, stringTable[50], (byte) stringTable[443]) + CustomModules.getUtility().dumpBytes(recvdNonceReg));
		byte[] keyData = new byte[24];
		// A 16-byte key K1||K2 is widened to the 24-byte form K1||K2||K1 that the 3DES engine
		// expects; a key of 24 bytes or more is used as given.
		if(KEY.length < 24) {
			System.arraycopy(KEY, 0, keyData, 0, 16);
			System.arraycopy(KEY, 0, keyData, 16, 8);
			KEY = keyData;
		}
		// Decrypting the card's challenge with a zero IV yields RndB.
		byte cipher[] = cryptoGram.decrypt(KEY, zeroIV, recvdNonceReg);
		byte rndB[] = new byte[8];
		// RndB is rotated left by one byte: for RndB = 01 02 ... 08 the array becomes 02 03 ... 08
		// 01.
		rndB[0] = cipher[1];
		rndB[1] = cipher[2];
		rndB[2] = cipher[3];
		rndB[3] = cipher[4];
		rndB[4] = cipher[5];
		rndB[5] = cipher[6];
		rndB[6] = cipher[7];
		rndB[7] = cipher[0];
		// The 16-byte plaintext is RndA followed by the rotated RndB.
		byte divIV[] = new byte[16];
		System.arraycopy(rndA, 0, divIV, 0, 8);
		System.arraycopy(rndB, 0, divIV, 8, 8);
		// The card's encrypted challenge is the CBC IV here, so this message is chained to the
		// block the card sent.
		byte lastEnc[] = cryptoGram.encrypt(KEY,recvdNonceReg,divIV);
		// the last encrypted block is the IV for decrypting the card's answer
		byte[] nextIV = Arrays.copyOfRange(lastEnc, lastEnc.length-8, lastEnc.length);
		// The frame is the continuation byte 0xAF followed by the 16 encrypted bytes, which makes
		// 17 bytes in all.
		byte[] exchgAPDU = null;
		byte[] cmd = { (byte) 0xAF };
		exchgAPDU = new byte[lastEnc.length+1];
		System.arraycopy(cmd, 0, exchgAPDU, 0, cmd.length);
		System.arraycopy(lastEnc, 0, exchgAPDU, 1, lastEnc.length);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(150, stringTable[1336] - 1, (byte) stringTable[265]) + CustomModules.getUtility().dumpBytes(exchgAPDU) + decryptString(840, stringTable[88], (byte) stringTable[335]) + exchgAPDU.length);
		byte[] response = modules.getTransceive().apduExchange(exchgAPDU);
		if(null == response) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(825, stringTable[52], (byte) stringTable[55]));
			throw new UltralightException(decryptString(588, stringTable[126], (byte) stringTable[443]), 1);
		}
		// Status 0x00 means the card accepted our RndB; bytes 1 to 8 then hold RndA rotated left
		// by one byte, encrypted by the card.
		if((response[0] & 0xFF) == 0x0) {
			byte[] encryptedRandA = Arrays.copyOfRange(response, 1, 9);
			// Decrypted with the last block we sent as IV, which continues the CBC chain across
			// the exchange.
			byte[] divRndA = cryptoGram.decrypt(KEY, nextIV, encryptedRandA);
			byte[] rotatedRndA = CustomModules.getUtility().rotateOneByteLeft(rndA);
			// Every byte must match our own RndA rotated left; any difference means the card does
			// not hold the same key.
			for(int i = 0; i < divRndA.length; i ++) {
				if(rotatedRndA[i] != divRndA[i]) {
					modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(stringTable[335], stringTable[1336], (byte) stringTable[26]));
					throw new UltralightException(decryptString(588, stringTable[126], (byte) stringTable[443]), 1);
				}
			}
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(913, stringTable[1336] - 1, (byte) stringTable[443]));
		} else {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(stringTable[335], stringTable[1336], (byte) stringTable[26]));
			throw new UltralightException(decryptString(588, stringTable[126], (byte) stringTable[443]), 1);
		}
	}

	/**
	 * Sends the first authentication command (0x1A, argument 0x00) and returns the raw answer,
	 * which both authenticate methods check for 0xAF.
	 */
	private byte[] getUserStartPage() throws IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(1429, stringTable[4], (byte) stringTable[443]));
		byte[] readpage = modules.getTransceive().apduExchange(new byte[] { (byte) 0x1A, 0x00 });
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(944, stringTable[212], (byte) stringTable[443]) + CustomModules.getUtility().dumpBytes(readpage));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(1048, -stringTable[91], (byte) (stringTable[555] - 1)) + CustomModules.getUtility().dumpBytes(readpage));
		return readpage;
	}

	/**
	 * <p>This function checks if a given page is locked or not.</p>
	 * 
	 * @param <b>pageNum</b> - page number of the block to be checked for lock status.
	 * @throws {@link IOException} when the Mifare card gives any error <br>
	 * {@link IllegalArgumentException} if the page number is not in range (2-47)
	 */
	@Override
	public boolean isPageLocked(int pageNum) throws IOException {
		boolean blocked = true;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(627, stringTable[1336], (byte) -stringTable[1119]) + pageNum);
		// Pages below 16 use the static lock bits in the base class; higher pages use the lock
		// bytes held in the first two bytes of page 40.
		if(isUserPage(pageNum) && pageNum >= 2) {
			if(pageNum < 16) {
				blocked = super.isPageLocked(pageNum);
			} else {
				if(pageNum > 47) {
					throw new IllegalArgumentException(decryptString(609, stringTable[228], (byte) -stringTable[1119]));
				}
				// Reads page 40, whose lock bits cover pages 16 and up.
				byte[] responses = modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30, (byte) 40));
				byte[] result = Arrays.copyOfRange(responses, 0, 4);
				// In byte 0, 0x02, 0x04 and 0x08 cover pages 16 to 27, and 0x20, 0x40 and 0x80
				// cover pages 28 to 39, four pages per bit. In byte 1, bits 0x10 to 0x40 cover
				// pages 41 to 43, and every other page in range falls to 0x80.
				if(pageNum >= 16 && pageNum < 20){
					if((result[0] & 0x02) == 0) blocked = false;
				} else if(pageNum >= 20 && pageNum < 24){
					if((result[0] & 0x04) == 0) blocked = false;
				} else if(pageNum >= 24 && pageNum < 28){
					if((result[0] & 0x08) == 0) blocked = false;
				} else if(pageNum >= 28 && pageNum < 32){
					if((result[0] & 0x20) == 0) blocked = false;
				} else if(pageNum >= 32 && pageNum < 36){
					if((result[0] & 0x40) == 0) blocked = false;
				} else if(pageNum >= 36 && pageNum < 40){
					if((result[0] & 0x80) == 0) blocked = false;
				} else if(pageNum == 41){
					if((result[1] & 0x10) == 0) blocked = false;
				} else if(pageNum == 42) {
					if((result[1] & 0x20) == 0) blocked = false;
				} else if(pageNum == 43) {
					if((result[1] & 0x40) == 0) blocked = false;
				} else {
					if((result[1] & 0x80) == 0) blocked = false;
				}
			}
		} else { 
			throw new IllegalArgumentException(decryptString(609, stringTable[228], (byte) -stringTable[1119])); 
		}
		return blocked;
	}

	/**
	 * <p>This function locks a given page.</p>
	 * 
	 * @param <b>pageNum</b> - page number to be locked.
	 * @throws {@link IOException} when the Mifare card gives any error <br>
	 * {@link IllegalArgumentException} if the page number is not in range (2 - 47)
	 */
	@Override
	public void lockPage(int pageNum) throws IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(1013, stringTable[353], (byte) -stringTable[358]) + pageNum);
		if(isUserPage(pageNum) && pageNum >= 2) {
			if(pageNum < 16) {
				super.lockPage(pageNum);
			}
			else {
				if(pageNum > 47) {
					throw new IllegalArgumentException(decryptString(609, stringTable[228], (byte) -stringTable[1119]));
				}
				// Page 40 is read first and OR-ed, so lock bits that are already set are kept;
				// lock bits can only be added, never cleared.
				byte[] currentConfigData = modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30, (byte) 40));
				if(pageNum >= 16 && pageNum < 20){
					currentConfigData[0] |= 0x02;
				} else if(pageNum >= 20 && pageNum < 24){
					currentConfigData[0] |= 0x04;
				} else if(pageNum >= 24 && pageNum < 28){
					currentConfigData[0] |= 0x08;
				} else if(pageNum >= 28 && pageNum < 32){
					currentConfigData[0] |= 0x20;
				} else if(pageNum >= 32 && pageNum < 36){
					currentConfigData[0] |= 0x40;
				} else if(pageNum >= 36 && pageNum < 40){
					currentConfigData[0] |= 0x80;
				} else if(pageNum == 41){
					currentConfigData[1] |= 0x10;
				} else if(pageNum == 42){
					currentConfigData[1] |= 0x20;
				} else if(pageNum == 43){
					currentConfigData[1] |= 0x40;
				} else {
					currentConfigData[1] |= 0x80;
				}
				// A rejected verified write is logged rather than thrown, so callers get no
				// exception and configPage keeps its earlier value.
				try {
					writeVerified(40, Arrays.copyOfRange(currentConfigData, 0, 4));
					configPage = currentConfigData;
				} catch (SmartCardException e) {
					modules.getLogger().log(ILogger.LogLevel.ERROR, decryptString(577, stringTable[99], (byte) -stringTable[592]), e.getMessage(), e);
				}
			}
		} else {
			throw new IllegalArgumentException(decryptString(609, stringTable[228], (byte) -stringTable[1119]));
		}
	}
	
	/**
	 * <p>This function checks if the block-locking bit covering the given page is set.<br>
	 * Pages below 16 are checked with the static lock bits.</p>
	 * 
	 * @param <b>pageNum</b> - page number corresponding to the block to be checked for lock bit status.
	 * @throws {@link IOException} when the Mifare card gives any error <br>
	 * {@link IllegalArgumentException} if the page number is not in range (2-47) <br>
	 */
	@Override
	public boolean isBlockOfPageLocked(int pageNum) throws IOException {
		boolean blocked = true;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(659, -stringTable[1119], (byte) -stringTable[1119]) + pageNum);
		if(isUserPage(pageNum) && pageNum >= 2) {
			if(pageNum < 16) {
				blocked = super.isPageLocked(pageNum);
			} else {
				if(pageNum > 47) { 
					throw new IllegalArgumentException(decryptString(609, stringTable[228], (byte) -stringTable[1119])); 
				}
				byte[] responses = modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30, (byte) 40));
				// Only three bytes are taken; the two lock bytes are all that is checked.
				byte[] result = Arrays.copyOfRange(responses, 0, 3);
				// Block-locking bits in byte 0 are 0x01 for pages 16 to 27 and 0x10 for pages 28
				// to 39; in byte 1, 0x01 to 0x04 cover pages 41 to 43, and every other page falls
				// to 0x08.
				if(pageNum >= 16 && pageNum < 28){
					if((result[0] & 0x01) == 0) blocked = false;
				} else if(pageNum >= 28 && pageNum < 40){
					if((result[0] & 0x10) == 0) blocked = false;
				} else if(pageNum == 41){
					if((result[1] & 0x01) == 0) blocked = false;
				} else if(pageNum == 42) {
					if((result[1] & 0x02) == 0) blocked = false;
				} else if(pageNum == 43) {
					if((result[1] & 0x04) == 0) blocked = false;
				} else {
					if((result[1] & 0x08) == 0) blocked = false;
				}
			}
		} else { 
			throw new IllegalArgumentException(decryptString(609, stringTable[228], (byte) -stringTable[1119])); 
		}
		return blocked;
	}

	/**
	 * <p>This function sets the block-locking bit covering the given page.<br>
	 * Pages below 16 are locked with the static lock bits.</p>
	 * 
	 * @param <b>pageNum</b> - page number corresponding to the block to be locked.
	 * @throws {@link IOException} when the Mifare card gives any error <br>
	 * {@link IllegalArgumentException} if the page number is not in range (2-47)
	 */
	@Override
	public void lockBlockOfPage(int pageNum) throws IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(230, stringTable[353], (byte) -stringTable[358]) + pageNum);
		if(isUserPage(pageNum) && pageNum >= 2) {
			if(pageNum < 16) {
				super.lockPage(pageNum);
			} else {
				if(pageNum > 47) { 
					throw new IllegalArgumentException(decryptString(609, stringTable[228], (byte) -stringTable[1119])); 
				}
				byte[] responses = modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30, (byte) 40));
				// The three bytes copied here are widened back to four when written, so the fourth
				// byte of page 40 is written as zero.
				byte[] result = Arrays.copyOfRange(responses, 0, 3);
				if(pageNum >= 16 && pageNum < 28){
					result[0] |= 0x01;
				} else if(pageNum >= 28 && pageNum < 40){
					result[0] |= 0x10;
				} else if(pageNum == 41){
					result[1] |= 0x01;
				} else if(pageNum == 42) {
					result[1] |= 0x02;
				} else if(pageNum == 43) {
					result[1] |= 0x04;
				} else {
					result[1] |= 0x08;
				}
				try {
					writeVerified(40, Arrays.copyOfRange(result, 0, 4));
					// configPage keeps the three-byte copy after a successful write.
					configPage = result;
				} catch (SmartCardException e) {
					modules.getLogger().log(ILogger.LogLevel.ERROR, decryptString(577, stringTable[99], (byte) -stringTable[592]), e.getMessage(), e);
				}
			}
		} else { 
			throw new IllegalArgumentException(decryptString(609, stringTable[228], (byte) -stringTable[1119])); 
		}
	}
	
	/**
	 *  <p>This function programs the secure 3DES key for the authentication in Ultralight C.</p>
	 *  
	 *  @param <b>key</b> 3DES key.
	 *  @throws {@link IOException} when the Mifare card gives any error <br>
	 *  {@link NullPointerException} if the key provided is null<br>
	 *  {@link IllegalArgumentException} if the key length is other than 16 bytes.
	 */
	@Override
	public void program3DESkey(byte[] key) throws IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(299, stringTable[1336] - 1, (byte) -stringTable[297]));
		if(null==key) throw new NullPointerException(decryptString(979, stringTable[443], (byte) -stringTable[449]));
		// Only 16-byte two-key 3DES keys are written, across four 4-byte pages.
		if(key.length != 16) throw new IllegalArgumentException(decryptString(402, stringTable[1336], (byte) -stringTable[449]));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(731, stringTable[0], (byte) -stringTable[449]));
		byte[] key1 = new byte[4];
		byte[] key2 = new byte[4];
		byte[] key3 = new byte[4];
		byte[] key4 = new byte[4];
		// Each 4-byte half-key is stored byte-reversed: page 44 gets key[7..4], page 45 key[3..0],
		// page 46 key[15..12] and page 47 key[11..8].
		key1[0] = key[7]; key1[1] = key[6]; key1[2] = key[5]; key1[3] = key[4];
		key2[0] = key[3]; key2[1] = key[2]; key2[2] = key[1]; key2[3] = key[0];
		key3[0] = key[15]; key3[1] = key[14]; key3[2] = key[13]; key3[3] = key[12];
		key4[0] = key[11]; key4[1] = key[10]; key4[2] = key[9]; key4[3] = key[8];
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(stringTable[808], stringTable[208], (byte) -stringTable[449]));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(stringTable[11], stringTable[208], (byte) -stringTable[449]));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(181, stringTable[208], (byte) -stringTable[449]));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(stringKey & 0x3e0, stringTable[208], (byte) -stringTable[449]));
		// These are plain, unverified writes in page order 44 to 47; a failure partway leaves some
		// pages holding the new key and the rest holding the old one.
		write(44, key1);
		write(45, key2);
		write(46, key3);
		write(47, key4);
	}

	/**
	 *  <p>This function writes the authentication configuration bytes (pages 42 and 43).</p>
	 *
	 *  @param <b>predefinedFeatureByte0</b> value written to the first byte of page 42.<br>
	 *         <b>predefinedFeatureByte1</b> value written to the first byte of page 43.
	 *  @throws {@link IOException} when the Mifare card gives any error
	 */
	@Override
	public void config3desMemaccess(int predefinedFeatureByte0, byte predefinedFeatureByte1) throws IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(1234, -stringTable[117], (byte) stringTable[265]) + predefinedFeatureByte0 + decryptString(stringKey | 0x441, stringTable[163], (byte) stringTable[21]) + predefinedFeatureByte1);
		// Only the low byte of predefinedFeatureByte0 is kept; the other three bytes of each page
		// are written as zero.
		byte[] key1 = new byte[] { (byte) predefinedFeatureByte0, (byte) 0, (byte)0, (byte)0 };
		byte[] key2 = new byte[] { predefinedFeatureByte1, (byte) 0, (byte)0, (byte)0 };
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(stringKey | 0x231, stringTable[828], (byte) stringTable[21]) + CustomModules.getUtility().dumpBytesAscii(key1));
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(776, stringTable[828], (byte) stringTable[21]) + CustomModules.getUtility().dumpBytesAscii(key2));
		write(42, key1);
		write(43, key2);
	}
	
	/**
	 * <p> This function reads the value present inside the counter of Ultralight C.</p>
	 * 
	 * @throw {@link IOException} incase the Mifare card gives any error
	 * @return returns the current counter value of Ultralight C
	 */
	@Override
	public int counterRead() throws IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(258, stringTable[0], (byte) stringTable[55]));
		byte[] response = modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte)0x30, (byte)41));
		// The counter is the first two bytes of page 41, stored least significant byte first; the
		// remaining bytes are ignored.
		response = Arrays.copyOfRange(response, 0, 4);
		// The bytes are moved into big-endian order for ByteBuffer: stored 05 01 becomes 00 00 01
		// 05, which reads as 261.
		response[2] = response[1];
		response[3] = response[0];
		response[0] = 0;
		response[1] = 0;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(1382, stringTable[0], (byte) stringTable[265]) + CustomModules.getUtility().dumpBytes(response));
		final ByteBuffer bb = ByteBuffer.wrap(response);
		return bb.getInt();
	}

	/**
	 * <p> This function increments the onboard counter of Ultralight C by the given value.</p>
	 * 
	 * @param countVal value to be incremented in the onboard counter of Ultralight C.
	 * @throws {@link IllegalArgumentException} if the specified count is not between 0 to 14
	 *         {@link IOException} incase the Mifare card gives any error
	 */
	@Override
	public void counterIncrement(int countVal) throws IOException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(-stringTable[125], stringTable[97], (byte) stringTable[265]) + countVal);
		// Only increments from 0 to 14 are sent; anything else is rejected before any exchange.
		if(countVal < 0 || countVal >= 15){
			throw new IllegalArgumentException(decryptString(1300, stringTable[1336], (byte) stringTable[808]));
		}
		// putInt writes big-endian, so bytes 3 and 2 are moved to the front: 10 becomes 0A 00 00
		// 00.
		byte[] val = ByteBuffer.allocate(4).putInt(countVal).array();
		val[0] = val[3];	// little endian
		val[1] = val[2];
		val[2] = 0;	// byte 3 and 4 must be 0
		val[3] = 0;
		// The card's response is not checked here.
		modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0xA2, (byte) 41, val)); 
	}

	/**
	 * 
	 * <p>This function gives the Delivery Type of the present Ultralight C tag.</p>
	 * 
	 * @return returns constant string value corresponding to Ultralight C
	 */
	@Override
	public String getTagDeliveryType() {
		if(tagType == TagType.ULTRALIGHT_C) return decryptString(203, stringTable[47], (byte) -stringTable[91]);
		return null;
	}

	/**
	 * <p>
	 * This function makes Ultralight C card Read only.
	 * </p>
	 * 
	 * @throws {@link SmartCardException} when the Mifare card gives any error <br>
	 *         {@link IOException} when the Mifare card gives any error
	 * 
	 */
	@Override
	public void makeCardReadOnly() throws IOException, SmartCardException {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(277, stringTable[208], (byte) -stringTable[91]));
		// The lock bytes of page 2 are read only once and then reused from the cache.
		if (lockBytes == null) {
			lockBytes = read(2);
		}
		byte[] newazData = Arrays.copyOfRange(lockBytes, 0, lockBytes.length);
		// Sets the lock bits in bytes 2 and 3 of page 2 while keeping the bits already set; a
		// failed verified write throws before the cache is updated.
		newazData[2] |= 0xF8;
		newazData[3] |= 0xFF;	

		writeVerified(2, Arrays.copyOfRange(newazData, 0, 4));
		lockBytes = newazData;
		
		// Page 40 is read only if no earlier lock call has cached it.
		if (configPage == null) {
			configPage = read(40);
		}
		byte[] newcData = Arrays.copyOfRange(configPage, 0, configPage.length);
		// Sets the lock and block-lock bits in bytes 0 and 1 of page 40. Static pages are already
		// locked at this point, so a failure here is logged, the method returns, and the card is
		// left partly read-only.
		newcData[0] |= 0xEE;
		newcData[1] |= 0xF0;
		try {
			writeVerified(40, Arrays.copyOfRange(newcData, 0, 4));
			configPage = newcData;
		} catch (SmartCardException e) {
			modules.getLogger().log(ILogger.LogLevel.ERROR, decryptString(577, stringTable[99], (byte) -stringTable[592]), e.getMessage(), e);
			return;
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(209, stringTable[126], (byte) -stringTable[125]) + "true");
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(577, stringTable[99], (byte) -stringTable[592]), decryptString(1208, stringTable[126], (byte) stringTable[9]));
	}

	@Override
	public void disableLockingAndConfiguration() throws IOException, SmartCardException {
		// Static and CC block-locking goes first, then the dynamic block-locking bits in page 40.
		lockTheBlockingOfAllStaticPagesAndCCPage();
		lockTheBlockingOfAllDynamicPages();
	}

	@Override
	public boolean isTagUltralightC() {
		throw new UnsupportedOperationException(decryptString(442, 134, (byte) stringTable[260]));
	}
	
	@Override
	public void lockTheBlockingOfAllDynamicPages() throws IOException, SmartCardException {
		// Page 40 is read fresh here and does not use or update the configPage cache.
		byte[] data = read(40);
		byte[] newData = Arrays.copyOfRange(data, 0, data.length);	// copy of current locking bytes
		// 0x11 sets both block-locking bits in byte 0 and 0x0F sets the four in byte 1; bits
		// already set are kept.
		newData[0] |= 0x11;
		newData[1] |= 0x0F;
		writeVerified(40, Arrays.copyOfRange(newData, 0, 4));
	}

	private static final byte stringTable[] = {18,-62,94,63,16,-14,9,-12,1,76,-34,32,-71,-13,2,1,76,-68,1,-18,13,67,-69,-12,9,-15,82,-79,-2,-6,83,-78,11,-20,16,-6,-3,2,7,-12,16,-13,57,-18,-2,-15,-25,5,-21,62,25,-81,14,-7,1,50,-19,6,
	-3,2,7,-12,16,-13,57,-18,-2,-15,-25,5,-21,62,25,-81,14,-7,1,50,-18,5,18,-7,70,-74,-11,82,-79,-8,8,-1,74,-45,-7,6,-7,14,-14,40,-38,10,-16,12,-9,7,-10,-7,83,-49,-18,-18,16,-13,7,-16,14,-14,81,-36,-45,-7,6,-7,14,-14,81,-87,20,-12,
	-10,15,42,25,-3,2,7,-12,16,-13,57,-18,-2,-15,-25,5,-21,62,25,-81,14,-7,1,50,-21,8,-45,1,-1,11,-14,9,67,-67,-24,4,14,68,-67,-4,-2,-10,-4,12,68,-85,1,16,-14,-6,15,-3,-5,-14,
	16,67,-1,-3,2,7,-12,16,-13,57,-18,-2,-15,-25,5,-21,62,25,-81,14,-7,1,50,-20,7,6,21,-26,5,-19,34,4,8,-12,14,68,-51,12,-15,-3,8,-9,25,25,-52,-3,17,-1,-3,-15,-1,50,
	-36,11,-9,74,-35,-43,-4,11,-9,74,-49,-18,-18,16,-13,7,-16,14,-14,81,-81,14,-7,1,22,-34,52,25,12,3,-4,35,-37,-2,-2,4,-21,8,-9,51,-36,-13,-7,6,-7,14,-14,-21,-11,1,-6,
	6,70,-36,-31,-18,13,67,-51,-20,3,-4,67,-48,-32,1,-14,88,-27,-35,2,7,-12,16,-13,57,-18,-2,-15,-25,5,-21,88,-49,-18,-18,16,-13,7,-16,14,-14,3,8,-19,11,5,-21,62,
	25,-21,0,11,2,-10,-7,10,5,1,-20,14,35,-5,-15,50,-14,12,-47,-34,27,-35,17,-6,38,-44,4,-9,-4,8,-12,11,-6,39,-52,20,-3,-12,-5,10,-7,0,77,-88,14,2,-10,
	77,-72,1,-10,8,-14,16,-20,10,-6,6,70,-83,16,-14,9,-12,1,76,-79,-8,7,10,-4,-14,-2,-3,2,7,-12,16,-13,57,-18,-2,-15,-25,5,-21,88,-14,12,-88,4,2,0,
	6,70,-76,5,-21,88,-77,6,-10,6,-14,11,-10,10,16,-29,9,33,7,25,-21,2,68,-80,-2,10,-14,16,-20,10,-7,0,77,-74,-11,82,-79,-2,-6,83,-84,-3,4,-1,0,-4,
	-3,14,0,67,-74,-6,77,-85,11,2,68,-77,2,6,-17,16,-18,-8,74,13,-34,-48,-1,3,2,5,1,-20,10,-7,0,77,-69,-2,-18,16,-8,-4,-2,10,-14,-2,82,-84,10,-8,
	-7,8,7,67,-74,-5,-4,3,6,-9,7,-10,-7,83,-85,11,2,68,-70,-13,-5,11,-14,20,-12,6,-10,-7,83,-84,2,10,1,-7,2,-4,5,66,-85,4,78,-85,11,2,-5,-10,81,-83,
	12,3,-4,-2,-14,81,-84,3,2,-10,0,10,-7,0,63,-24,-9,1,16,-12,2,1,-2,-13,83,-36,-53,0,11,2,-10,-7,10,5,1,-20,10,-7,0,77,-71,4,-9,-4,6,0,66,
	-38,-9,20,-12,2,4,67,-49,-18,-7,1,68,-47,-40,7,10,-4,-14,-43,82,-49,-18,-7,1,24,-36,11,-9,5,0,67,-49,-18,-18,16,-13,7,-16,14,-14,55,25,-49,-18,-7,1,22,-34,
	52,25,-43,82,-35,-43,-4,11,-9,74,-48,-24,69,-49,-18,-7,1,68,-45,-36,11,-9,5,0,67,-49,-18,-18,16,-13,7,-16,14,-14,55,25,-49,-18,-7,1,22,-34,52,25,-13,0,
	7,-4,1,51,-50,-2,-15,37,-25,-9,11,-3,-1,-3,-15,-1,56,25,-81,14,-7,1,35,-53,0,11,55,-14,-3,2,7,-12,16,-13,57,-18,-2,-15,-25,5,-21,62,25,-76,5,-21,
	59,-53,0,11,2,-10,-7,10,5,1,-20,14,17,-34,14,-12,61,-9,25,-70,-10,10,16,-29,9,33,4,-13,0,7,-4,1,51,-50,-2,-15,37,-25,-9,11,-3,-1,-3,-15,-1,56,25,
	-81,14,-7,1,35,-53,0,11,54,-13,-3,2,7,-12,16,-13,57,-18,-2,-15,-25,5,-21,62,25,-76,5,-21,29,-20,-15,2,0,0,-6,13,68,-74,-11,82,-79,-8,8,-1,-45,-26,-10,6,
	-14,11,71,-27,25,-29,8,-15,-4,21,-18,12,68,-44,-27,-21,88,-52,-34,4,-4,12,68,-49,-18,-18,16,-13,7,-16,14,-14,-2,82,-44,-27,-21,42,-34,52,25,-73,-53,0,11,2,-10,
	-7,10,5,1,-20,14,68,-49,-18,-18,16,-13,7,-16,14,-14,81,-44,-27,-21,62,25,-53,0,11,2,-10,-7,10,5,1,-20,10,-7,0,77,-49,-35,2,11,-3,-15,-1,82,-36,-45,1,
	-4,3,6,-16,14,0,-53,0,11,2,-10,-7,10,5,1,-20,14,17,-34,14,-12,62,16,-85,1,16,-14,-6,15,-3,-5,-14,16,68,-83,12,-15,-3,8,-9,54,-3,2,7,-12,16,
	-13,57,-18,-2,-15,-25,5,-21,88,-79,8,-19,11,5,-21,88,-87,20,-12,-10,15,68,-74,-11,82,-79,-8,8,-1,-36,11,-9,74,-49,-18,-7,1,68,-49,-18,-18,16,-13,7,-16,14,-14,55,25,-49,-18,-7,1,22,-34,52,25,10,6,
	15,-32,-3,3,6,-21,0,11,2,-10,-7,10,5,1,-20,14,17,-34,14,-12,62,16,-49,14,-18,16,-13,7,-16,14,-14,-2,0,-20,-15,-3,8,-9,0,68,-1,-1,-13,-57,12,-15,2,0,0,-6,13,-21,-2,
	-11,82,-34,-16,6,40,-88,7,0,-7,83,-84,-3,4,-1,0,-4,-3,83,-41,-26,-18,13,-20,21,-18,12,68,-76,5,-21,88,-84,-2,4,-4,12,56,11,-1,-81,3,6,3,-19,13,
	68,-86,1,13,68,-34,-16,6,40,-87,6,5,4,67,-66,-21,0,11,2,-10,-7,10,5,1,-20,14,60,-63,-4,-6,12,-12,75,-74,-6,-7,83,-76,5,-21,42,-34,66,11,-71,-4,-6,12,-12,75,-67,-24,
	4,14,68,-76,5,-21,34,-16,-14,-2,9,-7,0,68,-4,11,-9,26,-18,-7,1,68,-51,12,-15,-3,8,-9,0,-3,17,-1,-3,-15,-1,-13,0,7,43,25,-45,0,7,-4,1,51,-50,-2,-15,37,-25,
	-9,11,-3,-1,-3,-15,-1,82,-49,-18,-18,16,-13,7,-16,14,-14,81,-81,14,-7,1,22,-34,52,25,-53,0,11,2,-10,-7,10,5,1,-20,14,68,-42,-38,77,-52,-34,14,-12,66,-5,16,-39,-28,-9,
	-4,6,0,66,-12,-12,-10,15,68,-84,10,-8,-7,8,7,67,-67,-4,68,-67,-4,-16,-4,17,-1,-10,77,-17,15,-66,-14,9,67,-18,-5,20,31,-21,0,11,2,-10,-7,10,5,1,-20,14,42,25,
	-76,5,-21,59,-53,0,11,2,-10,-7,10,5,1,-20,14,17,-34,14,-12,61,17,-49,-18,-18,16,-13,7,-16,14,-14,81,-44,-27,-21,62,25,-45,-7,6,-7,14,-14,31,-20,3,-4,67,-51,12,-15,-3,
	8,-9,25,25,-27,-21,34,-16,-14,-2,9,-7,0,51,25,-38,-9,20,-12,2,4,67,-44,-27,-21,88,-45,-26,-10,6,-14,11,-53,0,11,2,-10,-7,10,5,1,-20,14,68,-52,-34,14,-12,62,-53,
	0,11,2,-10,-7,10,5,1,-20,14,17,-34,14,-12,61,-9,25,-76,5,-21,59};
	private static int stringKey = 0x8C;
	/**
	 * Builds a string of len+2 characters from a running key that each table entry, starting at
	 * offset+4, lowers by its own value plus one.
	 */
	private static String decryptString(int offset, int len, short key) {
		byte decrypted[] = new byte[len+2];
		for(int i = 0; i < decrypted.length; i += 1) {
			decrypted[i] = (byte)(key + 32);
			if(i < decrypted.length - 1) {
				key = (short) (key - stringTable[offset + i + 4] - 1);
			}
		}
		return new String(decrypted, 0).intern();
	}


}

/*
 * Collects card response bytes in a growing static buffer and turns them into an 8-byte value
 * using AES-CMAC under a session key derived from a key-store master key. All state is static and
 * shared by every caller in the process. Calls must come in order: loadKeyStore, then
 * generateTranscatioMacSessionKeys, then collectTMI for each response, then getTMV.
 * decryptReaderID also needs the session keys first. setTMI replaces or clears the buffer, which
 * is the only way to start a new collection.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyStore;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * This class holds all the transaction mac information and perform related operations
 */
public class TMIUtils {

	/**
	 * Accumulated input bytes. While null, getTMV returns null instead of a MAC.
	 */
	private static byte[] tmi 						= null; 
	/**
	 * Both session keys stay null until generateTranscatioMacSessionKeys fills them.
	 */
	private static byte[] transactionMacKey			= null;
	private static byte[] encryptionKey				= null;
	/**
	 * Must be set through loadKeyStore before key generation, or the getKey call dereferences
	 * null.
	 */
	private static IKeyStore keyStore				= null;
	public static CustomModules modules;
	protected TMIUtils() {
	}
    
	public static void loadKeyStore(IKeyStore store) {
	    keyStore = store;
	}
	
	public static void collectTMI ( byte[] rapduData) {
		
		// Bytes are appended in call order, so responses must be collected in the order they were
		// exchanged.
		tmi = CustomModules.getUtility().append(new byte[][] { tmi, rapduData });	
	}
	
	public static byte[] getTMI ( ) {
		
		return tmi;
		
	}
	
	public static void setTMI (byte[] tmivalue ) {
		tmi = tmivalue;
		return;
	}
	
	public static void generateTranscatioMacSessionKeys ( byte keyType, 
			byte keyNumber, int counter, byte[] uid)
		throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, 
		IllegalBlockSizeException, BadPaddingException, SmartCardException {   
		
	    byte[] masterKey = keyStore.getKey(keyType, keyNumber);
	    
		// The two derivation inputs differ only in the leading byte passed to append. The counter
		// follows as four bytes, then the uid.
		byte[] hTMACSession = CustomModules.getUtility().append( (byte)0x5A,
		    	new byte[][] { {0x00,0x01,0x00,(byte)0x80},  CustomModules.getUtility().intToBytes(counter, 4), uid});
		
		byte[] hENCSession = CustomModules.getUtility().append( (byte)0xA5,
		    	new byte[][] { {0x00, 0x01, 0x00, (byte)0x80},  CustomModules.getUtility().intToBytes(counter, 4), uid});
		
		// Each key is the CMAC of its own input under the same master key, with a zero starting
		// vector.
		transactionMacKey =  cmac(hTMACSession, masterKey, new byte[16]);
		encryptionKey = cmac(hENCSession, masterKey, new byte[16]);
		
	}
	
	
	public static byte[] getTMV() 
			 throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, 
					IllegalBlockSizeException, BadPaddingException {
		
		byte[] tmv = null;
		
		if (tmi == null) return tmv;
		
		//calculate CMAC of the collected TMI with the transaction MAC session key
		byte[] cmac = cmac ( tmi, transactionMacKey, new byte[16]); 
		//use the odd-indexed bytes of the cmac as tmv
		
		int index = 0;
		// Moves bytes 1, 3, …, 15 into positions 0 to 7, so c0..c15 becomes c1 c3 c5 c7 c9 c11 c13
		// c15. Working in place is sound because index is always below i.
		for (int i = 1 ; i < 16 ; i+=2) {
			cmac[index]= cmac[i];
			index++;
		}
		
		byte [] truncated = Arrays.copyOfRange(cmac, 0, 8);
		return truncated;
		
	}
	
	 /*
	  * decrypts the cryptogram given
	  */
	 public static byte[] decryptReaderID ( byte[] cryptoGram) throws GeneralSecurityException {
		 
			byte[] data = encryptionKey;
			byte[] iv = new byte[16]; // Initial vector of 16 bytes
	        // This uses a zero IV with no padding, so the cryptogram length must be a multiple of
	        // 16 or doFinal throws. If the keys were never generated, the null key makes
	        // SecretKeySpec throw.
	        Cipher decCypher = Cipher.getInstance("AES/CBC/NoPadding");
	        SecretKeySpec secretKeySpec = new SecretKeySpec(data, "AES");
	        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
	        decCypher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
	        byte[] decText= decCypher.doFinal(cryptoGram);
		 
	        return decText;
	 }
	 
	/*
	 * CMAC implementation using AES 
	 */
	private static byte[] cmac(final byte[] message, final byte[] key, final byte[] initialVector) 
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException
	{
	    // ECB is applied to single blocks only; the chaining is done by hand in the loop below.
	    final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
	    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
	    final int macSize = cipher.getBlockSize();
	    byte[] bX = Arrays.copyOf(initialVector, 16);
	    // Rounds the length up to a multiple of 16 and leaves the fill zero: 20 bytes gives 32,
	    // and 32 stays 32.
	    final byte[] bY = new byte[(message.length % 16 == 0 ? 0 : 16 - (message.length % 16)) + message.length];
	    System.arraycopy(message, 0, bY, 0, message.length);
	    final byte[] lSubKey = new byte[macSize];
	    final byte[] nSubKey = new byte[macSize];
	    final byte[] lZero = cipher.doFinal(new byte[macSize]);
	    // The first subkey is E(0) shifted left one bit, with 0x87 XORed into the last byte when
	    // the top bit of E(0) was set. AES has a 16-byte block, so 0x87 is the constant chosen.
	    System.arraycopy(CustomModules.getUtility().shiftOneBitLeft(lZero),0,lSubKey,0,macSize);
	    if ((lZero[0] & 0x80) != 0)
	    {
	        byte con = macSize == 16 ? (byte)0x87 : (byte)0x1B;
	        lSubKey[ macSize - 1 ] ^= con;
	    }
	    // A full last block is XORed with the first subkey. Otherwise 0x80 marks the end and the
	    // block is XORed with a second subkey. For 20 bytes, bY[20] is 0x80 and bytes 21 to 31
	    // stay zero.
	    if (message.length % macSize == 0)
	    {
	    	//xor the y with lSubKey
	    	  byte[] rHash = CustomModules.getUtility().xor(Arrays.copyOfRange(bY, 
	    	              bY.length - macSize, bY.length),lSubKey);
	        //just copy rHash to Y's last block position
	        System.arraycopy(rHash, 0, bY, bY.length - macSize, macSize);
	    }
	    else
	    {
	    	 bY[message.length] = (byte)0x80; 
	        System.arraycopy(CustomModules.getUtility().shiftOneBitLeft(lSubKey),0,nSubKey,0,macSize);
	        if ((lSubKey[0] & 0x80) != 0)
	        {
	            byte con = macSize == 16 ? (byte)0x87 : (byte)0x1B;
	            nSubKey[ macSize - 1 ] ^= con;
	        }
	        byte[] rHash = CustomModules.getUtility().xor(Arrays.copyOfRange(bY, 
	        		bY.length - macSize, bY.length),nSubKey);
	        System.arraycopy(rHash, 0, bY, bY.length - macSize, macSize);
	    }
	    // CBC chaining: each block is XORed with the previous output and then encrypted. The final
	    // output is the 16-byte MAC.
	    for (int i = 0; i < bY.length; i+=macSize)
	    {
	    	byte[] nextMessageBlock = CustomModules.getUtility().xor  ( bX, Arrays.copyOfRange(bY, i, i + macSize));
	        bX = cipher.doFinal(nextMessageBlock);
	    }
	    return bX;
	}
	
	
}

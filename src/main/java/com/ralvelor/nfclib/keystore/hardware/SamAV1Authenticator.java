/*
 * Authenticates the host to a SAM with the key in entry 0 using a two-pass challenge-response,
 * then derives a session key from the exchanged random numbers. getFirstReader reads the SAM's key
 * entry to choose the key class and loads the matching key from the library key store. It then
 * sends the first frame and decrypts the SAM's challenge, answers with its own random number plus
 * the rotated challenge, and checks the SAM's rotated reply. encryptData and decryptData read the
 * inherited sessionKey and iv fields, so these hold the static key and a zero IV during the
 * exchange and the derived key afterwards.
 */
package com.ralvelor.nfclib.keystore.hardware;

import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*package*/ final class SamAV1Authenticator extends SamAV1Base {

    /**
     * Set from the library singleton inside getFirstReader and null until then.
     */
    private IKeyStore keyStore = null;

    /**
     * Throws SAMException when the key entry length, a response length or the returned random
     * check fails; on a wrong first response length it also calls killAuthentication before
     * throwing.
     */
    final void getFirstReader()
            throws IOException, GeneralSecurityException, SmartCardException {
        
        NxpLogUtils.d("SAM AV1", "authenticateHost PARAMETERS:"
                + "authType: " + 0 + "keyNo: " + 0 + "keyVersion: " + 0
                + "samKeyNo: " + 0 + "samKeyVersion: " + 0 + "divInput: "
                + Utilities.dumpBytes(null));
        byte[] samResp = null;
        byte[] status = new byte[7];
        byte[] KeyDiversityParams = new byte[1];
        byte[] response = getKeyEntry(0);
        NxpLogUtils.d("SAM AV1", "key getKeyEntry= " + Utilities.dumpBytes(response));
        int length = response.length;
        int keyInfo;
        // Only key entry responses of 11 or 12 bytes are accepted; any other length throws
        // SAMException code 2 before the key store is touched.
        if (length == 11 || length == 12) {

            // The key entry settings byte sits two bytes before the end of the response
            byte evenByte = response[length - 2];
            // 0x04 in that byte sets cachedKeyLength to 1, and any other value sets it to 0.
            if (evenByte == 0x04) {
                cachedKeyLength = 1;
            } else {
                cachedKeyLength = 0;
            }
            // After subtracting two, length indexes the same settings byte, and bits 3 to 5 (mask
            // 0x38) pick the key class; e.g. 0x30 & 0x38 = 0x30, shifted right by 3 gives 6, so
            // keyInfo becomes 2, while results 2 to 5 and 7 fall back to 0.
            length -= 2;
            byte keyTypeIndicator = (byte) (response[length] & 0x38);
            switch (keyTypeIndicator >> 3) {
            case 0:
                keyInfo = 0;
                break;
            case 1:
                keyInfo = 1;
                break;
            case 6:
                keyInfo = 2;
                break;
            default:
                keyInfo = 0;
                break;
            }
        } else {
            throw new SAMException("SAM response blockLength error", 2);
        }
        
        KeyDiversityParams[0] = SamConstants.SAM_AV1_AUTH_PARAM_NO_DIVERSIFY;
        
        // The host key comes from local key store entry 0 version 0, and its type decides the
        // cipher for the whole exchange.
        keyStore = NxpNfcLib.getInstance().getKeyStore();
        byte[] key = keyStore.getKey(0, (byte) 0);
        keyType = keyStore.getKeyEntry(0).getKeyType();
        // The first 8 bytes are copied over bytes 8 to 15 in the same array, which needs the
        // stored key to be at least 16 bytes; the equal halves later make buildSessionKey take its
        // single-key branch.
        if (keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_DES) {
            // Session key should be of 16 bytes - 
            // -> meaning TDES key
            System.arraycopy(key, 0, key, 8, 8);
        }
        // getKeyInfo returns, in order, the key length, random number length, cipher block length
        // and CRC length; only the random and block lengths steer the exchange below.
        int[] keyLengthInfo = getKeyInfo(keyType, keyInfo);
        int keyLength = keyLengthInfo[0];
        int rndblength = keyLengthInfo[1];
        int blocklength = keyLengthInfo[2];
        int crclength = keyLengthInfo[3];
        NxpLogUtils.d("SAM AV1", "keyLength " + keyLength);
        NxpLogUtils.d("SAM AV1", "crcLength " + crclength);
        NxpLogUtils.d("SAM AV1", "rndblength " + rndblength);
        NxpLogUtils.d("SAM AV1", "blocklength " + blocklength);
        
        if (keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_3K3DES
                || keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_2K3DES
                || keyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_DES) {
            NxpLogUtils.d("SAM AV1", "authenticateHostAV1 PARAMETERS: "
                    + " Param1: " + keyType);
        }
        
        // The first frame is built raw: class 0x80, instruction 0xA4, zero P1 and P2, length byte
        // 2 and two zero bytes, with the diversification byte appended next for eight bytes in
        // all.
        status[0] = (byte) 0x80;
        status[1] = (byte) 0xA4;
        status[2] = (byte) 0x00; // P1
        status[3] = (byte) 0x00; // P2
        status[4] = (byte) 2; // LC
        status[5] = (byte) 0x00; // DATA
        status[6] = (byte) 0x00; // Key number
        byte[] part1cmd = Utilities.append(status, KeyDiversityParams);
        NxpLogUtils.d("SAM AV1", "Part1 Command ----------> "
                + Utilities.dumpBytes(part1cmd));
        SamCommand cmd = new SamCommand(part1cmd);
        ResponseFrameBuffer resp = new ResponseFrameBuffer();
        // The data length is taken before checkStatus runs, and checkStatus throws on a bad status
        // before the data is decrypted.
        samResp = transceiveChecked(cmd, resp);
        int length2 = samResp.length;
        checkStatus(resp);
        NxpLogUtils.d("SAM AV1", "Part1 Resp ----------> "
                + Utilities.dumpBytes(samResp));
        // sessionKey and iv must be set before decryptData because the cipher helpers read these
        // fields, so both passes use the static key and a zero IV one block long.
        sessionKey = Arrays.copyOf(key, key.length);
        iv = new byte[blocklength];
        Arrays.fill(iv, (byte) 0);
        authState = 0;
        NxpLogUtils.d("SAM AV1", "Before check auth type");
        byte[] rnd2 = null;
        // The SAM's first answer must be exactly one random number long; otherwise the
        // authentication is killed with argument 1 before throwing.
        if (length2 == rndblength) {
            NxpLogUtils.d("SAM AV1", "Before decrypt");
            rnd2 = decryptData(samResp, keyType);
            NxpLogUtils.d("SAM AV1", " rndB: " + Utilities.dumpBytes(rnd2));
        } else {
            super.killAuthentication((byte) 1);
            throw new SAMException("SAM response Length error", 0);
        }
        byte[] rnd1 = Utilities.generateRandom(rndblength);
        NxpLogUtils.d("SAM AV1", "After Random number rndA" + Utilities.dumpBytes(rnd1));
        // The SAM's number rotated one byte left, e.g. B0..B7 becoming B1..B7 B0, follows the host
        // number, and the pair is encrypted as one message; the length byte rndblength << 1 counts
        // this pair, 16 for rndblength 8.
        byte[] rnd3 = Utilities.append(rnd1, Utilities.rotateOneByteLeft(rnd2));
        NxpLogUtils.d("SAM AV1", "rndAB" + Utilities.dumpBytes(rnd3));
        byte[] part2cmd = encryptData(rnd3, keyType);
        NxpLogUtils.d("SAM AV1", "After encrypt rndAB" + Utilities.dumpBytes(part2cmd));
        byte[] part2command = Utilities.append(part2cmd, KeyDiversityParams);
        SamCommand cmd2 = new SamCommand((byte) 0xA4, (byte) (rndblength << 1),
                part2command);
        ResponseFrameBuffer resp2 = new ResponseFrameBuffer();
        samResp = transceiveChecked(cmd2, resp2);
        int length3 = samResp.length;
        checkStatus(resp2);
        byte[] rnd4 = null;
        if (length3 == rndblength) {
            rnd4 = decryptData(samResp, keyType);
            NxpLogUtils.d("SAM AV1", "rndAB: " + Utilities.dumpBytes(rnd4));
        } else {
            throw new SAMException("SAM response Length error", 0);
        }
        
        // Moving the last byte to the front undoes a one-byte left rotation, e.g. A1..A7 A0
        // becomes A0..A7; if the result differs from rnd1 the method throws.
        byte[] rnd5 = Utilities.append(rnd4[rnd4.length - 1],
                Utilities.truncate(rnd4, 0, rnd4.length - 1));
        NxpLogUtils.d("SAM AV1", "rndAB" + Utilities.dumpBytes(rnd5));
        if (!Arrays.equals(rnd5, rnd1)) {
            throw new SAMException("SAM response authentication error", 0);
        }
        NxpLogUtils.d("SAM AV1", " rndB: " + Utilities.dumpBytes(rnd2));
        // The derived key is written into the existing sessionKey array and the IV is cleared
        // again, so later commands start from a zero IV with the new key.
        sessionKey = buildSessionKey(key, keyType, rnd1, rnd2);
        Arrays.fill(iv, (byte) 0);
        NxpLogUtils.d("SAM AV1", "Auth success");
        NxpLogUtils.d("SAM AV1", "Auth success");
    }

    /**
     * Passes the card key, security key and card UID to changeKeyEntry of the base class, with the
     * key number, option and settings fixed to 0 and the other arguments fixed as shown.
     */
    final void changeKey(byte[] cardKey, byte[] securityKey ,byte[] desfireCardUid) throws GeneralSecurityException, SmartCardException {
        
        byte keyNoToChange = 0;
        byte keySettings = (byte) 0x00;
        byte changeKeyOption = (byte) 0x00;
        
        super.changeKeyEntry(0, 0, 0,
        (byte) 0xff, cardKey, changeKeyOption, keySettings,
                keyNoToChange, (byte) 0xFF, securityKey, desfireCardUid, (byte) 0x00);
    }

    /**
     * DES, 2K3DES and 3K3DES keys go to cryptAes, which runs Triple-DES, and AES128 and AES192
     * keys go to cryptDesede, which runs AES; any other type returns null. Cipher errors, such as
     * data that is not a whole number of blocks under NoPadding, are rethrown as SAMException code
     * 1.
     */
    private byte[] encryptData(byte[] data, IKeyConstants.KeyType keyType)
            throws IOException, SAMException {
        if (data == null)
            throw new IllegalArgumentException("encrypt - data == null");
        try {
            byte[] result = null;
            switch (keyType) {
            case KEYSTORE_KEY_TYPE_DES:
            case KEYSTORE_KEY_TYPE_2K3DES:
            case KEYSTORE_KEY_TYPE_3K3DES:
                result = cryptAes(data, Cipher.ENCRYPT_MODE);
                break;
            case KEYSTORE_KEY_TYPE_AES128:
            case KEYSTORE_KEY_TYPE_AES192:
                result = cryptDesede(data, Cipher.ENCRYPT_MODE);
                break;
            default:
                break;
            }
            return result;
        } catch (GeneralSecurityException e) {
            throw new SAMException(e, "encrypt", 1);
        }
    }

    /**
     * Uses the same type-to-cipher mapping as encryptData, returns null for other types and
     * rethrows cipher errors as SAMException code 1.
     */
    private byte[] decryptData(byte[] data, IKeyConstants.KeyType keyType)
            throws IOException, SAMException {
        if (data == null)
            throw new IllegalArgumentException("encrypt - data == null");
        try {
            byte[] result = null;
            switch (keyType) {
            case KEYSTORE_KEY_TYPE_DES:
            case KEYSTORE_KEY_TYPE_2K3DES:
            case KEYSTORE_KEY_TYPE_3K3DES:
                result = cryptAes(data, Cipher.DECRYPT_MODE);
                break;
            case KEYSTORE_KEY_TYPE_AES128:
            case KEYSTORE_KEY_TYPE_AES192:
                result = cryptDesede(data, Cipher.DECRYPT_MODE);
                break;
            default:
                break;
            }
            return result;
        } catch (GeneralSecurityException e) {
            throw new SAMException(e, "encrypt", 1);
        }
    }

    // Triple-DES in CBC mode with the current session key and IV
    private byte[] cryptAes(byte[] data, int mode)
            throws GeneralSecurityException {
        NxpLogUtils.d("SAM AV1", "tripleDes");
        NxpLogUtils.d("SAM AV1", "Session Length" + sessionKey.length + "IV Length"
                + iv.length);
        // With NoPadding the data must be a whole number of 8-byte blocks, and the key is whatever
        // sessionKey holds at that moment.
        Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
        SecretKeySpec k = new SecretKeySpec(sessionKey, "DESede");
        c.init(mode, k, new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    // AES in CBC mode with the current session key and IV
    private byte[] cryptDesede(byte[] data, int mode)
            throws GeneralSecurityException {
        NxpLogUtils.d("SAM AV1", "AES data Length" + data.length);
        // AES blocks are 16 bytes, so the data must be a multiple of 16, and init fails unless
        // sessionKey has a valid AES key length.
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec k = new SecretKeySpec(sessionKey, "AES");
        c.init(mode, k, new IvParameterSpec(iv));
        byte[] encData = c.doFinal(data);
        NxpLogUtils.d("SAM AV1", " After AES ");
        return encData;
    }

    /**
     * Fills the sessionKey array in place from 4-byte slices of both random numbers and returns
     * it; key is only read to tell 2K3DES from single DES, and other types return null.
     */
    private byte[] buildSessionKey(byte[] key, IKeyConstants.KeyType keyType,
            byte[] rnd1, byte[] rnd2) {
        int typeConfig = 0;
        switch (keyType) {
        case KEYSTORE_KEY_TYPE_DES:
        case KEYSTORE_KEY_TYPE_2K3DES:
            for (int i = 0; i < 8; i++) {
                // Bit 0 of each byte is masked off, so bytes differing only there, such as 0x01
                // and 0x00, count as equal and give the single-key layout.
                if ((key[i] & 0xFE) != (key[i + 8] & 0xFE))
                    typeConfig = 1;
            }
            System.arraycopy(rnd1, 0, sessionKey, 0, 4);
            System.arraycopy(rnd2, 0, sessionKey, 4, 4);
            if (typeConfig == 1) { // 2K3DES
                System.arraycopy(rnd1, 4, sessionKey, 8, 4);
                System.arraycopy(rnd2, 4, sessionKey, 12, 4);
            } else {
                // With equal halves, rnd1[0..3] and rnd2[0..3] are repeated, which yields two
                // identical 8-byte halves.
                System.arraycopy(rnd1, 0, sessionKey, 8, 4);
                System.arraycopy(rnd2, 0, sessionKey, 12, 4);
            }
            break;
        case KEYSTORE_KEY_TYPE_AES192:
        case KEYSTORE_KEY_TYPE_3K3DES:
            // Takes bytes 0 to 3, 6 to 9 and 12 to 15 of each random number, so both must be at
            // least 16 bytes long and sessionKey at least 24.
            System.arraycopy(rnd1, 0, sessionKey, 0, 4);
            System.arraycopy(rnd2, 0, sessionKey, 4, 4);
            System.arraycopy(rnd1, 6, sessionKey, 8, 4);
            System.arraycopy(rnd2, 6, sessionKey, 12, 4);
            System.arraycopy(rnd1, 12, sessionKey, 16, 4);
            System.arraycopy(rnd2, 12, sessionKey, 20, 4);
            break;
        case KEYSTORE_KEY_TYPE_AES128:
            // Takes bytes 0 to 3 and 12 to 15 of each random number, giving a 16-byte key.
            System.arraycopy(rnd1, 0, sessionKey, 0, 4);
            System.arraycopy(rnd2, 0, sessionKey, 4, 4);
            System.arraycopy(rnd1, 12, sessionKey, 8, 4);
            System.arraycopy(rnd2, 12, sessionKey, 12, 4);
            break;
        default:
            return null;
        }
        return sessionKey;
    }
}

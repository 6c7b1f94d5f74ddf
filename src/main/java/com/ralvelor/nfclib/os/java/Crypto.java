/*
 * Provides CRC-16 and CRC-32 checksums, random bytes, ECDSA signature checks and factories for
 * cipher objects that share the injected utility. The CRC check methods compute a checksum over
 * every byte except the trailing checksum and compare it low byte first. Signature checking goes
 * through several steps: it builds a fixed curve over a 128-bit prime field, turns a hex point
 * string into a public key spec, re-encodes a raw 32-byte r-then-s signature as DER, and verifies
 * it with the JDK Signature API.
 */
package com.ralvelor.nfclib.os.java;

import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ICryptoGram;
import com.ralvelor.nfclib.sysinterfaces.IUtility;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

public class Crypto implements ICrypto {
    private IUtility utility = null;

    public Crypto(IUtility utility) {
        this.utility = utility;
    }

    @Override
    public boolean checkCRC16(byte[] data) {
        boolean result = false;
        if ((data == null) || (data.length < 3)) {
            // too short to hold a CRC, result stays false
        } else {
            // The checksum covers everything but the last two bytes, so a 5-byte array is checked
            // over its first 3 bytes.
            int b1 = crc16(Arrays.copyOfRange(data, 0, data.length - 2));

            // The CRC is stored little-endian: a computed 0x1234 matches only when the last two
            // bytes are 0x34 then 0x12.
            if (((byte) b1 == data[data.length - 2]) & ((byte) (b1 >> 8) == data[data.length - 2 + 1])) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean checkCRC32(byte[] data) {
        boolean result = false;
        if ((data == null) || (data.length < 5)) {
            // too short to hold a CRC, result stays false
        } else {
            int b1 = crc32(Arrays.copyOfRange(data, 0, data.length - 4));

            // The four stored bytes must equal the CRC from its lowest to its highest byte. The
            // top byte is compared after a sign-extending shift, which still matches the
            // sign-extended array byte.
            if (((byte) b1 == data[data.length - 4]) & ((byte) (b1 >> 8) == data[data.length - 4 + 1]) & ((byte) (b1 >> 16) == data[data.length - 4 + 2])
                    & ((b1 >> 24) == data[data.length - 4 + 3])) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int crc16(byte[] bytes) {
        // Starts from 0x6363 and folds in one byte per iteration with shifts instead of a lookup
        // table. The result is masked to 16 bits, and an empty array returns 0x6363.
        int w_crc = 0x6363;
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            int br = (b & 0xFF);
            int ch = br ^ w_crc;
            ch = ch & 0xFF;
            ch = ch ^ (ch << 4);
            ch = ch & 0xFF;
            w_crc = (w_crc >> 8) ^ (ch << 8) ^ (ch << 3) ^ (ch >> 4);
        }
        return (w_crc & 0xFFFF);
    }

    @Override
    public int crc32(byte[] bytes) {
        // This is the reflected CRC-32 with polynomial 0xEDB88320 and an all-ones start. The value
        // is returned with no final inversion, so checkCRC32 compares against this raw register.
        int crc = 0xFFFFFFFF;
        // For each byte of the data
        for (int i = 0; i < bytes.length; i++) {
            // The byte is sign-extended here, but the 0xFF mask on the next line keeps only its
            // low 8 bits.
            int ch = bytes[i];
            // XOR the current byte with
            // the low byte of the current CRC.
            int temp = ((crc ^ ch) & 0xFF);

            // Treat all 8 bits
            for (int j = 0; j < 8; j++) {
                if ((temp & 1) == 1) {
                    // If the Least Significant Bit of rem is 1
                    // Right shift by 1
                    // Xor with polynomial
                    temp = (int) ((temp >>> 1) ^ (0xEDB88320));
                } else {
                    // Else, Right shift by 1
                    temp = (int) (temp >>> 1);
                }
            }
            // The register shifts right by one byte and absorbs the 8-bit remainder worked out
            // above.
            crc = (int) ((crc >>> 8) ^ temp);
        }
        return crc;
    }

    @Override
    public byte[] generateRandom(int length) {
        byte[] randomBytes = new byte[length];
        SecureRandom randomGenerator = null;
        try {
            // A named SHA1PRNG instance is asked for first. If the platform lacks it, the catch
            // block fills the same array from the default SecureRandom.
            randomGenerator = SecureRandom.getInstance("SHA1PRNG");
            randomGenerator.nextBytes(randomBytes);
        } catch (NoSuchAlgorithmException e) {
            e.getStackTrace();
            // fall back to the platform's default secure generator
            new SecureRandom().nextBytes(randomBytes);
        }
        return randomBytes;
    }

    @Override
    public ICryptoGram getAESCrypto(CryptAlgoMode mode) {
        return new AESCryptoGram(mode, utility);
    }

    @Override
    public ICryptoGram getTrippleDESCrypto(CryptAlgoMode mode) {
        return new DESCryptoGram(mode, utility);
    }

    @Override
    public ICryptoGram getTwoKeyTrippleDESCrypto(CryptAlgoMode mode) {
        return null;
    }

    @Override
    public ICryptoGram getThreeKeyTrippleDESCrypto(CryptAlgoMode mode) {
        return null;
    }

    @Override
    public boolean checkEcdaSignature(String pubKeyBytes, byte[] signatureBytes, byte[] digest) throws NoSuchAlgorithmException {

        BigInteger prime = new BigInteger("fffffffdffffffffffffffffffffffff", 16);
        ECFieldFp fp = new ECFieldFp(prime);

        BigInteger a = new BigInteger("fffffffdfffffffffffffffffffffffc", 16);

        BigInteger b = new BigInteger("e87579c11079f43dd824993c2cee5ed3", 16);
        EllipticCurve curve = new EllipticCurve(fp, a, b);

        BigInteger x = new BigInteger("161ff7528b899b2d0c28607ca52c5b86", 16);

        BigInteger y = new BigInteger("cf5ac8395bafeb13c02da292dded7a83", 16);
        ECPoint g = new ECPoint(x, y);

        BigInteger ords = new BigInteger("fffffffe0000000075a30d1b9038a115", 16);

        // The final argument is the cofactor, 1, and the order is the ords value above.
        ECParameterSpec ecParams = new ECParameterSpec(curve, g, ords, 1);
        // The spec is null when the key string does not have the layout that getEcPubKey accepts.
        ECPublicKeySpec pubKeySpec = getEcPubKey(pubKeyBytes, ecParams);
        boolean verv = checkEcdsaSignature(pubKeySpec, signatureBytes, digest);
        return verv;

    }

    public static ECPublicKeySpec getEcPubKey(final String compressedPublicKey, final ECParameterSpec spec) {
        ECPublicKeySpec result = null;
        // Only a 66-character hex string beginning with 04 is accepted: chars 2 to 33 give x and
        // chars 34 to 65 give y, 32 hex digits each. Any other input returns null.
        if ((compressedPublicKey != null) && (compressedPublicKey.length() == 66) && compressedPublicKey.startsWith("04")) {
            String xHex = compressedPublicKey.substring(2, 34);
            String yHex = compressedPublicKey.substring(34, 66);
            BigInteger x = new BigInteger(xHex, 16);
            BigInteger y = new BigInteger(yHex, 16);
            java.security.spec.ECPoint w = new java.security.spec.ECPoint(x, y);
            result = new ECPublicKeySpec(w, spec);
        }
        return result;
    }

    public static boolean checkEcdsaSignature(final ECPublicKeySpec pubKeySpec, byte[] signature, byte[] message) throws NoSuchAlgorithmException {
        boolean result = false;
        KeyFactory kf = null;
        try {
            // If the JDK has no "EC" key factory, the "ECDSA" name is tried instead. A failure
            // there propagates as NoSuchAlgorithmException.
            kf = KeyFactory.getInstance("EC");
        } catch (NoSuchAlgorithmException e) {
            kf = KeyFactory.getInstance("ECDSA");
        }

        if (kf == null) {
        } else {
            try {
                PublicKey pub = kf.generatePublic(pubKeySpec);
                // NONEwithECDSA does no hashing, so the message bytes passed in are verified as
                // the digest itself.
                Signature ecdsa = Signature.getInstance("NONEwithECDSA");
                ecdsa.initVerify(pub);
                ecdsa.update(message);
                byte[] dgst = signature;
                byte[] encodedSignature = derEncodeSignature(dgst);
                result = ecdsa.verify(encodedSignature);
            } catch (SignatureException | InvalidKeySpecException | InvalidKeyException e) {
                result = false;
            }
        }

        return result;
    }

    public static byte[] derEncodeSignature(byte[] rByteArray) {
        // The raw signature is read as 16 bytes of r followed by 16 bytes of s, so the input must
        // hold at least 32 bytes.
        byte[] rBytes = Arrays.copyOfRange(rByteArray, 0, 16);
        byte[] sBytes = Arrays.copyOfRange(rByteArray, 16, 32);
        int rBytesLen = rBytes.length;
        int sBytesLen = sBytes.length;
        // A set high bit would make the DER INTEGER negative, so one leading zero byte is
        // reserved.
        if ((rBytes[0] & 0x80) != 0)
            rBytesLen += 1;
        if ((sBytes[0] & 0x80) != 0)
            sBytesLen += 1;
        // Adds 2 bytes for the SEQUENCE header and 2 bytes each for the two INTEGER tag and length
        // pairs. For example, if r needs padding and s does not, the lengths are 17 and 16, the
        // array holds 39 bytes and the sequence length is 37.
        byte[] result = new byte[rBytesLen + sBytesLen + 2 + 2 + 2];

        result[0] = 0x30;
        result[1] = (byte) (rBytesLen + 4 + sBytesLen);
        result[2] = 0x02;
        result[3] = (byte) rBytesLen;
        result[4 + rBytesLen] = 0x02;
        result[4 + rBytesLen + 1] = (byte) sBytesLen;
        // These zeros act as the padding byte when one was reserved; otherwise the copies below
        // overwrite them.
        result[4] = 0;
        result[4 + rBytesLen + 2] = 0;

        // Each value is right-aligned in its slot, so any padding zero stays in front of it.
        System.arraycopy(rBytes, 0, result, 4 + rBytesLen - rBytes.length, rBytes.length);
        System.arraycopy(sBytes, 0, result, 4 + rBytesLen + 2 + sBytesLen - sBytes.length, sBytes.length);

        return result;
    }
}

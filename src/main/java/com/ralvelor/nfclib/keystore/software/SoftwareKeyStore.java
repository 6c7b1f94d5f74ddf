package com.ralvelor.nfclib.keystore.software;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.keystore.common.KeyInfo;
import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ICryptoGram;
import com.ralvelor.nfclib.sysinterfaces.ILogger;
import com.ralvelor.nfclib.sysinterfaces.IUtility;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements Software Keystore abstraction
 */
public class SoftwareKeyStore implements IKeyStore {

    private ILogger logger = null;
    private static IUtility utility = null;
    private ICryptoGram ecbAesCrypto = null;
    private ICryptoGram tripleDesCrypto = null;
    private ICryptoGram cbcAesCrypto = null;
    private ICrypto crypto = null;

    /**
     * Key entries, by key index.
     */
    private HashMap<Integer, SoftwareKeyInfo> keyInfos = null;


    /**
     * Constructor
     * @param logger - ILogger object
     * @param utility - Utility object
     * @param cr - Crypto object
     */
    public SoftwareKeyStore(ILogger logger, IUtility utility, ICrypto cr) {
        this.logger = logger;
        // The utility is held in a static field, so each new store replaces it for every instance,
        // including the static CMAC helpers.
        SoftwareKeyStore.utility = utility;
        this.crypto = cr;
        ecbAesCrypto = crypto.getAESCrypto(ICrypto.CryptAlgoMode.ECB);
        cbcAesCrypto = crypto.getAESCrypto(ICrypto.CryptAlgoMode.CBC);
        tripleDesCrypto = crypto.getTrippleDESCrypto(ICrypto.CryptAlgoMode.ECB);
        keyInfos = new HashMap<Integer, SoftwareKeyInfo>();

        // The store starts with indices 0 to 15, each a version-0 2K3DES entry. Because of this,
        // addKey on those indices throws unless removeKey is called first.
        for (int i = 0; i < 16; i++) {
            SoftwareKeyInfo keyInfo = new SoftwareKeyInfo
                    (IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_2K3DES,
                            0, i);
            keyInfos.put(i, keyInfo);
        }
    }

    /**
     * Adds a key with the specified key index and type of the key
     * @hide
     * @param index         The index of the key entry which the user wishes to add.
     * @param keyType       The type of the key entry.
     * @return              None.
     * @throws SmartCardException
     */
    public void addKey(int index, IKeyConstants.KeyType keyType) throws SmartCardException {
        boolean bKeyExists = (keyInfos.get(index) != null);

        // Duplicate indices are rejected here. Use formatKeyEntry to replace an existing entry.
        if (bKeyExists)
            throw new SmartCardException(decodeString((byte) stringPool[58], (byte) stringPool[466], (short) 160), 0x02);

        SoftwareKeyInfo keyInfo = new SoftwareKeyInfo
                (keyType, 0, index);
        keyInfos.put(index, keyInfo);
    }

    /**
     * Removes a key at the specified index.
     * @hide
     * @param index         The index of the key entry which the user wishes to remove.
     * @return              None.
     * @throws SmartCardException
     */
    public void removeKey(int index) throws SmartCardException {
        boolean bKeyExists = (keyInfos.get(index) != null);

        if (bKeyExists == false)
            throw new SmartCardException(decodeString((byte) stringPool[51], (byte) stringPool[98], (short) 290), 0x02);

        keyInfos.remove(index);
    }

    /**
     * Formats an already existing key entry and sets it to a type. If key entry does not exists
     * then it will add a new keyentry and will format thaat key to the provided type.
     * @hide
     * @param index         The index of the key entry which the user wishes to format with newKeyType.
     * @return              None.
     * @throws SmartCardException
     */
    @Override
    public void formatKeyEntry(int index, IKeyConstants.KeyType newKeyType) throws SmartCardException {
        boolean bKeyExists = (keyInfos.get(index) != null);

        // A missing entry is added first, so the INVALID check below runs only after an INVALID
        // entry has already been stored. The entry is then replaced with a fresh version-0 entry,
        // and any key data in it is dropped.
        if (bKeyExists == false) {
            addKey(index, newKeyType);
        }

        if (newKeyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_INVALID)
            throw new SmartCardException(decodeString((byte) stringPool[58], (byte) stringPool[13], (short) 399), 0x02);

        SoftwareKeyInfo software_KeyInfo = new SoftwareKeyInfo(newKeyType, 0, index);
        keyInfos.put(index, software_KeyInfo);
    }

    /**
     * Sets the key entry at the specified index.
     * @hide
     * @param index         The index of the key entry which the user wishes to set
     * @param version       The version which the user wishes to set to that key.
     * @param keyType       The type which the user wishes to set.
     * @param data          The actual key which needs to be set for that index.
     * @return              None.
     * @throws SmartCardException
     */
    @Override
    public void setKey(int index, byte version, IKeyConstants.KeyType keyType, byte[] data) throws SmartCardException {
        boolean bKeyExists = (keyInfos.get(index) != null);

        if (bKeyExists == false)
            throw new SmartCardException(decodeString((byte) stringPool[51], (byte) stringPool[98], (short) 290), 0x02);

        SoftwareKeyInfo keyInfo = keyInfos.get(index);

        // The type and the data length must both match the stored entry, so setKey never changes
        // an entry's type. Use formatKeyEntry to change it.
        if (keyInfo.getKeyType() != keyType) {
            throw new SmartCardException(decodeString((byte) stringPool[51], (byte) stringPool[9], (short) (stringPool[9] | 0x41)), 0x02);
        }

        // A null data array throws NullPointerException here rather than SmartCardException.
        if (keyInfo.getKeySize() != data.length) {
            throw new SmartCardException(decodeString((byte) stringPool[51], (byte) (stringPool[51] | 0x25), (short) 505), 0x02);
        }


        keyInfo.setKey(version, data);

        keyInfos.put(index, keyInfo);

    }

    /**
     * Returns back key entry object for the specified key entry.
     * @hide
     * @param index         The index of the key entry which the user wishes to retreive
     * @return              KeyInfo object.
     * @throws SmartCardException
     */
    @Override
    public KeyInfo getKeyEntry(int index) throws SmartCardException {
        boolean bKeyExists = (keyInfos.get(index) != null);

        if (bKeyExists == false)
            throw new SmartCardException(decodeString((byte) stringPool[51], (byte) stringPool[98], (short) 290), 0x02);

        return keyInfos.get(index);
    }

    /**
     * Returns back key entry.
     * @hide
     * @param index         The index of the key entry which the user wishes to retreive
     * @param keyVersion    The version which the user wishes to retreive
     * @return              byte[] object.
     * @throws SmartCardException
     */
    @Override
    public byte[] getKey(int index, byte keyVersion) throws SmartCardException {
        boolean bKeyExists = (keyInfos.get(index) != null);

        if (bKeyExists == false)
            throw new SmartCardException(decodeString((byte) stringPool[51], (byte) stringPool[98], (short) 290), 0x02);

        return keyInfos.get(index).getKey(keyVersion);

    }

    /**
     * Returns back diverisified key for the specified key entry.
     * @hide
     * @param index          The index of the key entry which the user wishes to retrieve.
     * @param keyVersion     The version which the user wishes to retrieve.
     * @param divKeyIndex    The diversification method; the MSB selects the 27A variant.
     * @param divDataStrting The diversification data.
     * @return               The diversified key, or null if the method or key type is not supported.
     * @throws SmartCardException
     */
    @Override
    public byte[] getDiversifiedKey(int index, byte keyVersion, byte divKeyIndex, byte[] divDataStrting) throws GeneralSecurityException,
            SmartCardException {
        boolean bKeyExists = (keyInfos.get(index) != null);

        if (bKeyExists == false)
            throw new SmartCardException(decodeString((byte) stringPool[51], (byte) stringPool[98], (short) 290), 0x02);

        // MSB == 1
        boolean bDivKeyIndex27A = ((divKeyIndex & 0xFF) & 0x80) == 0x80;

        byte[] keysrc1 = keyInfos.get(index).getKey(keyVersion);
        // The 27A variant is refused before any method is chosen unless the stored key is 2K3DES,
        // so a DES or AES source never reaches the 27A branch.
        if (keyInfos.get(index).getKeyType() != IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_2K3DES) {
            // The source key for 27A diversification should be a 2K3DES Key.
            if (bDivKeyIndex27A) {
                byte first = (byte) (stringPool[466] - 1);
                byte second = (byte) (first | 0x10);
                throw new SmartCardException(decodeString(first, second, (short) (second | 7)), 0x02);
            }
        }
        IKeyConstants.KeyType sourceKeyType = keyInfos.get(index).getKeyType();
        logger.log(ILogger.LogLevel.DEBUG, decodeString((byte) stringPool[51], (byte) stringPool[68], (short) 177), decodeString((byte) (stringPool[98] + 1), (byte) stringPool[0], (short) 342) + (int) divKeyIndex);
        logger.log(ILogger.LogLevel.DEBUG, decodeString((byte) stringPool[51], (byte) stringPool[68], (short) 177), decodeString((byte) (stringPool[98] - 1), (byte) stringPool[24], (short) (stringPool[24] | 326)) + sourceKeyType);

        // The low 7 bits select the method: 0 returns the key unchanged, 1 is cipher based and 2
        // is CMAC based. Any other value falls through and the method returns null.
        switch ((byte) (divKeyIndex & 0x7f)) {
            case 0:
                // No diversification
                return keysrc1;
            case 1:
                switch (sourceKeyType) {
                    case KEYSTORE_KEY_TYPE_AES128:
                    case KEYSTORE_KEY_TYPE_AES192: {
                        // AES diversification requires exactly a 16-byte IV. The copied key is
                        // zero-padded to whole 16-byte blocks and encrypted under itself.
                        if (divDataStrting.length != 16) {
                            throw new RuntimeException(decodeString((byte) -stringPool[3], (byte) (-stringPool[3] - 3), (short) 324));
                        }

                        // Ensure length is multiple of 16 bytes
                        byte[] divKeyOutPadded = Arrays.copyOf(keysrc1, keysrc1.length);
                        divKeyOutPadded = padToBlockSize(divKeyOutPadded, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128);


                        Cipher aesEncryptCipher = Cipher.getInstance(decodeString((byte) stringPool[11], (byte) -stringPool[49], (short) 380));
                        aesEncryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keysrc1, decodeString((byte) stringPool[11], (byte) stringPool[11], (short) (stringPool[11] | 162))), new IvParameterSpec(divDataStrting));
                        byte[] result = aesEncryptCipher.doFinal(divKeyOutPadded);

                        return result;
                    }
                    case KEYSTORE_KEY_TYPE_DES:
                    case KEYSTORE_KEY_TYPE_2K3DES: {
                        if (divDataStrting.length != 8) {
                            throw new RuntimeException(decodeString((byte) -stringPool[3], (byte) -stringPool[23], (short) 432));
                        }

                        // The low bit of each of the first 8 key bytes is packed into one byte,
                        // first byte in the high bit. applyDesParity later writes these bits back
                        // into the output, so the source key's parity pattern is kept.
                        byte divKeyIndexPacked = packLowBits(keysrc1);
                        byte[] diversificationKey = keysrc1;
                        byte[] desDivOutput = null;

                        if (bDivKeyIndex27A) {
                            /*
                             * For 27A, Format should be KEY || KEY
                             */
                            if (keysrc1.length != 16) {
                                throw new RuntimeException(decodeString((byte) (stringPool[98] - 1), (byte) -stringPool[467], (short) stringPool[11]));
                            }

                            byte[] key1 = Arrays.copyOfRange(keysrc1, 0, 8);
                            byte[] keyAndKey = keysrc1;
                            byte[] desDivInput = divDataStrting;
                            desDivOutput = encryptTripleDes(key1, keyAndKey, desDivInput);
                            // For 27A only the first 8 output bytes are used, doubled to form a
                            // 16-byte KEY || KEY value.
                            desDivOutput = utility.concat(Arrays.copyOfRange(desDivOutput, 0, 8), Arrays.copyOfRange(desDivOutput, 0, 8));
                        } else if (sourceKeyType == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_DES) {
                            // For a single DES source the key itself is put through the chained
                            // decryption, and the diversification data is not used on this path.
                            desDivOutput = decryptTripleDes(diversificationKey, diversificationKey);
                        } else {
                            if (keysrc1.length != 16) {
                                throw new RuntimeException(decodeString((byte) (stringPool[98] - 1), (byte) -stringPool[467], (short) stringPool[11]));
                            }

                            byte[] key1 = keysrc1;
                            byte[] keyAndKey = keysrc1;
                            byte[] desDivInput = divDataStrting;
                            desDivOutput = encryptTripleDes(key1, keyAndKey, desDivInput);
                        }

                        /* Apply parity to the generated data */
                        return applyDesParity(desDivOutput, divKeyIndexPacked, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_DES);
                    }
                    case KEYSTORE_KEY_TYPE_3K3DES: {
                        byte[] result;

                        // 3K3DES takes only an 8-byte input and a 24-byte key. Any other length
                        // throws before packLowBits reads the first 8 bytes.
                        if (divDataStrting.length != 8 || keysrc1.length != 24) {
                            throw new RuntimeException(decodeString((byte) (stringPool[98] - 1), (byte) stringPool[31], (short) (magicOffset | 96)));
                        }

                        byte divKeyIndexPacked = packLowBits(keysrc1);

                        byte[] diversificationKey = keysrc1;
                        byte[] keyAndKey = keysrc1;
                        byte[] desDivInput = divDataStrting;

                        result = encryptTripleDes(diversificationKey, keyAndKey, desDivInput);
                        /* Apply parity to the output */
                        result = applyDesParity(result, divKeyIndexPacked, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_DES);
                        return result;
                    }
                    default:
                        return null;
                }
            case 2:
                // CMAC based diversification
                if (divDataStrting.length <= 31) {
                    byte[] divInput = utility.append((byte) 0, divDataStrting);
                    switch (sourceKeyType) {
                        case KEYSTORE_KEY_TYPE_AES128: {
                            // The first byte is a constant that differs per key type and per
                            // output block (1; 17 and 18; 33 and 34; 49, 50 and 51). This keeps
                            // each CMAC run distinct under the same key.
                            divInput[0] = 1;
                            byte[] iv = new byte[16];
                            Arrays.fill(iv, (byte) 0);
                            Cipher aesCipher = Cipher.getInstance(decodeString((byte) stringPool[11], (byte) -stringPool[49], (short) 448));
                            aesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keysrc1, decodeString((byte) stringPool[11], (byte) stringPool[11], (short) (stringPool[11] | 162))));
                            byte[] cmac = computeCmac(aesCipher, divInput, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128, iv);
                            return Arrays.copyOfRange(cmac, cmac.length - aesCipher.getBlockSize(), cmac.length);
                        }
                        case KEYSTORE_KEY_TYPE_AES192: {
                            divInput[0] = 17;
                            byte[] iv = new byte[16];
                            Arrays.fill(iv, (byte) 0);
                            Cipher aesCipher = Cipher.getInstance(decodeString((byte) stringPool[11], (byte) -stringPool[49], (short) 448));
                            aesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keysrc1, decodeString((byte) stringPool[11], (byte) stringPool[11], (short) (stringPool[11] | 162))));
                            byte[] cmac1 = computeCmac(aesCipher, divInput, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192, iv);
                            divInput[0] = 18;
                            byte[] cmac2 = computeCmac(aesCipher, divInput, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192, iv);
                            // The AES192 result is built from two CMACs. The first 8 bytes of
                            // cmac2 are XORed into bytes 8 to 15 of cmac1, and then bytes 8 to 15
                            // of cmac2 are added, giving 16 + 8 = 24 bytes.
                            for (int i = 0; i < 8; i++) {
                                cmac1[i + 8] ^= cmac2[i];
                            }
                            return utility.append(new byte[][]{Arrays.copyOfRange(cmac1, 0, 16),
                                    Arrays.copyOfRange(cmac2, 8, 16)});
                        }
                        case KEYSTORE_KEY_TYPE_DES:
                        case KEYSTORE_KEY_TYPE_2K3DES: {
                            divInput[0] = 33;
                            byte[] iv = new byte[8];
                            Arrays.fill(iv, (byte) 0);
                            Cipher desCipher = Cipher.getInstance(decodeString((byte) stringPool[55], (byte) stringPool[13], (short) 524));
                            desCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keysrc1, decodeString((byte) stringPool[55], (byte) stringPool[55], (short) stringPool[0])));
                            byte[] cmac1 = computeCmac(desCipher, divInput, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_DES, iv);
                            divInput[0] = 34;
                            byte[] cmac2 = computeCmac(desCipher, divInput, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_DES, iv);
                            // Each 8-byte CMAC gives one DES block, so 2K3DES produces 16 bytes
                            // from two runs and 3K3DES produces 24 bytes from three runs.
                            return utility.append(new byte[][]{Arrays.copyOfRange(cmac1, 0, 8),
                                    Arrays.copyOfRange(cmac2, 0, 8)});
                        }
                        case KEYSTORE_KEY_TYPE_3K3DES: {
                            divInput[0] = 49;
                            byte[] iv = new byte[8];
                            Arrays.fill(iv, (byte) 0);
                            Cipher desCipher = Cipher.getInstance(decodeString((byte) stringPool[55], (byte) stringPool[13], (short) 524));
                            desCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keysrc1, decodeString((byte) stringPool[55], (byte) stringPool[55], (short) stringPool[0])));
                            byte[] cmac1 = computeCmac(desCipher, divInput, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_3K3DES, iv);
                            divInput[0] = 50;
                            byte[] cmac2 = computeCmac(desCipher, divInput, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_3K3DES, iv);
                            divInput[0] = 51;
                            byte[] cmac3 = computeCmac(desCipher, divInput, IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_3K3DES, iv);
                            return utility.append(new byte[][]{Arrays.copyOfRange(cmac1, 0, 8),
                                    Arrays.copyOfRange(cmac2, 0, 8), Arrays.copyOfRange(cmac3, 0, 8)});
                        }
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        return null;
    }



    /**
     * Helper function to pack low bits from 8 bytes in array.
     * @hide
     * @param input
     * @return
     */
    private static byte packLowBits(byte input[]) {
        byte index = 0;
        for (int i = 0; i < 8; i++) {
            index |= ((input[i] & 0x01) << (7 - i));
        }
        return index;
    }

    /**
     * Helper function to encrypt using 2 key or 3Key triple DES
     * @throws GeneralSecurityException
     */
    private byte[] encryptTripleDes(byte key[], byte input[], byte[] ivString) throws GeneralSecurityException {
        if (tripleDesCrypto == null) {
            throw new GeneralSecurityException(decodeString((byte) stringPool[82], (byte) stringPool[232], (short) 364));
        }

        byte[] key24 = new byte[24];
        // A key shorter than 24 bytes is expanded to K1 || K2 || K1. This assumes it has at least
        // 16 bytes, since arraycopy throws on anything shorter.
        if (input.length < 24) {
            // Expand a 16 byte key to 24 bytes:
            // first the 16 bytes
            System.arraycopy(input, 0, key24, 0, 16);

            // then the first 8 bytes again
            System.arraycopy(input, 0, key24, 16, 8);
            input = key24;
        }

        // Despite their names, input is used as the key and key is used as the data, because of
        // the argument order in the encrypt call.
        byte[] encrypted = tripleDesCrypto.encrypt(input, ivString, key);
        byte[] result = Arrays.copyOfRange(encrypted, encrypted.length - tripleDesCrypto.getBlockSize(), encrypted.length);
        return encrypted;
    }

    /**
     * Helper function to decrypt using 2 key or 3Key triple DES
     * @throws GeneralSecurityException
     */
    private byte[] decryptTripleDes(byte[] key, byte[] input) throws GeneralSecurityException {
        byte[] diversificationKey = input;

        // Expand the 16 byte key to 24 bytes.
        byte[] originalKeyWith3DESFormat = new byte[24];

        // First the 16 bytes
        System.arraycopy(diversificationKey, 0, originalKeyWith3DESFormat, 0, 16);

        // then the first 8 bytes again
        System.arraycopy(diversificationKey, 0, originalKeyWith3DESFormat, 16, 8);
        byte[] decipheredKey = new byte[8];
        byte[] result = new byte[key.length];
        // Each 8-byte block is XORed with the previous result before decryption, starting from
        // zeros. key.length must be a multiple of 8, otherwise copyOfRange pads the last block
        // with zeros.
        for (int i = 0; i < key.length; i += 8) {
            byte[] currentDecipher = tripleDesCrypto.decrypt(originalKeyWith3DESFormat, null,
                    CustomModules.getUtility().xor(decipheredKey, Arrays.copyOfRange(key, i, i + 8)));
            System.arraycopy(currentDecipher, 0, result, i, 8);
            System.arraycopy(result, i, decipheredKey, 0, 8);
        }

        return result;
    }

    /**
     * Helper function to apply DES Parity
     * @hide
     * @param value
     * @param desParityBits
     * @param keyTypeP
     * @return
     */
    private static byte[] applyDesParity(byte value[], byte desParityBits, IKeyConstants.KeyType keyTypeP) {
        // Run parity
        byte[] result = Arrays.copyOf(value, value.length);

        if (keyTypeP == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_DES || keyTypeP == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_2K3DES || keyTypeP == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_3K3DES) {
            for (int i = 0; i < 8; i++) {
                result[i] = (byte) ((value[i] & 0xfe) | ((desParityBits >> (7 - (i % 8))) & 0x01));
            }
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Helper function to do CMAC calculation with the given cipher
     * @hide
     * @param jCipher
     * @param message
     * @param keyType
     * @param iv
     * @return
     * @throws GeneralSecurityException
     */
    private static byte[] computeCmac(Cipher jCipher, byte[] message, IKeyConstants.KeyType keyType, byte[] iv) throws GeneralSecurityException {

        int blockSize = jCipher.getBlockSize();

        byte[] blockConstant = Arrays.copyOf(iv, iv.length);

        byte[] newMessage = padToBlockSize(message, keyType);
        byte[] subkey = new byte[blockSize];
        byte[] zeroBlock = new byte[blockSize];
        // The first subkey comes from encrypting a zero block. It is shifted left one bit, and if
        // the top bit of the encrypted block was set, the last byte is XORed with 0x87 for 16-byte
        // blocks or 0x1b for 8-byte blocks.
        byte[] h = jCipher.doFinal(zeroBlock);

        // Generate subkey 'first_subkey'
        System.arraycopy(utility.shiftOneBitLeft(h), 0, subkey, 0, blockSize);

        // map constant
        if ((h[0] & 0b10000000) != 0) {
            subkey[blockSize - 1] ^= (blockSize == 16) ? 0x87 : 0x1b;
        }

        // A message that already fills whole blocks uses the first subkey. Otherwise padding
        // starts at message.length with 0x80 and the second subkey is used. An empty message
        // counts as block-aligned here, but padToBlockSize returns it empty.
        boolean processSecondSubKey = !(message.length % blockSize == 0);

        if (processSecondSubKey == false) {
            // XOR first subkey with last block and put in last block.
            System.arraycopy(utility.xor(Arrays.copyOfRange(newMessage, newMessage.length - blockSize, newMessage.length), subkey), 0, newMessage, newMessage.length - blockSize, blockSize);
        } else {
            // Mark the start of the padding with 0x80
            newMessage[message.length] = (byte) 0x80;
            byte[] subkey2 = new byte[blockSize];

            // Generate subkey 'second_subkey' by shifting again
            System.arraycopy(utility.shiftOneBitLeft(subkey), 0, subkey2, 0, blockSize);

            if ((subkey[0] & 0b10000000) != 0) {
                subkey2[blockSize - 1] ^= (blockSize == 16) ? 0x87 : 0x1b;
            }

            // Apply subkey2, last block
            System.arraycopy(utility.xor(Arrays.copyOfRange(newMessage, newMessage.length - blockSize, newMessage.length), subkey2), 0, newMessage, newMessage.length - blockSize, blockSize);
        }

        // The loop chains CBC by hand. Each block is XORed with the previous ciphertext, starting
        // from the IV, so the cipher must be in a mode that encrypts one block per doFinal call.
        for (int i = 0; i < newMessage.length; i += blockSize) {
            h = jCipher.doFinal(utility.xor(blockConstant, Arrays.copyOfRange(newMessage, i, i + blockSize)));
            blockConstant = h;
        }

        return blockConstant;
    }

    /**
     * Helper function to zero pad byte array to the block size of the key type
     * @param data
     * @param keyTypeF
     * @return
     */
    private static byte[] padToBlockSize(byte[] data, final IKeyConstants.KeyType keyTypeF) {

        int blocksize = 0;

        // Null or empty input is returned as it is, without padding.
        if (data == null || data.length == 0) {
            return data;
        }

        if (keyTypeF == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES192 || keyTypeF == IKeyConstants.KeyType.KEYSTORE_KEY_TYPE_AES128) {
            blocksize = 16;
        } else {
            blocksize = 8;
        }

        // The outer modulo keeps an already aligned length from gaining a whole extra block. For
        // example, 20 bytes with a 16-byte block gives a pad of 12, while 32 bytes gives 0.
        int pad = (blocksize - data.length % blocksize) % blocksize;
        byte[] padded = new byte[data.length + pad];
        System.arraycopy(data, 0, padded, 0, data.length);

        return padded;
    }

    /**
     * Helper function to decode a string from the string pool.
     */
    private static String decodeString(int base, int offset, short count) {
        // The output holds offset + 3 bytes, so offset fixes the decoded length. The loop returns
        // once the last slot is filled.
        byte[] decoded = new byte[offset + 3];

        // Each decoded byte is the running value minus the next pool entry minus 2, starting from
        // base + 65. The result is interned, so equal messages share one String instance.
        for (int i = -1, magicNumber = 527 - count, commonSeed = base + 65;; ) {
            decoded[++i] = (byte) commonSeed;
            if (i == (offset + 3 - 1)) {
                return new String(decoded, 0).intern();
            }

            commonSeed = commonSeed - stringPool[++magicNumber] - 2;
        }
    }

    /**
     * String pool
     */
    private static final byte stringPool[] = {5, 68, 118, -35, -3, -16, -20, -1, -3, 52, -24, 0, -1, 17, -33, -35, 29, -19, -5, -2, -7, -7, 5, -31, 9, 0, -8, 1, -5, 2, -1, 66, -45, -28, -22, 87, -53, -24, -19, 19, 67, -75, -12, 81, -80, -3, -7, 82, -71, -14, -6, 18, -13, 74, -86, 3, 77, -86, 10, 1, 67, -72, -11, -5, 3, 10, -21, -2, 13, -1, 66, -77, 4, -22, 87, -86, -7, 7, 9, 53, -6, -16, 34, -24, 0, -1, 17, -33, -35, 29, -19, -5, -2, -7, -7, 5, -7, -15, 43, -39, -4, -7, -1, 82, -79, -10, 0, -3, 82, -68, -5, 67, -78, 5, -11, 5, -15, 10, 70, -81, 7, 68, -26, 22, -68, -25, 3, 13, -16, -28, -22, 87, -54, -39, 7, 9, 67, -75, -12, 81, -43, -39, -10, 19, -13, 1, 3, 52, -6, -16, 34, -22, -1, -3, 18, -33, -35, 29, -19, -5, -2, -7, -7, 5, -8, -9, 6, 1, -15, 80, -80, -3, -7, 82, -75, -7, 3, -13, 9, -13, 17, -13, 1, -19, 19, -1, -4, 9, -3, 67, -75, -12, 81, 4, -22, 87, -86, -7, 7, 9, 67, -75, -12, 81, -7, -15, 43, -39, -4, -7, -1, 82, -79, -10, 0, -3, 82, -68, -5, 67, -78, 5, -11, 5, -15, 10, 70, -81, 7, 68, -19, -7, 20, -68, -25, 3, 13, -16, -31, 9, 0, -8, 1, -5, 2, -1, 66, -45, -28, -22, 87, -70, -13, 8, -16, 81, -80, -3, -7, 82, -71, -21, 13, -12, -3, 82, -75, -7, 76, -86, 10, 1, 67, -77, 4, -22, 87, -85, -3, 3, -5, 11, 53, 4, -22, 87, -79, -10, 0, -3, 82, -68, -5, 67, -78, 5, -11, 5, -15, 10, 70, -81, 7, 68, -20, -4, 18, -68, -25, 3, 13, -16, 81, -67, -15, 8, 66, -70, -7, -15, 43, -39, -4, -7, -1, 82, -79, -10, 0, -3, 82, -68, -5, 67, -78, 5, -11, 5, -15, 10, 70, -81, 7, 68, -26, 22, -68, -25, 3, 13, -16, -30, 7, -16, -5, 20, -19, 11, 24, -28, -22, 36, -35, 3, -5, 11, -6, -16, -28, -22, 87, -53, -35, 3, -5, 11, 67, -67, -13, -8, 11, 2, -5, -23, 87, -37, -46, -1, -8, 17, -10, -7, -7, 81, -86, 10, 1, 67, -53, -31, 9, 0, -8, 1, -5, 2, -1, 66, -45, -28, -22, -31, 9, 0, -8, 1, -5, 2, -1, 66, -45, -28, -22, 87, -86, -7, 7, 9, 67, -75, -12, 81, -70, -7, 1, -2, -1, -15, 11, -11, -8, 82, -72, -14, 1, 0, 75, -86, 10, 1, 67, -72, -11, -5, 3, 10, -21, -2, 13, -1, 66, -81, -1, 7, 53, -12, 41, -27, -13, 4, 25, -28, -22, 51, -39, -15, 15, -15, -3, 8, 1, -5, 4, 0, -21, 9, -8, -1, 76, -75, -12, 81, -48, -35, -7, 82, -67, -17, -2, 2, 1, 4, 0, -3, -12, 5, 67, -85, 12, -17, 82, -75, -13, 82, -86, 3, 77, -72, 3, -13, -9, 12, 53, -3, -16, -20, -1, -3, 4, -22, 87, -79, -10, 0, -3, 82, -68, -5, 67, -78, 5, -11, 5, -15, 10, 70, -81, 7, 68, -19, -7, 20, -68, -25, 3, 13, -16};
    private static int magicOffset = 149;
}

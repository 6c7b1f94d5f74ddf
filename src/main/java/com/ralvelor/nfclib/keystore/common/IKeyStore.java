package com.ralvelor.nfclib.keystore.common;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants.KeyType;

import java.security.GeneralSecurityException;

/**
 * This interface is used to store the Key Entries and perform the mentioned
 * functionalities.
 *
 */
public interface IKeyStore {
    /**
     * This API used for intializing the KeyEntry at the specified Id.
     *
     * @param keyId
     *            Key Id
     * @param keyType
     *            Key Type for the entry
     * @throws SmartCardException
     *             <b>if there is an issue initializing the keystore
     *             entry</b> <li>The SmartCardException will wrap
     *             specific exceptions related to Nfc/IO/Security exceptions</li>
     */
    void formatKeyEntry(int keyId, KeyType keyType)
            throws SmartCardException;

    /**
     * This API used for setting the Key at the specified Id.
     *
     * @param keyId
     *            Key Id
     * @param keyType
     *            Key Type for the entry
     * @param key
     *            the key to be set
     * @throws SmartCardException
     *             <b>if there is an issue setting the key </b>
     *             <li>The SmartCardException will wrap specific exceptions
     *             related to Nfc/IO/Security exceptions</li>
     */
    public void setKey(int keyId, byte keyVersion, KeyType keyType,byte[] key) throws SmartCardException;

    /**
     * This API used for getting the key enty for the specified key id.
     *
     * @param keyId
     *            Key Id
     * @throws SmartCardException
     *             <b>if there is an issue reading the entry from the keystore</b>
     *             <li>The SmartCardException will wrap specific exceptions
     *             related to Nfc/IO/Security exceptions</li>
     */
    public KeyInfo getKeyEntry(int keyId) throws SmartCardException;

    /**
     * This API used for retrieving the key entry for the specified key ID.
     * 
     * @throws SmartCardException
     *             <b>if there is an issue getting the key from the keystore</b>
     *             <li>The SmartCardException will wrap specific exceptions
     *             related to Nfc/IO/Security exceptions</li>
     */
    public byte[] getKey(int keyId, byte keyVersion) throws SmartCardException;

    /**
     * This API used for retrieving the diversified key entry for the specified
     * key ID.
     * 
     * @throws GeneralSecurityException
     *             <b>if there is an issue retrieving the diversified key</b>
     * @throws SmartCardException
     *             <li>The SmartCardException will wrap specific exceptions
     *             related to Nfc/IO/Security exceptions</li>
     */
    public byte[] getDiversifiedKey(int keyId, byte keyVersion, byte keyNumber, byte[] diversifyData)
            throws GeneralSecurityException, SmartCardException;

}

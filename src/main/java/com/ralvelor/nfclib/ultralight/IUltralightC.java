/*
 * Adds the Ultralight C operations to the shared base: 3DES authentication by key number and
 * version or by a raw key, and programming the 3DES key. It also covers setting from which page
 * and in which mode 3DES-protected access applies, a single unindexed counter, and locking dynamic
 * pages in blocks.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface IUltralightC extends IUltralightBase {
    String TAG = "Ultralight C";

    void authenticate(int keyNo, byte keyVersion) throws IOException, GeneralSecurityException, SmartCardException;

    void authenticate(byte[] key) throws IOException, GeneralSecurityException, SmartCardException;

    void config3desMemaccess(int startPage, byte accessMode) throws IOException;

    void counterIncrement(int value) throws IOException;

    int counterRead() throws IOException;

    boolean isBlockOfPageLocked(int page) throws IOException;

    boolean isTagUltralightC();

    void lockBlockOfPage(int page) throws IOException;

    void lockTheBlockingOfAllDynamicPages() throws SmartCardException, IOException;

    void program3DESkey(byte[] key) throws IOException;
}

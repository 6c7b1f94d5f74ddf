/*
 * Adds the Ultralight EV1 operations to the shared base: password authentication returning the
 * card's reply, programming the password and PACK, and enabling password protection from a start
 * page. It also covers counters addressed by number with tearing checks, multi-page fast reads,
 * version, signature and VCSL reads, originality checking, and block and configuration locking.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.exceptions.UltralightException;

import java.io.IOException;

public interface IUltralightEV1 extends IUltralightBase {
    byte[] authenticatePwd(byte[] password) throws IOException;

    boolean checkTearingEvent(int counterNo) throws IOException;

    void counterIncrement(int counterNo, int value) throws IOException;

    /**
     * Reading a counter also declares UltralightException, unlike incrementing one.
     */
    int counterRead(int counterNo) throws IOException, UltralightException;

    boolean doOriginalityCheck();

    void enablePasswordProtection(boolean readProtection, int startPage) throws SmartCardException, IOException;

    byte[] fastRead(int startPage, int endPage) throws IOException;

    byte[] getVersion() throws IOException;

    boolean isBlockOfPageLocked(int page) throws IOException;

    boolean isTagUltralightEV1();

    void lockBlockOfPage(int page) throws IOException;

    void lockTheBlockingOfAllDynamicPages() throws SmartCardException, IOException;

    void lockTheConfiguration() throws SmartCardException, IOException;

    void programPack(byte[] pack) throws IOException;

    void programPwd(byte[] password) throws IOException;

    byte[] readSignature() throws IOException;

    byte readVCSL(byte[] installationId, byte[] pcdCapabilities) throws IOException;
}

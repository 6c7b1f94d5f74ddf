/*
 * Declares the operations every Ultralight-family card wrapper offers. These are reading and
 * writing single pages or all memory, locking pages and lock-control areas, reading and writing
 * NDEF messages, formatting, writing OTP bytes, and queries on identity, type and memory size.
 * Pages are addressed by int and carried as byte arrays. NDEF, formatting and most locking calls
 * declare SmartCardException, while raw page access declares only IOException.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

public interface IUltralightBase {
    /**
     * 0x04 is the IC manufacturer code registered for NXP, which NXP tags carry as the first UID
     * byte.
     */
    byte NXP_MANUFACTURER_ID = 0x04;

    void blockStaticLocking(int page) throws SmartCardException, IOException;

    void clear() throws IOException;

    void disableLockingAndConfiguration() throws SmartCardException, IOException;

    void format() throws SmartCardException;

    void formatT2T() throws IOException;

    ULBase.CardDetails getCardDetails() throws SmartCardException;

    IReader getReader();

    String getTagDeliveryType();

    String getTagName();

    int getTotalMemory();

    ULBase.TagType getType();

    byte[] getUID() throws IOException;

    int getUserMemory();

    boolean isNXP() throws IOException;

    boolean isPageLocked(int page) throws IOException;

    boolean isT2T() throws IOException;

    void lockPage(int page) throws IOException;

    void lockTheBlockingOfAllStaticPagesAndCCPage() throws SmartCardException, IOException;

    void makeCardReadOnly() throws SmartCardException, IOException;

    byte[] read(int page) throws IOException;

    byte[] readAll() throws IOException;

    INdefMessage readNDEF() throws SmartCardException, FormatException;

    void write(int page, byte[] data) throws IOException;

    void writeNDEF(INdefMessage message) throws SmartCardException;

    void writeOTPBytes(byte[] otpBytes) throws IOException;
}

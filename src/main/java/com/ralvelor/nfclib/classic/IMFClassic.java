/*
 * Declares the operations a Classic card object offers, at two levels. Block-level methods take
 * block or sector indexes and report transport failures as IOException. Card-level methods such as
 * personalize, authenticate, read, write and format take a byte sector number and report failures
 * as SmartCardException. Authentication at both levels can also raise CloneDetectedException,
 * which callers handle apart from ordinary errors.
 */
package com.ralvelor.nfclib.classic;

import com.ralvelor.nfclib.exceptions.ClassicException;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * Operations on a Classic card; block I/O needs a connected reader and an authenticated sector.
 */
public interface IMFClassic {
    int getType();

    int getSize();

    String getTagDeliveryType();

    int getSectorCount();

    int getBlockCount();

    int getBlockCountInSector(int sectorIndex);

    int blockToSector(int blockIndex);

    int sectorToBlock(int sectorIndex);

    /**
     * Authenticating sector 0 also checks block 0 for a cloned card.
     */
    void authenticateSectorWithKeyA(int sectorIndex, byte[] key) throws IOException, ClassicException, CloneDetectedException;

    /**
     * Declares the same three failure kinds as the key A variant, CloneDetectedException included.
     */
    void authenticateSectorWithKeyB(int sectorIndex, byte[] key) throws IOException, ClassicException, CloneDetectedException;

    byte[] readBlock(int blockIndex) throws IOException;

    void writeBlock(int blockIndex, byte[] data) throws IOException;

    void increment(int blockIndex, int value) throws IOException;

    void decrement(int blockIndex, int value) throws IOException;

    void transfer(int blockIndex) throws IOException;

    void restore(int blockIndex) throws IOException;

    byte[] transceive(byte[] data) throws IOException;

    int getMaxTransceiveLength();

    /**
     * Throws only IOException, unlike the card-level methods that also take keys.
     */
    void setAuthConfig(int sectorIndex, byte[] defaultKeyA, byte[] defaultAccessBits, byte[] defaultKeyB) throws IOException;

    String getTagName();

    void personalizedUid(byte lastByteValue) throws IOException;

    byte[] getUID();

    byte[] getATQA();

    short getSAK();

    /**
     * The reader that the card's commands go through.
     */
    IReader getReader();

    byte[] getManufacturerData() throws SmartCardException;

    void personalize(byte sectorNo, byte[] cardData, byte[] destinationKey) throws SmartCardException, CloneDetectedException;

    void write(byte[] data) throws SmartCardException;

    byte[] read(int length) throws SmartCardException;

    void authenticate(byte sectorNo, byte[] msgHeader, byte[] key) throws SmartCardException, CloneDetectedException;

    void updateApplicationMasterKey(byte sectorNo, byte[] defaultKey, byte[] masterKey) throws SmartCardException, CloneDetectedException;

    /**
     * CardDetails is a type nested in the MFClassic class, so this interface names that class.
     */
    MFClassic.CardDetails getCardDetails();

    void format(byte sectorNo, byte[] key) throws SmartCardException, CloneDetectedException;
}

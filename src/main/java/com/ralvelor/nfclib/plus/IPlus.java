/*
 * Declares the contract shared by Plus cards. It holds two ATS byte arrays for telling the card
 * types apart, and enums for auth type, memory size, card type and security level. It also
 * declares reads, writes, personalization and the increment, decrement, transfer and restore
 * calls. Most block operations declare GeneralSecurityException, IOException, PlusException and
 * SAMException, while doOriginalityCheck and getManufacturerData declare only SmartCardException.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * The operations every Plus card protocol offers; {@link IPlusX} builds on it.
 */
public interface IPlus {
    /**
     * Compared with MF_PLUS_S_ATS, only the fifth byte and the last two bytes differ, so a
     * comparison that skips those bytes cannot tell the two apart.
     */
    byte[] MF_PLUS_X_ATS = {(byte) 0xC1, (byte) 0x05, (byte) 0x2F, (byte) 0x2F, (byte) 0x01, (byte) 0xBC, (byte) 0xD6 };
    byte[] MF_PLUS_S_ATS = {(byte) 0xC1, (byte) 0x05, (byte) 0x2F, (byte) 0x2F, (byte) 0x00, (byte) 0x35, (byte) 0xC7 };
    
    /**
     * AES is the only constant, so a switch over AuthType has a single case.
     */
    enum AuthType { AES};


    /**
     * Each of the three enums below ends in UNKNOWN, which gives a value for a card that matches
     * none of the listed constants.
     */
    enum MemSize {
      OneK, 
      TwoK, 
      FourK, 
      EightK, 
      UNKNOWN;

      private MemSize() {}
    }


    enum Type {
      PLUS_S, 
      PLUS_X, 
      UNKNOWN;

      private Type() {}
    }

    /**
     * Only SL0 and SL3 are listed, so any other level can only be represented as UNKNOWN.
     */
    enum SecurityLevel {
      SL0, 
      SL3, 
      UNKNOWN;

      private SecurityLevel() {}
    }
    
    public boolean isCardPlusX();

    void authenticateSL3(boolean isEv2, int keyType, int keyNo, byte keyVersion, byte[] data, byte[] sesAuthEnc) throws IOException, GeneralSecurityException, SmartCardException;

    /**
     * The declared return type is IPlusS.CardDetails, so callers holding an IPlus get the same
     * details type as an IPlusS user.
     */
    IPlusS.CardDetails getCardDetails();

    byte[] getManufacturerData() throws SmartCardException;

    byte[] getUID() throws PlusException, SAMException, IOException, GeneralSecurityException;

    String getTagName();

    String getTagDeliveryType();

    IReader getReader();

    /**
     * Takes a first block number and a count rather than an end block, and returns all the blocks
     * read as one byte array.
     */
    byte[] multiBlockRead(boolean authenticateLast, boolean isEV2, boolean isDirectAuthSet, int firstBlockNumber, int numberOfBlocks) throws IOException, PlusException, GeneralSecurityException, SAMException;

    void write(boolean isEV2, boolean isDirectAuthSet, int blockNumber, byte[] data) throws GeneralSecurityException, IOException, PlusException, SAMException;

    void multiBlockWrite(boolean authenticateLast, boolean isEV2, int firstBlockNumber, int numberOfBlocks, byte[] data) throws PlusException, IOException, GeneralSecurityException, SAMException;

    boolean doOriginalityCheck() throws SmartCardException;

    void commitPerso() throws IOException, PlusException;

    /**
     * Unlike write, this reports a boolean result as well as throwing IOException or
     * PlusException, so callers must check both.
     */
    boolean writePerso(int blockNumber, byte[] data) throws IOException, PlusException;

    void increment(boolean isEV2, int blockNumber, int value) throws GeneralSecurityException, IOException, PlusException, SAMException;

    void decrement(boolean isEV2, int blockNumber, int value) throws GeneralSecurityException, IOException, PlusException, SAMException;

    /**
     * Value and target block follow the source block; the transfer variants name two blocks, while
     * increment and decrement name one.
     */
    void incrementTransfer(boolean isEV2, int sourceBlockNo, int value, int targetBlockNo) throws GeneralSecurityException, IOException, PlusException, SAMException;

    void decrementTransfer(boolean isEV2, int sourceBlockNo, int value, int targetBlockNo) throws GeneralSecurityException, IOException, PlusException, SAMException;

    void transfer(boolean isEV2, int blockNumber) throws GeneralSecurityException, IOException, PlusException, SAMException;

    void restore(boolean isEV2, int sourceBlockNo) throws GeneralSecurityException, IOException, PlusException, SAMException;
}

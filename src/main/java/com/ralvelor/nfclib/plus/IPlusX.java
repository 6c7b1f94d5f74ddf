/*
 * Extends IPlus with the same command, response and key-byte constants as IPlusS, written here in
 * hex. Its read and value operations take the boolean parameters isEV2, isDirectAuthSet and, for
 * reads, isEnc, and changeKey takes isCurrentAuthEV2. A type that implements both this interface
 * and IPlusS inherits two fields for each constant name, so it must qualify them, as in
 * IPlusX.TAG, because a simple name would be ambiguous.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface IPlusX extends IPlus {
    byte CMD_WRITE_PERSO   = (byte) 0xA8;
    byte CMD_COMMIT_PERSO  = (byte) 0xAA;
    byte CMD_READ_EMM      = (byte) 0x31;
    byte CMD_READ_ENM      = (byte) 0x30;
    byte CMD_READ_PNM      = (byte) 0x32;
    byte CMD_READ_PMM      = (byte) 0x33;
    byte CMD_READ_EMU      = (byte) 0x35;
    byte CMD_READ_ENU      = (byte) 0x34;
    byte CMD_READ_PNU      = (byte) 0x36;
    byte CMD_READ_PMU      = (byte) 0x37;
    byte CMD_WRITE_EN      = (byte) 0xA0;
    byte CMD_WRITE_EM      = (byte) 0xA1;
    byte CMD_WRITE_PN      = (byte) 0xA2;
    byte CMD_WRITE_PM      = (byte) 0xA3;
    byte CMD_INCR          = (byte) 0xB0;
    byte CMD_DECR          = (byte) 0xB2;
    byte CMD_TRANS         = (byte) 0xB4;
    byte CMD_INCRTR        = (byte) 0xB6;
    byte CMD_DECRTR        = (byte) 0xB8;
    byte CMD_REST          = (byte) 0xC2;
    /**
     * Each _M code is the plain code with bit 0 set, so 0xB0 becomes 0xB1 and 0xC2 becomes 0xC3.
     */
    byte CMD_INCR_M        = (byte) 0xB1;
    byte CMD_DECR_M        = (byte) 0xB3;
    byte CMD_TRANS_M       = (byte) 0xB5;
    byte CMD_INCRTR_M      = (byte) 0xB7;
    byte CMD_DECRTR_M      = (byte) 0xB9;
    byte CMD_REST_M        = (byte) 0xC3;

    byte CMD_VC_DESEL      = (byte) 0x48;
    
    byte CMD_RAUTH = (byte) 0x78;
    byte CMD_AUTH1 = (byte) 0x76;
    byte CMD_AUTH2 = (byte) 0x72;
    byte CMD_AUTH1_FIRST = (byte) 0x70;
    
    
    /**
     * 0x0A is both RESP_ACK_ISO3 and RESP_ERR_EXT, and 0x0B is both RESP_COND_NOK and
     * RESP_ERR_CMD_INVALID, so the byte alone does not say which meaning applies.
     */
    byte RESP_ACK_ISO4 = (byte) 0x90;
    byte RESP_ACK_ISO3 = (byte) 0x0A;

    byte RESP_NACK0 = 0x00;
    byte RESP_NACK1 = 0x01;
    byte RESP_NACK4 = 0x04;
    byte RESP_NACK5 = 0x05;
    byte RESP_ERR_AUTH = 0x06;
    byte RESP_ERR_BNR = 0x09;
    byte RESP_ERR_EXT = 0x0A;
    byte RESP_ERR_CMD_OVERFLOW = 0x07;
    
    byte RESP_COND_NOK = 0x0B;
    
    byte RESP_ERR_CMD_INVALID = 0x0B;
    
    byte RESP_ERR_MAC_PCD = 0x08;
    byte RESP_ERR_FORMAT = 0x0C;
    byte RESP_ERR_GEN_FAILURE = 0x0F;
    
    String TAG = "MF PLUS";
    
    
    /**
     * These are 17 and 34, the same values IPlusS writes in decimal.
     */
    byte BYTE_KEY_ENC_LAST = (byte) 0x11;
    byte BYTE_KEY_MAC_LAST = (byte) 0x22;
    
    void changeKey(boolean isCurrentAuthEV2, int keyNumber, int keyVersion, byte keyType, byte[] newKey) throws GeneralSecurityException, IOException, SmartCardException;

    boolean isCardPlus();

    byte[] read(boolean isEV2, boolean isDirectAuthSet, boolean isEnc, int blockNumber) throws IOException, GeneralSecurityException, PlusException, SAMException;

    void resetAuth() throws IOException, PlusException;

    ValueBlockInfo readValue(boolean isEV2, boolean isDirectAuthSet, boolean isEnc, int blockNumber) throws IOException, GeneralSecurityException, PlusException, SAMException;

    void writeValue(boolean isEV2, boolean isDirectAuthSet, int blockNumber, ValueBlockInfo valueBlockInfo) throws GeneralSecurityException, IOException, PlusException, SAMException;

    void writeValue(boolean isEV2, boolean isDirectAuthSet, int blockNumber, int value, byte address) throws GeneralSecurityException, IOException, PlusException, SAMException;

	int sectorNumberToBlockNumberForAESKeys(byte keyNo) throws SmartCardException;
}

package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

public interface IICodeBase {

    byte NXPMANUFACTID = 0x04;

    // Technology defined manufacturer ID
    byte ID_IFX = 0x05;
    byte ID_NXP = 0x04;
    byte ID_STM = 0x02;
    byte ID_TI = 0x07;
    byte ID_EM = 0x16;

    // Other NFCV modes command flags
    byte NFCV_FLAG_NB_SLOTS = (byte)0x20; // number of slots
    /**
     * Request flag bits; NFCV_FLAG_AFI and NFCV_FLAG_SELECT share 0x10, as do NFCV_FLAG_NB_SLOTS
     * and NFCV_FLAG_ADDRESS at 0x20, so the meaning depends on whether the inventory bit is set.
     */
    byte NFCV_FLAG_INVENTORY = 0x04;
    byte NFCV_FLAG_OPTION = (byte)0x40; // option flag
    byte NFCV_FLAG_AFI = (byte)0x10; // afi
    byte NFCV_FLAG_SELECT = 0x10;
    byte NFCV_FLAG_ADDRESS = (byte)0x20; // address
    byte NFCV_FLAG_PROTOEXT = (byte)0x08;

    // Generic NFCV command error codes
    byte NFCV_ERROR_CMDNOTSUPPORTED = 0x01;
    /**
     * readMultipleBlocks returns this after NFCV_FLAG_ERROR when asked for zero blocks.
     */
    byte NFCV_ERROR_CMDNOTRECOGNISED = 0x02;
    byte NFCV_ERROR_OPTIONNOTSUPPORTED = 0x03;

    byte NFCV_ERROR_NOTAVAILABLE = 0x10;
    byte NFCV_ERROR_PROGRAMFAILED = 0x13;
    byte NFCV_ERROR_LOCKFAILED = 0x14;


    // Common NFCV flags
    byte NFCV_FLAG_NONE = 0x00;
    /**
     * Response flag bit; shares 0x01 with NFCV_FLAG_SUBCARRIER, which is a request flag.
     */
    byte NFCV_FLAG_ERROR = 0x01; // if this bit is set, there
    // was an error.
    byte NFCV_FLAG_NO_ERROR = 0x00; // flag says no error.
    byte NFCV_FLAG_DATARATE = 0x02; // 0 for Low , 1 for High
    byte NFCV_FLAG_SUBCARRIER = 0x01;// 0 for 1 subcarrier and 1 for
    // 2 subcarrier


    int OTP_ADDR = 0;

    // Info flags
    byte NFCV_INFOFLAG_DSFIDSUPPORTED = 0x01;
    byte NFCV_INFOFLAG_AFISUPPORTED = 0x02;
    byte NFCV_INFOFLAG_MEMSIZESUPPORTED = 0x04;
    byte NFCV_INFOFLAG_ICREFSUPPORTED = 0x08;

    byte NFCV_ERROR_UNKNOWN = 0x0F;
    byte NFCV_ERROR_LOCKED = 0x12;
    byte NFCV_ERROR_ALREADYLOCKED = 0x11;
    byte[] getUID();
    String getTagName();
    String getTagDeliveryType();
    ICode.Icodetype getType();
    public ICode.CardDetails getCardDetails() throws SmartCardException;
 
    /**
     * API to read a particular block
     * @param flags flag byte. See constants such as NFCV_FLAG_NB_SLOTS
     * @param blockNo Block number to read
     * @return block data
     * @throws IOException
     * @throws SmartCardException
     */
    byte[] readSingleBlock(byte flags, byte blockNo) throws IOException,
            SmartCardException;

    /**
     * API to write a single block
     * @param flag flag byte. See constants such as NFCV_FLAG_NB_SLOTS
     * @param blockNumber Block number to write
     * @param data_block data to write
     * @throws IOException
     * @throws SmartCardException
     */
    void writeSingleBlock(byte flag, byte blockNumber, byte[] data_block)
            throws IOException, SmartCardException;

    /**
     * API to Get the system information
     * @param flags flag byte
     * @throws IOException
     * @throws SmartCardException
     */
    byte[] getSystemInfo(byte flags)
            throws IOException, SmartCardException;

    public boolean isNXP() ;

    public byte[] transceive(byte[] command) throws IOException;

    public  IReader getReader() ;
    
}

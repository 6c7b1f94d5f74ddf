package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * Interface for SLI/SLIL specific high level operations.
 */
public interface IICodeSLI extends IICode {

    /**
     * API to Read multiple blocks
     * @param flags request flags
     * @param offset offset for reading
     * @param len number of blocks to read
     * @throws IOException
     * @throws SmartCardException
     */
    byte[] readMultipleBlocks(byte flags, int offset, int len)
            throws IOException, SmartCardException ;

    /**
     * API to Get Multiple Security status.
     * @param flags flags
     * @param offset offset
     * @param len length
     * @throws IOException
     * @throws SmartCardException
     * @return status bytes. (No error if 0x00).
     */
    byte[] getMultipleBlockSecurityStatus(byte flags, int offset, int len) throws IOException, SmartCardException ;

    /**
     * Proprietary API for ICODE tag to get the inventory read response
     *
     * @param flags
     * @param afi
     * @param maskLen
     * @param uidMask
     * @param offset
     * @param len
     * @return response byte
     * @throws IOException
     * @throws SmartCardException
     */
    byte[] inventoryRead(byte flags, byte afi, byte maskLen,
                               byte[] uidMask, byte offset, byte len) throws IOException,
            SmartCardException ;

    /**
     * Proprietary API for ICODE tag to get the fastInventory read response
     *
     * @param flags
     * @param afi
     * @param maskLen
     * @param uidMask
     * @param offset
     * @param len
     * @return response byte
     * @throws IOException
     * @throws SmartCardException
     */
    byte[] fastInventoryRead(byte flags, byte afi, byte maskLen,
                                   byte[] uidMask, byte offset, byte len) throws IOException,
            SmartCardException ;

}

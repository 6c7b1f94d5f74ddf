package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**   
 * Interface for SLIX specific high level operations.
 */
public interface IICodeSLIX extends IICodeBase2{

    /**
     * API to set the password for EAS and AFI
     * @param password password
     * @throws IOException
     * @throws SmartCardException
     */
    void setPasswordEasAfi(byte[] password) throws IOException, SmartCardException;

    /**
     * API to write password for EAS and AFI
     * @param password password
     * @throws IOException
     * @throws SmartCardException
     */
	void writePasswordEasAfi(byte[] password) throws IOException,
            SmartCardException ;

    /**
     * API to lock the password for EAS and AFI
     *
     * @throws IOException
     * @throws SmartCardException
     */
    void lockPasswordEasAfi() throws IOException, SmartCardException ;

    /**
     * API to Read multiple blocks
     * @param flags request flags
     * @param offset offset for reading
     * @param len number of blocks to read
     * @throws IOException
     * @throws SmartCardException
     */
    byte[] readMultipleBlocks(byte flags, int offset, int len)
            throws IOException, SmartCardException;

    /**
     * Reads the security status of len blocks from offset; offset and len - 1 are each sent as one
     * byte, and len 0 is not rejected.
     */
    byte[] getMultipleBlockSecurityStatus(byte flags, int offset, int len) throws IOException, SmartCardException ;

    /**
     * API to protect the AFI with the AFI password.
     * @return status byte. (No error if 0x00).
     * @throws IOException
     * @throws SmartCardException
     */
    byte[] passwordProtectAfi() throws IOException, SmartCardException;

    /**
     * Proprietary API for ICODE SLIX tag to get the inventory read response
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
            SmartCardException;

    /**
     * Proprietary API for ICODE SLIX tag to get the fastInventory read response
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
            SmartCardException;

}

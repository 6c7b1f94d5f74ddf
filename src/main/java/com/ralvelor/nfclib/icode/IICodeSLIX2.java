package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * Extends IICodeBase2, so a SLIX2 object also offers every IICode operation. Arguments are
 * positional, and similar methods order them differently. inventoryRead takes flags, afi, a
 * boolean OptionalUID, maskLength, maskValue, optionalRssi and optionalTimeSlots.
 * fastInventoryRead takes optionalUID as a byte after maskValue and has no time-slot argument.
 * readMultipleBlocks and the block status methods take int block numbers, but protectPage and
 * easAlarm take byte ones. incrementCounter takes its password as an int, while every other
 * password method takes a byte array.
 */
public interface IICodeSLIX2 extends IICodeBase2 {
	/**
	 * Has the same value as ENABLE_QUIET_MODE, so the byte alone does not tell the two apart.
	 */
	public static final byte READ_PASSWORD_SIGNATURE 		  	=(byte)0x20;
	/**
	 * The mode values are bit patterns: quiet is the single bit 0x20 and skip is the single bit
	 * 0x10.
	 */
	public static final byte ENABLE_QUIET_MODE					=(byte)0x20;
	public static final byte ENABLE_SKIP_MODE					=(byte)0x10;
	/**
	 * 0x30 is the quiet bit and the skip bit together (0x20 | 0x10 = 0x30), so a test for either
	 * single bit also matches persistent mode.
	 */
	public static final byte ENABLE_PERSISTENT_MODE				=(byte)0x30;
	/**
	 * EAS 0x01 and UID 0x02 use low bits that no other mode value uses, so they can be OR-ed with
	 * them without overlap. For example, 0x20 | 0x01 = 0x21.
	 */
	public static final byte ENABLE_EAS_MODE					=(byte)0x01;
	public static final byte ENABLE_UID_MODE					=(byte)0x02;

	/**
	 * Set the password for reading the Signature.
	 * Command executed is Set Password.
	 * 
	 * @param password Password Id 0x20
	 */
	public void setPasswordSignature(byte password[]) throws IOException, SmartCardException;

	/**
	 * Reads the originality signature from the tag.
	 * Command executed is Read Signature.
	 */
	public byte[] readSignature() throws IOException, SmartCardException;
	/**
	 * Verifies the signature of the UID send by this Card.
	 * 
     * @return Boolean true if the UID is correct.
     */
	public boolean doOriginalityCheck() throws IOException, SmartCardException;

	/**
	 * Command to perform inventory. 
	 * Command executed is ISO 15693 Inventory.
	 * 
	 * @param flags Flags as per ISO 15693
	 * @param afi Application Family Identifier
	 * @param maskLength Mask length if any
	 * @param maskValue Value of mask to be used in case length is non-zero
	 * @param OptionalUID Slix2 Specific flag which can add UID data to response automatically, without need for separate UID read.
	 * @param optionalRssi Slix2 Specific flag which can add response strength to response
	 * @return data Data received as in ISO15693
	 */
	public byte[] inventoryRead(byte flags,byte afi,boolean OptionalUID,byte maskLength,byte maskValue[],byte optionalRssi,byte optionalTimeSlots) throws IOException, SmartCardException;

	/**
	 * Command to perform efficient inventory. 
	 * Command executed is ISO 15693 Fast Inventory.
	 * 
	 * @param flags Flags as per ISO 15693
	 * @param afi Application Family Identifier
	 * @param maskLength Mask length if any
	 * @param maskValue Value of mask to be used in case length is non-zero
	 * @param optionalUID Slix2 Specific flag which can add UID data to response automatically, without need for separate UID read.
	 * @param optionalRssi Slix2 Specific flag which can add response strength to response
	 * @return data Data received as in ISO15693
	 */
	public byte[] fastInventoryRead(byte flags,byte afi,byte maskLength,byte maskValue[],byte optionalUID,byte optionalRssi) throws IOException, SmartCardException;

	/**
	 * Command to read multiple blocks. 
	 * Command executed is ISO 15693 Read Multiple Blocks.
	 * 
	 * @param flags
	 * @param firstBlockNumber
	 * @param numberofBlocks
	 * @return data Data received as in ISO15693
	 */
	public byte[] readMultipleBlocks(byte flags, int firstBlockNumber,	int numberofBlocks) throws IOException,SmartCardException;

	/**
	 * Command to enable Privacy mode. 
	 * Command executed is Privacy mode.
	 * 
	 * @param data Password
	 */
	public byte[] enablePrivacy(byte[] data) throws IOException, SmartCardException;

	/**
	 * Command to enable destroy mode. 
	 * Command executed is Destroy.
	 * 
	 * @param data Password
	 */
	public byte[] destroy(byte[] data) throws IOException, SmartCardException;

	/**
	 * Command to lock the page protection condition. 
	 * 
	 * @param conditionBytes Byte depicting protection conditions.
	 */
	public byte[] lockPageProtectionCondition(byte conditionBytes) throws IOException, SmartCardException;

	/**
	 * Command to set the read password. 
	 * Command executed is Set Password.
	 */
	public void setPasswordRead(byte[] password) throws IOException,SmartCardException;

	/**
	 * Command to write the read password. 
	 * Command executed is Write Password.
	 * 
	 */
	public void writePasswordRead(byte[] password) throws IOException,SmartCardException;

	/**
	 * Command to lock the read password. 
	 * Command executed is Lock Password.
	 */
	public void lockPasswordRead() throws IOException,SmartCardException;

	/**
	 * Command to set the write password. 
	 * Command executed is Set Password.
	 */
	public void setPasswordWrite(byte[] password) throws IOException,SmartCardException;

	/**
	 * Command to write the write password. 
	 * Command executed is Write Password.
	 */
	public void writePasswordWrite(byte[] password) throws IOException,SmartCardException;

	/**
	 * Command to lock the write password. 
	 * Command executed is Lock Password.
	 */
	public void lockPasswordWrite() throws IOException,SmartCardException;
	/**
	 * Command to protect read and write operations for specified blocks. 
	 * Command executed is Protect Page.
	 */
	public void protectPage(byte firstBlockNumber,byte protectionConditionByte) throws IOException,SmartCardException;

	/**
	 * Command to read the counter of this tag. 
	 * Command executed is Read Counter
	 */
	public int readCounter()throws IOException,SmartCardException;

	/**
	 * Command to increment the counter of this tag. 
	 * Command executed is Increment Counter
	 */
	public void incrementCounter(int password)throws IOException,SmartCardException;

	/**
	 * Command to write the EAS Id.
	 * Command executed is Write EAS Id. 
	 */
	public byte[] writeEasId(byte password[])throws IOException,SmartCardException;

	/**
	 * Command to set the password for EAS/AFI mode.
	 * Command executed is Set Password.
	 */
	public void setPasswordEasAfi(byte password[])throws IOException,SmartCardException;

	/**
	 * Command to write the password for EAS/AFI mode.
	 * Command executed is Write Password.
	 */
	public void writePasswordEasAfi(byte password[])throws IOException,SmartCardException;

	/**
	 * Command to lock the password for EAS/AFI mode.
	 * Command executed is Lock Password.
	 */
	public void lockPasswordEasAfi()throws IOException,SmartCardException;

	/**
	 * Command to set the password for tag destruction.
	 * Command executed is Set Password.
	 */
	public void setPasswordDestroy(byte password[])throws IOException,SmartCardException;

	/**
	 * Command to write the password for tag destruction.
	 * Command executed is Write Password.
	 */
	public void writePasswordDestroy(byte password[])throws IOException,SmartCardException;

	/**
	 * Command to lock the password for destroy.
	 * Command executed is lock password.
	 */
	public void lockPasswordDestroy()throws IOException,SmartCardException;

	/**
	 * Command to set the password for privacy.
	 * Command executed is set password.
	 */
	public void setPasswordPrivacy(byte password[])throws IOException,SmartCardException;

	/**
	 * Command to write the password for privacy.
	 * Command executed is write password.
	 */
	public void writePasswordPrivacy(byte password[])throws IOException,SmartCardException;

	/**
	 * Command to lock the password for privacy.
	 * Command executed is lock password.
	 */
	public void lockPasswordPrivacy()throws IOException,SmartCardException;

	/**
	 * Command to set password for the EAS/AFI mode. 
	 * Command executed is Password Protect AFI.
	 */
	public byte[] passwordProtectAfi() throws IOException, SmartCardException;

	/**
	 * Command to perform the EAS alarm.
	 * Command executed is EAS Alarm.
	 */
	public byte[] easAlarm(byte blockNumber,byte protectionCondition,byte data[])throws IOException,SmartCardException;

	/**
	 * Command to return the security status of sub blocks. 
	 * Command executed is Get Multiple Block Security Status.
	 * 
	 */
	public byte[] getMultipleBlockSecurityStatus(byte flags,int firstBlockNo, int noOfBlocks)throws IOException,SmartCardException;

	/**
	 * Command to return the protection status of blocks. 
	 * Command executed is Get Multiple Block Protection Status.
	 */
	public byte[] getMultipleBlockProtectionStatus(int firstBlockNo, int noOfBlocks)throws IOException,SmartCardException;

	/**
	 * Command to enable 64 bit password protection. 
	 * Command executed is 64 bit Password Protection.
	 */
	public void sixtyfourbitPasswordProtection()throws IOException,SmartCardException;

}

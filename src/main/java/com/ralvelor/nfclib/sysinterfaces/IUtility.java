package com.ralvelor.nfclib.sysinterfaces;

/**
 * Utility class providing the useful methods for direct use. 
 */ 
public interface IUtility {
	
	/**
	 * Byte widths matching the crc16 and crc32 results, so a trailing checksum can be sized or
	 * split off.
	 */
	public static final int CRC16BYTECOUNT = 2;
	public static final int CRC32BYTECOUNT = 4;
	
	/**
	 * Gets the odd bytes of the data provided.
	 * @param data The data buffer.
	 */
	public byte[] getOddByte(byte[] data);

	/**
	 * Gets the even bytes of the data provided.
	 * 
	 * @param dataBuffer 
	 *            The data for which even bytes to be retrieved.
	 *
	 * @return data buffer with even bytes.
	 */
	public byte[] getEvenByte(byte[] dataBuffer);
	
	/**
	 * Reverses the bit order of the data.
	 * 
	 * @param dataBuffer 	
	 * 			The byte array to reverse.
	 */
	public byte[] reverseBits(byte[] dataBuffer);
	
	/**
	 * Reverses the byte order of the data.
	 */
	public byte[] reverseBytes(byte[] dataBuffer);
	
	/**
	 * Converts a byte to a hex string.
	 * 
	 * @param byteVal
	 *            The byte to convert.
	 * @param separator
	 *            Separator to use.
	 * 
	 * @return The hex string.
	 */
	public String dumpHex(byte byteVal, String separator);
	
	/**
	 * Converts the passed in byte array to a String in hex format.
	 * 
	 * @param bytes
	 *            The bytes to convert.
	 * @param sPrefix
	 *            A prefix for printing.
	 * @param separator
	 *            Separator to use.
	 * 
	 * @return The hex string.
	 * 
	 */
	public String dumpHex(byte bytes[], String sPrefix, String separator);
	
	/**
	 * Dump in hex + ASCII format.
	 * 
	 * @param bytes
	 *            byte array to dump
	 * 
	 * @return String in hex + ASCII format
	 */
	public String dumpHexAscii(byte bytes[]);
	
	/**
	 * Dump in hex + ASCII format.
	 * 
	 * @param bytes
	 *            byte array to dump
	 * @param nOffset
	 *            byte array dump offset
	 * 
	 * @return String in hex + ASCII format
	 */
	public String dumpHexAscii(byte bytes[], int nOffset);

	/**
	 * Converts the byte array in ASCII character format.
	 * 
	 * @param bytes
	 *        byte array 
	 *        
	 * @return ASCII string
	 */
	public String dumpBytesAscii(byte[] bytes);

	/**
	 * Converts the byte array in ASCII character format.
	 * 
	 * @param bytes
	 *            byte array 
	 * @param offset
	 *            starting offset
	 * @param length
	 *            length from given offset
	 * 
	 * @return ASCII string
	 */
	public String dumpBytesAscii(byte[] bytes, final int offset, final int length);

	/**
	 * Dumps the byte array as a string.
	 * 
	 * @param bytes
	 *        byte array 
	 */
	public String dumpBytes(byte[] bytes);
	
	/**
	 * These shift and rotate the buffer contents; the width of each shift is given by the method
	 * name.
	 */
	public byte[] shiftBitLeft(byte[] data);
	public byte[] shiftOneBitLeft(byte[] data);
	public byte[] rotateOneByteLeft(byte[] dataBuffer);
	public byte[] rotateOneByteRight(byte[] dataBuffer);

	/**
	 * Appends a byte to a byte array.
	 * 
	 * @param byteArray
	 *            bytes to append to
	 * @param byteVal
	 *            byte to append 
	 *            
	 * @return Appended bytes
	 */
	public byte[] append(byte[] byteArray, byte byteVal);
	
	/**
	 * The byte is placed in front of the array, unlike append(byte[], byte), which adds it at the
	 * end.
	 */
	public byte[] append(byte byteValue, byte[] byteArray);

	/**
	 * Appends two bytes into a byte array.
	 * 
	 * @return Appended bytes
	 */
	public byte[] append(byte byteValue, byte byteValue2);
	
	/**
	 * The leading byte comes first, followed by each array in the order given.
	 */
	public byte[] append(byte byteValue, byte[]... byteArrays);

	/**
	 * The arrays are joined in the order they are passed.
	 */
	public byte[] append(byte[]... byteArrays);

	/**
	 * The two bytes come first, followed by the arrays in order.
	 */
	public byte[] append(byte byteValue, byte byteValue2, byte[]... byteVal);
	

	/**
	 * Merges the two buffers to one in their respective order.
	 * 
	 * @param dataBuffer1 The buffer to which second buffer to be appended. 		
	 * @param dataBuffer2 The buffer to be appended to first buffer.  
	 */
	public byte[] concat(byte[] dataBuffer1, byte[] dataBuffer2);

	/**
	 * Converts integer value to byte array.
	 * 
	 * @param nValue
	 *            value to convert
	 * @param nByteCount
	 *            Number of bytes
	 * 
	 * @return byte[] of value
	 */
	public byte[] intToBytes(int nValue, int nByteCount);

	/**
	 * Converts byte array to int.
	 * 
	 * @param bytes byte array to convert
	 * 
	 * @return int
	 */
	public int bytesToInt(byte[] bytes);

	/**
	 * Converts the bytes to hex string.
	 *  
	 * @param byteArray 
	 * 			the byte array for which hex string to be retrieved.
	 * 
	 */
	public String byteToHexString(byte[] byteArray);

	/**
	 * Converts a given hex string to bytes.
	 * 
	 * @param strHexString
	 *            The hex string.
	 * 
	 * @return The byte[] object.
	 * 
	 * @exception Exception
	 *                when the string cannot be converted.
	 * 
	 */
	public byte[] hexStringToByte(String strHexString) throws Exception;

	/**
	 * Computes the CRC16 of the data.
	 */
	public int crc16(byte[] data);

	/**
	 * Checks the CRC16 of the data.
	 */
	public boolean checkCRC16(byte[] data);

	/**
	 * Computes the CRC32 of the data.
	 */
	public int crc32(byte[] data);

	/**
	 * Checks the CRC32 of the data.
	 */
	public boolean checkCRC32(byte[] data);

	/**
	 * Returns a new byte array with the data padded up to nBoundary.
	 * 
	 * @param data the data to pad.
	 * @param nBoundary bytes boundary to round up to.
	 * 
	 * @return the padded byte array.
	 */
	public byte[] addPadding(byte[] data, int nBoundary);

	/**
	 * Adds zero padding to the input data.
	 * 
	 * @param inputData 
	 * 			the data to be padded.
	 * 
	 * @param boundary 
	 * 			the boundary to which the padding to be added.
	 * 
	 * @return padded data.
	 */
	public byte[] addZeroPadding(byte[] inputData, int boundary);
	
	/**
	 * Do XOR operation of data.
	 * @param leftBytes The first operand.
	 * @param rightBytes The second operand. 
	 */
	public byte[] xor(byte[] leftBytes, byte[] rightBytes);

	/**
	 * Convert a string to byte[].
	 */
	public byte[] stringToBytes(String data);

	/**
	 * check is data is between min and max. Generic utility used internally.
	 */
	public boolean checkRange(int min, int max, int data);
}

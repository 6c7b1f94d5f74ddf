package com.ralvelor.nfclib;

/**
 * Protocol and identification data of a tag, as the readers report it. Fields a tag type does not
 * have stay at their defaults.
 */
public class ProtocolDetails {
	/** Tag UID. */
	public byte[] uid;
	/** NFC-A ATQA. */
	public byte[] atqa;
	/** NFC-A SAK. */
	public short sak;
	/** ISO 14443-4 historical bytes of the ATS. */
	public byte[] historicalBytes;
	/** Largest command the tag accepts in one transceive, in bytes. */
	public int maxTransceiveLength;
	/** NFC-V DSFID. */
	public byte dsfid;
	/** NFC-V response flags. */
	public byte nfcVResponseFlags;
}

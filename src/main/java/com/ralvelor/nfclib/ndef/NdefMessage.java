package com.ralvelor.nfclib.ndef;

/**
 * An NDEF message parsed from bytes; android.nfc.NdefMessage does the parsing and encoding.
 */
public class NdefMessage implements INdefMessage {
	private final android.nfc.NdefMessage message;

	public NdefMessage(byte[] data) throws FormatException {
		try {
			message = new android.nfc.NdefMessage(data);
		} catch (android.nfc.FormatException e) {
			throw new FormatException(e.getMessage(), e);
		}
	}

	@Override
	public byte[] toByteArray() {
		return message.toByteArray();
	}
}

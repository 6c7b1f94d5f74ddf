package com.ralvelor.nfclib.ndef;

/**
 * An NDEF message as read from or written to a tag.
 */
public interface INdefMessage {
	/**
	 * The message as raw NDEF bytes.
	 */
	public abstract byte[] toByteArray();
}

package com.ralvelor.nfclib.exceptions;

/**
 * Checked exception raised by an IReader when connecting to, closing or talking to the card
 * fails. It is neither a SmartCardException nor an IOException, so callers catch it separately.
 */
public class ReaderException extends Exception {
	public ReaderException(Throwable cause) {
		// This reads the cause's message, so the cause must not be null.
		super(cause.getMessage(), cause);
	}
}

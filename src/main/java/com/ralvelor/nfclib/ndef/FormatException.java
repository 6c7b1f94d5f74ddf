package com.ralvelor.nfclib.ndef;

/**
 * Raised when bytes do not form a valid NDEF message.
 */
public class FormatException extends Exception {
	/**
	 * The cause is kept so that the platform's parsing error stays reachable.
	 */
	public FormatException(String message, Throwable cause) {
		super(message, cause);
	}
}

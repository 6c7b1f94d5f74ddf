package com.ralvelor.nfclib.exceptions;

/**
 * Card exception raised by the MIFARE Ultralight classes.
 */
public class UltralightException extends SmartCardException {
	/**
	 * Both arguments are passed straight to SmartCardException.
	 */
	public UltralightException(String message, int excptnType) {
		super(message, excptnType);
	}
}

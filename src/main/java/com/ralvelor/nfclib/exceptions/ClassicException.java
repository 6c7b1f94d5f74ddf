package com.ralvelor.nfclib.exceptions;

/**
 * Card exception raised by the MIFARE Classic classes.
 */
public class ClassicException extends SmartCardException {
	/**
	 * Both arguments are passed straight to SmartCardException.
	 */
	public ClassicException(String message, int excptnType) {
		super(message, excptnType);
	}
}

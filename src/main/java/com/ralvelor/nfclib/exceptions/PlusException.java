package com.ralvelor.nfclib.exceptions;

/**
 * Card exception raised by the MIFARE Plus classes.
 */
public class PlusException extends SmartCardException {
	public PlusException(String message, int excptnType) {
		super(message, excptnType);
	}

	/**
	 * This adds the card's error code alongside the message and the exception type.
	 */
	public PlusException(String exceptionMessage, int errorCode, int exceptionType) {
		super(exceptionMessage, errorCode, exceptionType);
	}
}

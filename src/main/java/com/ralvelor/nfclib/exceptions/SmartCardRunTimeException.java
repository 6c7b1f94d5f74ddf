/*
 * Unchecked counterpart of SmartCardException with the same four type codes. It keeps a settable
 * message and type alongside the message handed to RuntimeException.
 */
package com.ralvelor.nfclib.exceptions;

public class SmartCardRunTimeException extends RuntimeException {

	public static final int EXCEPTIONTYPE_TAG_RESPONSE = 0;
	public static final int EXCEPTIONTYPE_SECURITY = 1;
	public static final int EXCEPTIONTYPE_USAGE = 2;
	public static final int EXCEPTIONTYPE_UNKNOWN = 3;
	
	/**
	 * Defaults to 3, the unknown type, but both constructors overwrite it.
	 */
	private int exceptionType=3;	
	private String exceptionMessage=null;	
	
	public SmartCardRunTimeException(String message,int excptnType){
		super(message);
        setExceptionMessage(message);
		this.setExceptionType(excptnType);		
	}
	
	public SmartCardRunTimeException(String message, Throwable cause,int excptnType){
		super(message,cause);
        setExceptionMessage(message);
		this.setExceptionType(excptnType);					
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	/**
	 * Changes only this field; getMessage still returns the message given to RuntimeException.
	 */
	public void setExceptionMessage(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	}

	public int getExceptionType() {
		return exceptionType;
	}

	public void setExceptionType(int excptnType) {
		exceptionType = excptnType;
	}
}

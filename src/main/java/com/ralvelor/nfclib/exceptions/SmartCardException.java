/*
 * Checked base exception that stores its own message, a type code from the four constants and an
 * optional numeric error code; getMessage returns the stored message.
 */
package com.ralvelor.nfclib.exceptions;

public class SmartCardException extends Exception{
	/**
	 * Type codes passed in as excptnType; the constructors store them without checking.
	 */
	public static final int EXCEPTIONTYPE_TAG_RESPONSE = 0;
	public static final int EXCEPTIONTYPE_SECURITY = 1;
	public static final int EXCEPTIONTYPE_USAGE = 2;
	public static final int EXCEPTIONTYPE_UNKNOWN = 3;
	
	private final int exceptionType;
	private final String exceptionMessage;
	/**
	 * Stays -1 unless the constructor that takes an error code is used.
	 */
	private int errorCode= -1;

	/**
	 * The no-argument super constructor runs implicitly here, so the message reaches callers only
	 * through the getMessage override.
	 */
	public SmartCardException(String message,int excptnType){
		exceptionType = excptnType;		
		exceptionMessage = message;
	}
	
    public SmartCardException(String exceptionMessage, int errorCode, int exceptionType) {
    	
        super();
        this.exceptionType = exceptionType;        
        this.exceptionMessage= exceptionMessage;
        this.errorCode = errorCode;
    }
    
    public SmartCardException(Throwable cause,String message,int excptnType){
		super(message,cause);
		exceptionType = excptnType;	
		exceptionMessage = message;				
	}

    public int getErrorCode()
    {
        return errorCode;
    }

	public final int getExcetionType() {		
		return exceptionType;
	}
	
	@Override
	public String getMessage(){
		return exceptionMessage;
	}
}

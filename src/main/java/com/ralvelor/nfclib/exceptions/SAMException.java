/*
 * Smart-card exception that carries a two-byte status word alongside the message, type and
 * optional error code kept by SmartCardException.
 */
package com.ralvelor.nfclib.exceptions;

public class SAMException extends SmartCardException
{
    /**
     * Both bytes read 0xFF until setSW is called.
     */
    private byte sw1= (byte)0xFF;
    private byte sw2= (byte)0xFF;

    public SAMException(String message, int excptnType) {
        super(message,excptnType);

    }
    public SAMException(String exceptionMessage, int errorCode, int exceptionType) {
        super(exceptionMessage, errorCode, exceptionType);

    }
    public SAMException(Throwable cause,String message,int excptnType) {
        super(cause,message,excptnType);

    }
    /**
     * Takes sw[0] as sw1 and sw[1] as sw2; an array shorter than two bytes throws an index error.
     */
    public void setSW(byte[] sw)
    {
        sw1= sw[0];
        sw2= sw[1];
    }

    public byte getSW1() {
        return sw1;
    }
    public byte getSW2() {
        return sw2;
    }
}

/*
 * Checked smart-card exception that also holds the two status bytes of a response, set one at a
 * time after construction; each constructor passes straight through to SmartCardException.
 */
package com.ralvelor.nfclib.exceptions;

public class DESFireException extends SmartCardException
{
    /**
     * Both status bytes read 0xFF until a setter is called.
     */
    private byte sw1= (byte)0xFF;
    private byte sw2= (byte)0xFF;

    public DESFireException(String message, int excptnType) {
        super(message,excptnType);

    }
    public DESFireException(String exceptionMessage, int errorCode, int exceptionType) {
        super(exceptionMessage, errorCode, exceptionType);

    }
    public DESFireException(Throwable cause,String message,int excptnType) {
        super(cause,message,excptnType);

    }
    public void setSW1(byte sw1)
    {
        this.sw1= sw1;
    }
    public void setSW2(byte sw2)
    {
        this.sw2= sw2;
    }
    public byte getSW1()
    {
        return sw1;
    }
    public byte getSW2()
    {
        return sw2;
    }
}

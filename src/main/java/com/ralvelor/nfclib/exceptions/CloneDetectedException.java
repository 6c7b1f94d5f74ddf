/*
 * Checked exception that carries only a message and adds no fields of its own.
 */
package com.ralvelor.nfclib.exceptions;

public class CloneDetectedException extends Exception
{
    public CloneDetectedException(String message)
    {
        super(message);
    }
}

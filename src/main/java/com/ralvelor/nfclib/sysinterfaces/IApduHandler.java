package com.ralvelor.nfclib.sysinterfaces;

import java.io.IOException;

/**
 * The link used to send raw command bytes to the card.
 */
public interface IApduHandler {
	/**
	 * This method sends a raw command to the card and returns its response.
	 * <br>
	 *  
	 * @param cmdAPDU command to be sent to the card
	 * 
	 * @return response data received from the card
	 */
	public abstract byte[] apduExchange(byte[] cmdAPDU) throws IOException;
	
	/**
	 * This method gets the reader object used to talk to the card.
	 * 
	 * @return {@link IReader} reader Instance related to card protocol 
	 */
    public abstract IReader getReader();
}

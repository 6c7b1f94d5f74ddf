package com.ralvelor.nfclib.sysinterfaces;

import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.ReaderException;

/**
 * Any native reader implementing this interface
 * connecting to the card or verifying the connectivity
 * to the card and their send receive operation with the 
 * card or SAM. This is used by all the different Card
 * implementations in the library. Each reader object can
 * talk to specific set of cards based on their Card type
 * (NFCA/NFCB/DESFire vs ISO14443-4 support, etc.)
 * 
 *
 */
public interface IReader {

	/**
	 * Connects the reader to the card so that APDUs can be sent to the card and to get response from the card
	 * @throws ReaderException
	 */
	void connect() throws ReaderException;

    /**
	 * Closes the connection with the card. After close, any APDU exchanges will not be allowed. Calling close more than once should not fire an exception.
	 * @throws ReaderException
	 */
	void close() throws ReaderException;

    /**
	 * This method is used to send APDUs to the card for the protocol and tag type for which the reader object was created
	 * This could be for example implemented on Android as:
	 * <pre>mReader.transceive(buff);</pre>
	 * @param buff
	 *          The C-APDU to be send to the card.
	 * @return byte[]
	 *          R-APDU received from the card
	 * @throws ReaderException
	 */
	byte[] transceive(byte[] buff) throws ReaderException;

    /**
	 * Gives the reader connection status. If an exception is raised earlier in using the object, then the connection is lost and any further APDU exchange is not allowed. Hence calling isConnected() should give false.
	 * @return boolean
	 *          returns true if connection exists and false otherwise.
	 */
	boolean isConnected();

	/**
	 * This gives the ProtocolDetails object instance representing card type and protocol information of the card opened by this reader.
	 * @return the protocol details of the card
	 */
	ProtocolDetails getProtocolDetails();
	
	/**
	 * The implementation must take care of providing the reasonable timeout value.<br>
	 * In case the value is not set, then it must return <code>0</code><br>
	 * Time out has to be set on Android as:<br>
	 *     isoDepTag.setTimeout(timeout);
	 * 
	 */
	long getTimeout();

	/**
	 * Sets the timeout used for operations with the card.
	 */
	void setTimeout(long timeout);
}

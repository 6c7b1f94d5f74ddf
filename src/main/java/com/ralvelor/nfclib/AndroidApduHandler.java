package com.ralvelor.nfclib;

import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.sysinterfaces.IApduHandler;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * Exchanges commands with the card through its reader; a reader failure reaches the card classes
 * as an IOException.
 */
public class AndroidApduHandler implements IApduHandler {
	private final IReader reader;

	public AndroidApduHandler(IReader reader) {
		this.reader = reader;
	}

	@Override
	public byte[] apduExchange(byte[] cmdAPDU) throws IOException {
		try {
			return reader.transceive(cmdAPDU);
		} catch (ReaderException e) {
			// The ReaderException stays attached as the cause, so the reader's own failure can
			// still be read from the IOException.
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public IReader getReader() {
		return reader;
	}
}

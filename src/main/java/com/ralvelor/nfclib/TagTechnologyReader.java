package com.ralvelor.nfclib;

import android.nfc.tech.TagTechnology;

import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * IReader over an Android tag technology; subclasses add the technology's transceive and details.
 * connect does nothing on a connected reader, and transceive connects first when needed, since
 * the card classes exchange commands right after closing the reader.
 */
public abstract class TagTechnologyReader implements IReader {
	private final TagTechnology tech;
	/**
	 * Stays 0 until setTimeout is called. getTimeout returns this remembered value, not the
	 * technology's own.
	 */
	private long timeout = 0;

	protected TagTechnologyReader(TagTechnology tech) {
		this.tech = tech;
	}

	/**
	 * Sends the command through the technology and returns its answer.
	 */
	protected abstract byte[] exchange(byte[] buff) throws IOException;

	@Override
	public void connect() throws ReaderException {
		try {
			if (!tech.isConnected()) {
				tech.connect();
			}
		} catch (IOException e) {
			throw new ReaderException(e);
		}
	}

	@Override
	public void close() throws ReaderException {
		try {
			tech.close();
		} catch (IOException e) {
			throw new ReaderException(e);
		}
	}

	@Override
	public byte[] transceive(byte[] buff) throws ReaderException {
		// Reconnects a closed technology before every exchange, so the ReaderException here may
		// come from the connect as well as from the exchange.
		connect();
		try {
			return exchange(buff);
		} catch (IOException e) {
			throw new ReaderException(e);
		}
	}

	@Override
	public boolean isConnected() {
		return tech.isConnected();
	}

	@Override
	public long getTimeout() {
		return timeout;
	}

	/**
	 * Remembers the timeout; subclasses whose technology has a timeout setting also apply it.
	 */
	@Override
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
}

package com.ralvelor.nfclib;

import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * IReader over an Android NfcA tag technology.
 * connect does nothing on a connected reader, and transceive connects first when needed, since
 * the card classes exchange commands right after closing the reader.
 */
public class NfcAReader implements IReader {
	private final NfcA nfcA;
	private long timeout = 0;

	public NfcAReader(NfcA nfcA) {
		this.nfcA = nfcA;
	}

	@Override
	public void connect() throws ReaderException {
		try {
			if (!nfcA.isConnected()) {
				nfcA.connect();
			}
		} catch (IOException e) {
			throw new ReaderException(e);
		}
	}

	@Override
	public void close() throws ReaderException {
		try {
			nfcA.close();
		} catch (IOException e) {
			throw new ReaderException(e);
		}
	}

	@Override
	public byte[] transceive(byte[] buff) throws ReaderException {
		connect();
		try {
			return nfcA.transceive(buff);
		} catch (IOException e) {
			throw new ReaderException(e);
		}
	}

	@Override
	public boolean isConnected() {
		return nfcA.isConnected();
	}

	@Override
	public ProtocolDetails getProtocolDetails() {
		ProtocolDetails details = new ProtocolDetails();
		details.uid = nfcA.getTag().getId();
		details.atqa = nfcA.getAtqa();
		details.sak = nfcA.getSak();
		details.maxTransceiveLength = nfcA.getMaxTransceiveLength();
		return details;
	}

	@Override
	public long getTimeout() {
		return timeout;
	}

	@Override
	public void setTimeout(long timeout) {
		this.timeout = timeout;
		nfcA.setTimeout((int) timeout);
	}
}

package com.ralvelor.nfclib;

import android.nfc.tech.NfcV;

import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * IReader over an Android NfcV tag technology. NfcV has no timeout setting, so the timeout is
 * only remembered.
 * connect does nothing on a connected reader, and transceive connects first when needed, since
 * the card classes exchange commands right after closing the reader.
 */
public class NfcVReader implements IReader {
	private final NfcV nfcV;
	private long timeout = 0;

	public NfcVReader(NfcV nfcV) {
		this.nfcV = nfcV;
	}

	@Override
	public void connect() throws ReaderException {
		try {
			if (!nfcV.isConnected()) {
				nfcV.connect();
			}
		} catch (IOException e) {
			throw new ReaderException(e);
		}
	}

	@Override
	public void close() throws ReaderException {
		try {
			nfcV.close();
		} catch (IOException e) {
			throw new ReaderException(e);
		}
	}

	@Override
	public byte[] transceive(byte[] buff) throws ReaderException {
		connect();
		try {
			return nfcV.transceive(buff);
		} catch (IOException e) {
			throw new ReaderException(e);
		}
	}

	@Override
	public boolean isConnected() {
		return nfcV.isConnected();
	}

	@Override
	public ProtocolDetails getProtocolDetails() {
		ProtocolDetails details = new ProtocolDetails();
		details.uid = nfcV.getTag().getId();
		details.dsfid = nfcV.getDsfId();
		details.nfcVResponseFlags = nfcV.getResponseFlags();
		details.maxTransceiveLength = nfcV.getMaxTransceiveLength();
		return details;
	}

	@Override
	public long getTimeout() {
		return timeout;
	}

	@Override
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
}

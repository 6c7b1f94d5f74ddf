package com.ralvelor.nfclib;

import android.nfc.tech.IsoDep;

import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;

/**
 * IReader over an Android IsoDep (ISO 14443-4) tag technology. IsoDep does not report the NFC-A
 * ATQA and SAK, so the caller passes them in.
 * connect does nothing on a connected reader, and transceive connects first when needed, since
 * the card classes exchange commands right after closing the reader.
 */
public class IsoDepReader implements IReader {
	private final IsoDep isoDep;
	private final byte[] atqa;
	private final short sak;
	private long timeout = 0;

	public IsoDepReader(IsoDep isoDep, byte[] atqa, short sak) {
		this.isoDep = isoDep;
		this.atqa = atqa;
		this.sak = sak;
	}

	@Override
	public void connect() throws ReaderException {
		try {
			if (!isoDep.isConnected()) {
				isoDep.connect();
			}
		} catch (IOException e) {
			throw new ReaderException(e);
		}
	}

	@Override
	public void close() throws ReaderException {
		try {
			isoDep.close();
		} catch (IOException e) {
			throw new ReaderException(e);
		}
	}

	@Override
	public byte[] transceive(byte[] buff) throws ReaderException {
		connect();
		try {
			return isoDep.transceive(buff);
		} catch (IOException e) {
			throw new ReaderException(e);
		}
	}

	@Override
	public boolean isConnected() {
		return isoDep.isConnected();
	}

	@Override
	public ProtocolDetails getProtocolDetails() {
		ProtocolDetails details = new ProtocolDetails();
		details.uid = isoDep.getTag().getId();
		details.atqa = atqa;
		details.sak = sak;
		details.historicalBytes = isoDep.getHistoricalBytes();
		details.maxTransceiveLength = isoDep.getMaxTransceiveLength();
		return details;
	}

	@Override
	public long getTimeout() {
		return timeout;
	}

	@Override
	public void setTimeout(long timeout) {
		this.timeout = timeout;
		isoDep.setTimeout((int) timeout);
	}
}

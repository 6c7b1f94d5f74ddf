package com.ralvelor.nfclib;

import android.nfc.tech.IsoDep;

import java.io.IOException;

/**
 * IReader over an Android IsoDep (ISO 14443-4) tag technology. IsoDep does not report the NFC-A
 * ATQA and SAK, so the caller passes them in.
 */
public class IsoDepReader extends TagTechnologyReader {
	private final IsoDep isoDep;
	private final byte[] atqa;
	private final short sak;

	public IsoDepReader(IsoDep isoDep, byte[] atqa, short sak) {
		super(isoDep);
		this.isoDep = isoDep;
		this.atqa = atqa;
		this.sak = sak;
	}

	@Override
	protected byte[] exchange(byte[] buff) throws IOException {
		return isoDep.transceive(buff);
	}

	@Override
	public ProtocolDetails getProtocolDetails() {
		ProtocolDetails details = new ProtocolDetails();
		// The UID comes from the discovered Tag, not from an exchange with the card.
		details.uid = isoDep.getTag().getId();
		details.atqa = atqa;
		details.sak = sak;
		details.historicalBytes = isoDep.getHistoricalBytes();
		details.maxTransceiveLength = isoDep.getMaxTransceiveLength();
		return details;
	}

	@Override
	public void setTimeout(long timeout) {
		super.setTimeout(timeout);
		// The cast keeps only the low 32 bits of the timeout, while getTimeout still reports the
		// full long value.
		isoDep.setTimeout((int) timeout);
	}
}

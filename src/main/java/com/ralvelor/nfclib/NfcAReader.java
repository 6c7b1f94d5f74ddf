/*
 * Adapts an Android NfcA handle to the library's reader: commands go straight to NfcA.transceive,
 * connecting and closing come from TagTechnologyReader, and tag details are read from NfcA itself.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.NfcA;

import java.io.IOException;

/**
 * IReader over an Android NfcA tag technology.
 */
public class NfcAReader extends TagTechnologyReader {
	private final NfcA nfcA;

	public NfcAReader(NfcA nfcA) {
		super(nfcA);
		this.nfcA = nfcA;
	}

	@Override
	protected byte[] exchange(byte[] buff) throws IOException {
		return nfcA.transceive(buff);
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
	public void setTimeout(long timeout) {
		super.setTimeout(timeout);
		// The cast to int keeps only the low 32 bits of the timeout.
		nfcA.setTimeout((int) timeout);
	}
}

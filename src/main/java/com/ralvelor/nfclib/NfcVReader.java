package com.ralvelor.nfclib;

import android.nfc.tech.NfcV;

import java.io.IOException;

/**
 * IReader over an Android NfcV tag technology. NfcV has no timeout setting, so the timeout is
 * only remembered.
 */
public class NfcVReader extends TagTechnologyReader {
	private final NfcV nfcV;

	public NfcVReader(NfcV nfcV) {
		super(nfcV);
		this.nfcV = nfcV;
	}

	@Override
	protected byte[] exchange(byte[] buff) throws IOException {
		return nfcV.transceive(buff);
	}

	@Override
	public ProtocolDetails getProtocolDetails() {
		ProtocolDetails details = new ProtocolDetails();
		details.uid = nfcV.getTag().getId();
		// Only the NFC-V fields are filled, so atqa, sak and historicalBytes stay at their
		// defaults.
		details.dsfid = nfcV.getDsfId();
		details.nfcVResponseFlags = nfcV.getResponseFlags();
		details.maxTransceiveLength = nfcV.getMaxTransceiveLength();
		return details;
	}
}

package com.ralvelor.nfclib;

import com.ralvelor.nfclib.keystore.hardware.SamAV1;
import com.ralvelor.nfclib.keystore.hardware.SamAV2;

/**
 * Told which SAM version connected; onSAMAv2Connected gets null when no SAM was found.
 */
public interface ISamConnectedCallback {
	void onSAMAv1Connected(SamAV1 samAv1);

	/**
	 * samAv2 may be null, so check it before use.
	 */
	void onSAMAv2Connected(SamAV2 samAv2);
}

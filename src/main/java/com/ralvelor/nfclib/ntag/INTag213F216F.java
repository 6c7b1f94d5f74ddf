/*
 * Adds two settings to INTag213215216: a boolean switch for sleep mode and a field-detection
 * choice taken from NTag213F216F.FieldDetectConfig.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * NTAG213F and NTAG216F: sleep mode and field detection.
 */
public interface INTag213F216F extends INTag213215216 {
	void enableSleepMode(boolean isNeeded) throws SmartCardException, IOException;

	void enableFieldConfiguration(NTag213F216F.FieldDetectConfig configuration) throws SmartCardException, IOException;
}

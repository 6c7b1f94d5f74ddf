/*
 * Adds to the NTAG210 operations a counter read that returns an int, and three on/off switches,
 * each taking one boolean: one for the counter, one for modulation and one for counter password
 * protection.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * NTAG213, NTAG215 and NTAG216: the NFC counter and modulation settings.
 */
public interface INTag213215216 extends INTag210 {
	int counterRead() throws SmartCardException, IOException;

	void enableCounter(boolean isNeeded) throws SmartCardException, IOException;

	void enableModulation(boolean isNeeded) throws SmartCardException, IOException;

	void enableCounterPwdProtection(boolean isNeeded) throws SmartCardException, IOException;
}

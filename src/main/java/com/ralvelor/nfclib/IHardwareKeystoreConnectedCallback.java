package com.ralvelor.nfclib;

import com.ralvelor.nfclib.keystore.hardware.HardwareKeyStore;

/**
 * Told when the hardware key store is ready; it gets null when no SAM AV2 could back one.
 */
public interface IHardwareKeystoreConnectedCallback {
	/**
	 * Implementations have to handle a null key store.
	 */
	void onHardwareKeyStoreConnected(HardwareKeyStore keyStore);
}

package com.ralvelor.nfclib;

import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.keystore.software.SoftwareKeyStore;
import com.ralvelor.nfclib.sysinterfaces.IApduHandler;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

/**
 * Sets up the modules a card object is built with. Each manager has its own CustomModules; the
 * software key store is one for the whole library.
 */
public class LibraryManager {

	private static IKeyStore softwareKeyStore = null;

	private final CustomModules modules = new CustomModules();

	/**
	 * The library's software key store, created on first use.
	 */
	public static IKeyStore getKeyStore() {
		if (softwareKeyStore == null) {
			// Created once, with the shared internal logger, utility and crypto. A logger set on a
			// manager through setLogger never reaches this store.
			softwareKeyStore = new SoftwareKeyStore(CustomModules.internalLogger, CustomModules.utility,
					CustomModules.crypto);
		}
		return softwareKeyStore;
	}

	public CustomModules getSupportModules() {
		return modules;
	}

	public void setApduHandler(IApduHandler handler) {
		// Card objects read the handler from these modules on each exchange, so a new handler
		// applies from their next command.
		modules.transceive = handler;
	}

	public void setLogger(ILogger logger) {
		modules.logger = logger;
	}
}

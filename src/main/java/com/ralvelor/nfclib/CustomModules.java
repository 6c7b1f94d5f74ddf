package com.ralvelor.nfclib;

import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.os.java.Crypto;
import com.ralvelor.nfclib.os.java.NxpLogger;
import com.ralvelor.nfclib.os.java.Utility;
import com.ralvelor.nfclib.sysinterfaces.IApduHandler;
import com.ralvelor.nfclib.sysinterfaces.ICrypto;
import com.ralvelor.nfclib.sysinterfaces.ILogger;
import com.ralvelor.nfclib.sysinterfaces.IUtility;

/**
 * The pieces a card object works with: the logger and the transceive handler set through its
 * LibraryManager, and the library's shared utility, crypto, internal logger and key store.
 */
public class CustomModules {

	/**
	 * The utility, crypto and internal logger are shared by every CustomModules instance. The
	 * crypto is built on the utility, so the utility has to be declared and created before it.
	 */
	static final IUtility utility = new Utility();
	static final ICrypto crypto = new Crypto(utility);
	static final ILogger internalLogger = new NxpLogger();

	/**
	 * Set by LibraryManager.setLogger; the internal logger until then.
	 */
	ILogger logger = internalLogger;

	/**
	 * Set by LibraryManager.setApduHandler.
	 */
	IApduHandler transceive = null;

	public static IUtility getUtility() {
		return utility;
	}

	/**
	 * The key store currently loaded into NxpNfcLib.
	 */
	public static IKeyStore getKeyStore() {
		// Goes through the library singleton on every call, so it follows whatever
		// NxpNfcLib.loadKeyStore last set.
		return NxpNfcLib.getInstance().getKeyStore();
	}

	public ILogger getLogger() {
		return logger;
	}

	public ILogger getInternalLogger() {
		return internalLogger;
	}

	public ICrypto getCrypto() {
		return crypto;
	}

	public IApduHandler getTransceive() {
		return transceive;
	}
}

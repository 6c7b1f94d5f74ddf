package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.license.LicenseManager;

import java.io.IOException;

/**
 * Creates the DESFire card objects, in the variant the licence allows.
 */
public class DESFireFactory {

	private static DESFireFactory instance = null;

	protected DESFireFactory() {
	}

	/**
	 * The licence is checked on every call; without a valid one this throws RuntimeException.
	 */
	public static DESFireFactory getInstance() {
		// The licence is checked before the cached instance is returned, so a licence that lapses
		// makes later calls throw.
		if (!LicenseManager.isLicenseValid()) {
			throw new RuntimeException("Invalid License");
		}
		if (instance == null) {
			instance = new DESFireFactory();
		}
		return instance;
	}

	/**
	 * The card object for the tag behind the modules: DESFireEV2 when GetVersion reports an EV2
	 * (hardware major version 0x12), DESFireEV1 otherwise. An advanced licence gets it as it is, a
	 * valid one the Lite variant over it, and a licence that is no longer valid since getInstance
	 * the Trial variant.
	 */
	public IDESFireEV1 getDESFire(CustomModules modules, ProtocolDetails protocolDetails) {
		// This object is a probe: its GetVersion answer decides whether an EV2 object replaces it.
		DESFireEV1 card = new DESFireEV1(modules);
		if (isEV2(card)) {
			card = new DESFireEV2(modules, protocolDetails);
		}
		if (LicenseManager.isAdvanced()) {
			return card;
		}
		return LicenseManager.isLicenseValid() ? new LiteDESFireEV1(card) : new TrialDESFireEV1(modules);
	}

	private static boolean isEV2(DESFireEV1 card) {
		try {
			byte[] version = card.getVersion();
			// The length check guards index 3. A short answer, or a probe that fails, counts as
			// EV1.
			return version.length > 3 && version[3] == 0x12;
		} catch (IOException | DESFireException e) {
			return false;
		}
	}
}

/*
 * STAND-IN for the maker's licence service, which isn't available here: it always refuses.
 * No key is accepted and no module is granted, so LicenseManager.isLicenseValid() and every
 * module flag stay false and NxpNfcLib.isActivityRegistered() stays false.
 */
package com.ralvelor.nfclib.license;

import android.app.Activity;

public final class LicenseService {

	/**
	 * The licensed modules the service can grant.
	 */
	enum Module {
		ADVANCED, NTAG, PLUS, ULTRALIGHT
	}

	private LicenseService() {
	}

	/**
	 * Whether the service accepts the activity key: never.
	 */
	public static boolean acceptsKey(Activity activity, String key) {
		return false;
	}

	/**
	 * Whether the accepted licence grants the module: never.
	 */
	static boolean grants(Module module) {
		return false;
	}
}

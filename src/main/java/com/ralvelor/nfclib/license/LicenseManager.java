package com.ralvelor.nfclib.license;

import com.ralvelor.nfclib.NxpNfcLib;

/**
 * The licence the factories check. It is valid only once the licence service has accepted the key
 * handed to NxpNfcLib.registerActivity, and each module is allowed only if the service grants it.
 */
public final class LicenseManager {

	/**
	 * Successful card authentications counted so far.
	 */
	private static int counter = 0;

	private LicenseManager() {
	}

	public static boolean isLicenseValid() {
		// Nothing is cached here, so a licence can turn invalid between two checks.
		return NxpNfcLib.getInstance().isActivityRegistered();
	}

	/**
	 * True for the full card classes; false gives the restricted Lite variants.
	 */
	public static boolean isAdvanced() {
		// Validity is checked first, so no module is granted without a registered activity.
		return isLicenseValid() && LicenseService.grants(LicenseService.Module.ADVANCED);
	}

	public static boolean isNtagAllowed() {
		return isLicenseValid() && LicenseService.grants(LicenseService.Module.NTAG);
	}

	public static boolean isPlusAllowed() {
		return isLicenseValid() && LicenseService.grants(LicenseService.Module.PLUS);
	}

	public static boolean isUltralightAllowed() {
		return isLicenseValid() && LicenseService.grants(LicenseService.Module.ULTRALIGHT);
	}

	/**
	 * Counts one successful authentication.
	 */
	public static void incrementCounter() {
		counter++;
	}
}

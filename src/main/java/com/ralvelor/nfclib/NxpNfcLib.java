package com.ralvelor.nfclib;

import android.app.Activity;

import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.license.LicenseService;

/**
 * The library singleton: the activity registration and the key store the cards use.
 */
public class NxpNfcLib {

	/**
	 * Created eagerly, so getInstance never returns null.
	 */
	private static final NxpNfcLib instance = new NxpNfcLib();

	private boolean activityRegistered = false;

	/**
	 * Null means the software key store.
	 */
	private IKeyStore keyStore = null;

	private NxpNfcLib() {
	}

	public static NxpNfcLib getInstance() {
		return instance;
	}

	/**
	 * Hands the activity and its key to the licence service. The activity counts as registered,
	 * and the licence as valid, only when the service accepts the key; a refused key is no error.
	 */
	public void registerActivity(Activity activity, String key) {
		activityRegistered = LicenseService.acceptsKey(activity, key);
	}

	public boolean isActivityRegistered() {
		return activityRegistered;
	}

	public IKeyStore getKeyStore() {
		// A loaded key store takes over. Loading null falls back to the shared software key store.
		return (keyStore == null) ? LibraryManager.getKeyStore() : keyStore;
	}

	public void loadKeyStore(IKeyStore keyStore) {
		this.keyStore = keyStore;
	}
}

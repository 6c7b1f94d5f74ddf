package com.ralvelor.nfclib.keystore.common;

import android.content.Context;

import com.ralvelor.nfclib.IHardwareKeystoreConnectedCallback;
import com.ralvelor.nfclib.ISamConnectedCallback;
import com.ralvelor.nfclib.LibraryManager;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.hardware.HardwareKeyStore;
import com.ralvelor.nfclib.keystore.hardware.SAMFactory;
import com.ralvelor.nfclib.keystore.hardware.SamAV1;
import com.ralvelor.nfclib.keystore.hardware.SamAV2;

/**
 * This class is used to return the required Keystore implementation based on the Keystore type 
 */
public class KeyStoreFactory {
    /**
     * Enum to specify the Keystore type
     */
    public enum KeyStoreType {
	SOFTWARE, HARDWARE
    };

    /**
     * Lazily created singleton. The check-then-set is not synchronized, so two threads calling at
     * once can each build an instance.
     */
    private static KeyStoreFactory instance = null;

    protected KeyStoreFactory() {
	// Do Nothing
    }

    /**
     *
     * @return the instance of KeystoreFactory
     */
    public static KeyStoreFactory getInstance() {
	// The first call creates the instance and later calls return that same object.
	if (instance == null) {
	    instance = new KeyStoreFactory();
	}
	return instance;
    }

    /**
     * This API returns the default CryptoKeyStore
     *
     * @return the software keystore
     * @throws SmartCardException
     *             if the software keystore could not be retrieved
     */
    public IKeyStore getSoftwareKeyStore() throws SmartCardException {
	// Both this factory and HardwareKeyStore take the software store from LibraryManager, so they
	// share it.
	return LibraryManager.getKeyStore();
    }

    /**
     *
     * @param activity
     *            - currently used activity
     * @param callback
     *            - callback that is invoked with the hardware keystore is
     *            available
     * @throws SmartCardException
     *             will be thrown if hardware keystore could not be retrieved
     */
    public void getHardwareKeyStore(Context activity, IHardwareKeystoreConnectedCallback callback)
	    throws SmartCardException {
	// The result is delivered asynchronously through the callback rather than returned. Callers
	// must wait for onHardwareKeyStoreConnected before using a hardware store.
	SAMFactory.getInstance().getSAM(activity, new ISamConnectedCallback() {
	    /**
	     * Callback when SAM AV1 connected
	     */
	    @Override
	    public final void onSAMAv1Connected(SamAV1 samAv1) {
		// Only SAM AV2 can back a HardwareKeyStore, so an AV1 connection always reports null to
		// the caller.
		callback.onHardwareKeyStoreConnected(null);
	    }

	    /**
	     * Callback when SAM AV2 connected
	     */
	    @Override
	    public final void onSAMAv2Connected(SamAV2 samAv2) {
		// A null AV2 instance is passed on as null instead of wrapping it, so callers must check
		// for null before use.
		if (samAv2 == null) {
		    callback.onHardwareKeyStoreConnected(null);
		} else {
		    callback.onHardwareKeyStoreConnected(new HardwareKeyStore(samAv2));
		}
	    }
	});

    }

}

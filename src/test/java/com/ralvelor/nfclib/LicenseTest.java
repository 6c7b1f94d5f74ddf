package com.ralvelor.nfclib;

import android.app.Activity;

import com.ralvelor.nfclib.license.LicenseManager;
import com.ralvelor.nfclib.ntag.NTagFactory;
import com.ralvelor.nfclib.ultralight.UltralightFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/** The licence refusal holds: registering with any key leaves the licence invalid. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    @Test
    public void registeredActivityGetsNoLicenceAndFactoriesRefuse() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        NxpNfcLib.getInstance().registerActivity(activity, "any key");

        assertFalse(NxpNfcLib.getInstance().isActivityRegistered());
        assertFalse(LicenseManager.isLicenseValid());
        assertFalse(LicenseManager.isUltralightAllowed());
        try {
            NTagFactory.getInstance();
            fail("NTagFactory worked without a licence");
        } catch (RuntimeException expected) {
        }
        try {
            UltralightFactory.getInstance();
            fail("UltralightFactory worked without a licence");
        } catch (RuntimeException expected) {
        }
    }
}

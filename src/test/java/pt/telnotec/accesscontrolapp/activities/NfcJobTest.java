package pt.telnotec.accesscontrolapp.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Door;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.ValidationBundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The NFC job: a wristband's tag reaches the library's detection through foreground dispatch and
 * ends at the licence refusal, so nothing is validated.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcJobTest {

    @Test
    public void tagDetectionEndsAtTheLicenceRefusal() {
        // Both the hardware flag and the system feature are set so that the screen gets an NFC
        // adapter in the sandbox to enable foreground dispatch on.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);

        Event event = new Event(1, "Festival de Verão", true, true);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ValidationActivity.class)
                .putExtra(EnumBundleKeys.VALIDATION.name(), new ValidationBundle(event, "Dia 1 - Porta Norte", 1, new Door(11, "Porta Norte", "Norte", "#2E7D32")));
        ActivityController<ValidationActivity> controller = Robolectric.buildActivity(ValidationActivity.class, start).setup();
        ValidationActivity activity = controller.get();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        // Setup must already have enabled foreground dispatch for this activity; otherwise the tag
        // intent below would not be a dispatch to it.
        assertEquals(activity, shadowOf(adapter).getEnabledActivity());

        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[] {0x44, 0x00});
        // A tag with this id and a single technology entry, whose extras come from the nfcA
        // bundle.
        Tag tag = Tag.createMockTag(new byte[] {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6},
                new int[] {1}, new Bundle[] {nfcA}, 0L);
        try {
            // The tag arrives as a new intent on the running activity, the way foreground dispatch
            // delivers it.
            controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
            fail("a tag was detected without a licence");
        } catch (RuntimeException refused) {
            // The refusal is recognised by where it is thrown: its top frame must be a getInstance
            // method of a class whose name ends in Factory, so any other runtime exception still
            // fails the test.
            assertTrue(refused.getStackTrace()[0].getClassName().endsWith("Factory"));
            assertTrue(refused.getStackTrace()[0].getMethodName().equals("getInstance"));
        }
        // After the refusal no screen is started, so no validation result opens.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

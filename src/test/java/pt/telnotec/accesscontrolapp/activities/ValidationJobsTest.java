package pt.telnotec.accesscontrolapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Door;
import pt.telnotec.accesscontrolapp.Models.Enums;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.EventListBundle;
import pt.telnotec.accesscontrolapp.Models.ValidationBundle;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.StandIn;
import pt.telnotec.accesscontrolapp.utils.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The validation jobs against the stand-in, from ValidationActivity as ChooseAccessActivity
 * opens it (event 1, session 1, Porta VIP): each way a code comes in, the result screen, the
 * configuration the result screen uses, and the direction the in/out toggle sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidationJobsTest {

    static final Event FESTIVAL = new Event(1, "Festival de Verão", true, true), CONFERENCE = new Event(2, "Conferência Anual", true, false);
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();
    private ValidationActivity screen;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // Every test starts logged in with event 1 selected, which the validation bundle below
        // repeats.
        StandIn.loggedIn(StandIn.token("admin", "admin123"), 1, FESTIVAL);
        // What a phone always has: the battery's sticky broadcast, which each validation reads.
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        mediaInfo();
        // Records players so assertPlayed can inspect the one created last.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        screen = open(ValidationActivity.class, new Intent(ctx, ValidationActivity.class).putExtra(EnumBundleKeys.VALIDATION.name(),
                new ValidationBundle(FESTIVAL, "Dia 1 - Porta VIP", 1, new Door(12, "Porta VIP", "VIP", "#C62828"))));
    }

    @Test
    public void validatesACodeFromEachInput() throws Exception {
        scan(screen, R.id.et_reader_code_search, "ACR0001");
        assertResult(next(screen), "ACR0001", R.string.access_entrance_not_allowed);

        ((TextView) screen.findViewById(R.id.et_code_search_manual)).setText("04deadbeef0001");
        screen.findViewById(R.id.iv_search).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser offers one row per tag_type entry, and row 0 must map to the NFC ordinal
        // checked below.
        assertEquals(ctx.getResources().getStringArray(R.array.tag_type).length, chooser.getListView().getCount());
        chooser.getListView().performItemClick(null, 0, 0);
        // The tag type travels as the ordinal extra "tagType", and -1 marks its absence.
        Intent manual = nextIntent(screen, ValidationResultActivity.class);
        assertEquals(Enums.TagType.NFC.ordinal(), manual.getIntExtra("tagType", -1));
        assertResult(open(ValidationResultActivity.class, manual), "04deadbeef0001", R.string.access_user_deactivated);

        camera(screen, "ACR7999");
        assertResult(next(screen), "ACR7999", R.string.user_not_found);
    }

    @Test
    public void resultScreenShowsTheAcceptedUserAndRescans() throws Exception {
        scan(screen, R.id.et_reader_code_search, "ACR7001");
        ValidationResultActivity accepted = next(screen);
        assertResult(accepted, "ACR7001", R.string.access_entrance_acepted);
        assertEquals(R.drawable.status_validated_ok_background, background(accepted));
        assertEquals("Eva Lopes", text(accepted, R.id.tv_name));
        // The cast fails unless the photo is a decoded bitmap rather than a resource drawable.
        assertEquals(1, ((BitmapDrawable) ((ImageView) accepted.findViewById(R.id.iv_photo)).getDrawable()).getBitmap().getWidth());

        // Rescanning from the result screen goes through the same validation, so the second read
        // counts as repeated.
        scan(accepted, R.id.et_code_search, "ACR7001");
        assertResult(next(accepted), "ACR7001", R.string.access_entrance_repeated);
        accepted.findViewById(R.id.btn_Ok).performClick();
        assertTrue(accepted.isFinishing());
    }

    @Test
    public void configurationSetsTheResultScreensTimeoutAndSounds() throws Exception {
        // The saved list holds two events, so the chooser that follows is expected to receive both
        // (asserted below).
        Preferences.saveString(ctx, Preferences.EVENT_LIST, new Gson().toJson(new EventListBundle(Arrays.asList(FESTIVAL, CONFERENCE))));
        ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_config, 0);
        ConfigurationActivity config = open(ConfigurationActivity.class, nextIntent(screen, ConfigurationActivity.class));
        ((TextView) config.findViewById(R.id.et_set_timeout_validation)).setText("");
        config.findViewById(R.id.btn_set_configuration).performClick();
        // An empty timeout must be rejected, so nothing may be started.
        assertNull(shadowOf(config).getNextStartedActivity());
        ((TextView) config.findViewById(R.id.et_set_timeout_validation)).setText("3000");
        ((Spinner) config.findViewById(R.id.sp_sound_ok)).setSelection(Enums.SoundsOk.BEEP_OK.ordinal());
        ((Spinner) config.findViewById(R.id.sp_sound_error)).setSelection(Enums.SoundsError.BEEP_ERROR.ordinal());
        config.findViewById(R.id.btn_set_configuration).performClick();
        Intent choose = nextIntent(config, ChooseEventActivity.class);
        assertEquals(2, ((EventListBundle) choose.getSerializableExtra(EnumBundleKeys.EVENT_LIST.name())).events.size());

        scan(screen, R.id.et_reader_code_search, "ACR0002");
        ValidationResultActivity warning = next(screen);
        assertEquals("Bilhete já utilizado hoje", text(warning, R.id.tv_permission_status));
        assertPlayed(R.raw.beep_error);
        // The timeout saved above is 3000 ms, so the result screen must still be open at 2900 ms
        // and finishing at exactly 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        // The 100 ms of idle time below is what reaches the 3000 ms timeout.
        assertFalse(warning.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(warning.isFinishing());

        scan(screen, R.id.et_reader_code_search, "ACR7005");
        next(screen);
        assertPlayed(R.raw.beep_ok);
    }

    @Test
    public void backKeyLeavesTheScreensThatTakeScannerKeys() {
        Activity history = open(ReadHistoryActivity.class, new Intent(ctx, ReadHistoryActivity.class).putExtra(EnumBundleKeys.EVENT.name(), FESTIVAL));
        for (Activity activity : new Activity[] {screen, history}) {
            // Both key actions are sent because these screens consume raw key events for the
            // scanner. Finishing is checked only after the full press.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void directionIsTheConfirmedToggleState() throws Exception {
        ToggleButton toggle = screen.findViewById(R.id.toggleInOut);
        toggle.performClick();
        // Cancelling must undo the click, so the toggle stays checked.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(toggle.isChecked());

        // Confirming makes the toggle unchecked. The same code is then refused as an exit without
        // an entrance.
        toggle.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        scan(screen, R.id.et_reader_code_search, "ACR7002");
        assertResult(next(screen), "ACR7002", R.string.access_exit_without_entrance);

        // Confirming again makes the toggle checked, and the same code is now accepted as an
        // entrance.
        toggle.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        scan(screen, R.id.et_reader_code_search, "ACR7002");
        assertResult(next(screen), "ACR7002", R.string.access_entrance_acepted);
    }

    /** Registers the raw sounds with the media player shadow, as MediaPlayer.create(context, resId) names them. */
    static void mediaInfo() {
        for (int sound : new int[] {R.raw.scan_ok, R.raw.beep_ok, R.raw.scan_error, R.raw.beep_error}) {
            // The data source must match the android.resource URI that MediaPlayer.create builds
            // from the resource id. MediaInfo(100, 0) gives each sound a 100 ms duration and no
            // preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
    }

    private void assertPlayed(int sound) {
        // The create listener adds every player in creation order, so the last one is the sound of
        // the latest result.
        MediaPlayer last = players.get(players.size() - 1);
        assertEquals(sound, shadowOf(last).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(last).getState());
    }

    /** Types a code into a field and presses ENTER on it, as a keyboard-wedge scanner does. */
    static void scan(Activity activity, int field, String code) {
        TextView view = activity.findViewById(field);
        view.setText(code);
        // Only ACTION_DOWN is sent, so the field must act on the key-down of ENTER.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Presses the camera button; the scanner it starts hands its result for the code back to the screen. */
    static void camera(Activity activity, String code) {
        activity.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivityPortrait.class.getName(), scanner.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, scanner.requestCode);
        // The intent started for a result also sits in the plain started-activity queue. Taking it
        // off here keeps the later nextIntent from returning the scanner intent instead of the
        // result screen.
        assertSame(scanner.intent, shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK,
                CaptureManager.resultIntent(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null), null));
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs work the dialog's click handler posted to the main looper before the next step
        // reads the toggle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertResult(ValidationResultActivity result, String tagCode, int status) {
        assertEquals(tagCode, text(result, R.id.tv_tag_code));
        assertEquals(ctx.getString(status), text(result, R.id.tv_permission_status));
    }

    static int background(Activity activity) {
        // Returns the drawable resource the status view's background was inflated from, which
        // tells the result kind apart.
        return shadowOf(activity.findViewById(R.id.tv_permission_status).getBackground()).getCreatedFromResId();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ValidationResultActivity next(Activity from) throws Exception {
        return open(ValidationResultActivity.class, nextIntent(from, ValidationResultActivity.class));
    }

    /** Idles until the activity has started the next screen, checks which one and returns its intent. */
    static Intent nextIntent(Activity from, Class<? extends Activity> to) throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so the predicate stores it in the one-slot
        // array. The lambda cannot assign a local directly.
        StandIn.idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(to.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start, resume and visible, so its views can
        // be clicked at once.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}

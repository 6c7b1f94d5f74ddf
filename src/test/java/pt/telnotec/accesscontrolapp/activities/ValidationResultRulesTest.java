package pt.telnotec.accesscontrolapp.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import pt.telnotec.accesscontrolapp.Models.AccessValidationResult;
import pt.telnotec.accesscontrolapp.Models.Door;
import pt.telnotec.accesscontrolapp.Models.Enums;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.StandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pt.telnotec.accesscontrolapp.activities.ValidationJobsTest.FESTIVAL;
import static pt.telnotec.accesscontrolapp.activities.ValidationJobsTest.background;
import static pt.telnotec.accesscontrolapp.activities.ValidationJobsTest.open;
import static pt.telnotec.accesscontrolapp.activities.ValidationJobsTest.text;

/**
 * The result screen's rule: each status (and, where it counts, the direction) gives its text,
 * status background, picture and, for 900 only, a sound. The screen is started through its own
 * newInstance, without the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidationResultRulesTest {

    private static final int OK = R.drawable.status_validated_ok_background, ERROR = R.drawable.status_error_background,
            WARNING = R.drawable.status_warning_background, NEUTRAL = R.drawable.status_neutral_background,
            PHOTO = R.drawable.photo_default, ICON = R.drawable.icon_error, ALERT = android.R.drawable.ic_dialog_alert;

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();
    private final Activity host = Robolectric.setupActivity(Activity.class);

    @Before
    public void setUp() throws Exception {
        // No server here, but the screen loads BuildConfig, which reads the endpoint once for the sandbox.
        StandIn.start();
        ValidationJobsTest.mediaInfo();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void statusGivesTextBackgroundPictureAndSound() throws Exception {
        expect("000", 1, s(R.string.access_entrance_acepted), OK, PHOTO);
        expect("013", 0, s(R.string.access_exit_acepted), OK, PHOTO);
        Integer[][] ledBeep = {{2, 1}, {0, 2}, {3, 3}, {1, 0}, {null, null}};
        int[][] backgroundSound = {{OK, R.raw.scan_ok}, {NEUTRAL, R.raw.scan_error}, {WARNING, R.raw.scan_error}, {ERROR, 0}, {NEUTRAL, 0}};
        for (int i = 0; i < ledBeep.length; i++) {
            int created = players.size();
            show(new AccessValidationResult("Ana Silva", null, 1, "Telnotec", "Staff", "900", ledBeep[i][1], ledBeep[i][0], "Mensagem", null, null), 1,
                    "Mensagem", backgroundSound[i][0], PHOTO);
            assertEquals(backgroundSound[i][1] == 0 ? created : created + 1, players.size());
            if (backgroundSound[i][1] != 0) {
                assertEquals(backgroundSound[i][1], shadowOf(players.get(created)).getSourceResId());
                assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(created)).getState());
            }
        }
        TextView coloured = show(new AccessValidationResult("Ana Silva", null, 1, "Telnotec", "Staff", "903", null, null, "Mensagem", "#102030", "#405060"), 1,
                "Mensagem", -1, PHOTO).findViewById(R.id.tv_permission_status);
        assertEquals(0xFF102030, ((ColorDrawable) coloured.getBackground()).getColor());
        assertEquals(0xFF405060, coloured.getCurrentTextColor());
        expect("901", 1, s(R.string.access_telnotec_door_not_set), ERROR, ICON);
        expect("012", 1, s(R.string.access_entrance_acepted_user_not_registered), R.drawable.status_not_registered_background, PHOTO);
        expect("012", 0, s(R.string.access_exit_acepted), OK, PHOTO);
        expect("008", 1, s(R.string.user_not_found), ERROR, ICON);
        expect("002", 1, s(R.string.access_entrance_repeated), WARNING, ICON);
        expect("002", 0, s(R.string.access_exit_repeated), WARNING, ICON);
        expect("014", 0, s(R.string.access_exit_without_entrance), WARNING, ICON);
        expect("015", 1, s(R.string.access_with_precedence) + ": Mensagem", WARNING, ICON);
        expect("003", 1, s(R.string.access_entrance_non_reentry_zone), WARNING, ICON);
        expect("004", 0, s(R.string.access_exit_non_reentry_zone), WARNING, ICON);
        expect("666", 1, s(R.string.access_entrance_not_allowed), ERROR, ICON);
        expect("666", 0, s(R.string.access_exit_not_allowed), ERROR, ICON);
        expect("005", 1, s(R.string.access_user_deactivated), ERROR, ICON);
        expect("009", 1, s(R.string.access_user_not_registered), ERROR, ICON);
        expect("777", 1, s(R.string.generic_error_reading), ERROR, ALERT);
        assertEquals("", text(show(null, 1, s(R.string.generic_error_reading), ERROR, ALERT), R.id.tv_name));
    }

    private void expect(String status, int state, String text, int background, int picture) throws Exception {
        show(new AccessValidationResult("Ana Silva", null, 1, "Telnotec", "Staff", status, null, null, "Mensagem", null, null), state, text, background, picture);
    }

    /** Starts the screen through its own intent and checks its status text, background (-1: not a resource) and picture. */
    private ValidationResultActivity show(AccessValidationResult result, int state, String text, int background, int picture) throws Exception {
        ValidationResultActivity.newInstance(host, result, "TAG", state, Enums.TagType.BARCODE, false, FESTIVAL, 1, new Door(11, "Porta Norte", "Norte", "#2E7D32"));
        ValidationResultActivity screen = open(ValidationResultActivity.class, shadowOf(host).getNextStartedActivity());
        String status = result == null ? null : result.status;
        assertEquals(status, text, text(screen, R.id.tv_permission_status));
        if (background != -1) assertEquals(status, background, background(screen));
        assertEquals(status, picture, shadowOf(((ImageView) screen.findViewById(R.id.iv_photo)).getDrawable()).getCreatedFromResId());
        return screen;
    }

    private String s(int id) {
        return ctx.getString(id);
    }
}

package pt.telnotec.accesscontrolapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.webkit.WebView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.AccessValidationInfo;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.StandIn;
import pt.telnotec.accesscontrolapp.utils.MemoryData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.telnotec.accesscontrolapp.activities.ValidationJobsTest.CONFERENCE;
import static pt.telnotec.accesscontrolapp.activities.ValidationJobsTest.FESTIVAL;
import static pt.telnotec.accesscontrolapp.activities.ValidationJobsTest.nextIntent;
import static pt.telnotec.accesscontrolapp.activities.ValidationJobsTest.open;
import static pt.telnotec.accesscontrolapp.activities.ValidationJobsTest.scan;
import static pt.telnotec.accesscontrolapp.activities.ValidationJobsTest.text;

/**
 * The consulting jobs against the stand-in: a tag's history (by each input of
 * ReadHistoryActivity), clearing a tag, and the four statistics pages of the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsultJobsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private String token;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        token = StandIn.token("admin", "admin123");
        StandIn.loggedIn(token, 1, FESTIVAL);
    }

    @Test
    public void historyShowsTheUserAndColouredLinesFromEachInput() throws Exception {
        enter("ACR7003");
        enter("ACR7003");
        ReadHistoryActivity history = historyScreen();
        scan(history, R.id.et_code_search, "ACR7003");
        ReadHistoryResultActivity read = chooseTagType(history);
        assertEquals("Gil Pires", text(read, R.id.tv_name));
        Spanned logs = (Spanned) ((TextView) read.findViewById(R.id.tv_logs)).getText();
        ForegroundColorSpan[] lines = logs.getSpans(0, logs.length(), ForegroundColorSpan.class);
        assertEquals(2, lines.length);
        assertEquals(0xFF007F00, lines[0].getForegroundColor());
        assertEquals(0xFFFF0000, lines[1].getForegroundColor());
        assertTrue(logs.toString(), logs.toString().contains("Entrada com Acesso aceite na porta: Porta Norte efectuada(o) por: admin"));

        ((TextView) history.findViewById(R.id.et_code_search)).setText("ACR7998");
        history.findViewById(R.id.iv_search).performClick();
        assertEquals("Utilizador não encontrado", text(chooseTagType(history), R.id.tv_permission_status));

        assertEquals("Bruno Costa", text(camera(history, "ACR0001"), R.id.tv_name));
    }

    @Test
    public void clearingATagEmptiesItsStateAndHistory() throws Exception {
        enter("ACR7004");
        ReadHistoryResultActivity read = camera(historyScreen(), "ACR7004");
        assertEquals("Helena Rocha", text(read, R.id.tv_name));
        read.findViewById(R.id.btn_clean_tag).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReadHistoryResultActivity cleared = open(ReadHistoryResultActivity.class, nextIntent(read, ReadHistoryResultActivity.class));
        assertEquals("Não registado", text(cleared, R.id.tv_name));
        assertEquals("", text(cleared, R.id.tv_logs));
        assertEquals("000", enter("ACR7004"));
    }

    @Test
    public void statisticsPagesCarryTheEventAndToken() throws Exception {
        String consult = StandIn.token("consult", "consult123");
        StandIn.loggedIn(consult, 3, CONFERENCE);
        Activity screen = open(ReadHistoryActivity.class, new Intent(ctx, ReadHistoryActivity.class).putExtra(EnumBundleKeys.EVENT.name(), CONFERENCE));
        int[] items = {R.id.nav_statistics_registers, R.id.nav_statistics_accesses, R.id.nav_statistics_accesses_by_door, R.id.nav_zone_state_consult};
        String[] pages = {"statistics-registrations/", "statistics-accesses/", "statistics-door-accesses/", "statistics-zones-state/"};
        for (int i = 0; i < items.length; i++) {
            ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(items[i], 0);
            WebViewActivity page = open(WebViewActivity.class, nextIntent(screen, WebViewActivity.class));
            assertEquals("https://stats-portal.example/#/" + pages[i] + "Conferência%20Anual?eventId=2&token=" + consult,
                    shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        }
    }

    /** An entrance at Porta Norte, sent to the stand-in as the app sends it; returns the status. */
    private String enter(String tagCode) throws Exception {
        return MemoryData.getInstance().getApi().validateIntegratedAccess("Bearer " + token,
                new AccessValidationInfo(1, 1, 11, tagCode, 1, 2, 0, 0, "unknown", 5, 1, 1)).execute().body().status;
    }

    /** The history screen as the drawer opens it for the chosen event. */
    private ReadHistoryActivity historyScreen() {
        return open(ReadHistoryActivity.class, new Intent(ctx, ReadHistoryActivity.class).putExtra(EnumBundleKeys.EVENT.name(), FESTIVAL));
    }

    private static ReadHistoryResultActivity chooseTagType(ReadHistoryActivity history) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        return open(ReadHistoryResultActivity.class, nextIntent(history, ReadHistoryResultActivity.class));
    }

    private static ReadHistoryResultActivity camera(ReadHistoryActivity history, String code) throws Exception {
        ValidationJobsTest.camera(history, code);
        return open(ReadHistoryResultActivity.class, nextIntent(history, ReadHistoryResultActivity.class));
    }
}

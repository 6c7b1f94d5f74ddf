/*
 * Drives the app's activities under Robolectric against StandIn, which setUp starts before each
 * test. Tests type into views and click buttons and drawer items. They then wait with
 * StandIn.idleUntil until the server's answer shows up as an error, a dialog, a spinner adapter or
 * a started activity. next takes the intent a screen started, open builds and sets up that screen
 * from it, and loaded waits for its spinners, so flows chain from screen to screen. Results are
 * checked in intent extras and in Preferences, which persist across the screens of one test.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import pt.telnotec.accesscontrolapp.BuildConfig;
import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.EventListBundle;
import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.Models.ValidationBundle;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.StandIn;
import pt.telnotec.accesscontrolapp.network.TelnotecACApi;
import pt.telnotec.accesscontrolapp.utils.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs against the access-control stand-in, each from the app's own screens: log in and
 * out, choose an event, access and door control, end a session, the drawer by level, test
 * connectivity and terminate the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Event 1, used where a test only needs some event on the access screen, as in drawerAt and
     * the festival cases.
     */
    private static final Event FESTIVAL = new Event(1, "Festival de Verão", true, true);
    /**
     * Used for string resources and for Preferences reads and writes.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // Any screen loads BuildConfig, which reads the endpoint once per sandbox: if a test class
        // opened one before the stand-in started, these calls would go to the app's fixed address.
        assertEquals("a screen was opened before StandIn.start()", System.getProperty("accesscontrolapp.endpoint"), BuildConfig.ENDPOINT);
    }

    @Test
    public void logInGoesByTheOutcome() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        TextView user = login.findViewById(R.id.username), password = login.findViewById(R.id.password);
        // Required-field errors are set during the click, so they are checked without waiting.
        logIn(login, "", "op123");
        assertEquals(ctx.getString(R.string.error_field_required), user.getError().toString());
        logIn(login, "op", "");
        assertEquals(ctx.getString(R.string.error_field_required), password.getError().toString());
        logIn(login, "op", "wrong");
        // A wrong password is only known once the server answers, so the test idles until the
        // error appears.
        StandIn.idleUntil(() -> password.getError() != null);
        assertEquals(ctx.getString(R.string.error_incorrect_password), password.getError().toString());

        logIn(login, "noevents", "noevents123");
        StandIn.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(ctx.getString(R.string.user_without_active_events_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The user without active events must leave no access token stored. answer(null) then
        // presses the dialog's positive button without typing anything.
        assertEquals("", Preferences.getString(ctx, Preferences.ACCESS_TOKEN, ""));
        answer(null);

        logIn(login, "op", "op123");
        // An operator goes straight to ChooseAccessActivity with event 1 in the intent. Event 1,
        // level 2 and a one-event list are stored.
        assertEquals(1, ((Event) next(login, ChooseAccessActivity.class).getSerializableExtra(EnumBundleKeys.EVENT.name())).eventId);
        assertEquals(1, new Gson().fromJson(Preferences.getString(ctx, Preferences.EVENT, ""), Event.class).eventId);
        assertEquals(2, Preferences.getInt(ctx, Preferences.ACCESS_LEVEL, -1));
        assertEquals(1, new Gson().fromJson(Preferences.getString(ctx, Preferences.EVENT_LIST, ""), EventListBundle.class).events.size());

        logIn(login, "admin", "admin123");
        // An admin is sent to ChooseEventActivity, with both events in the intent and in
        // Preferences.
        Intent choose = next(login, ChooseEventActivity.class);
        assertEquals(2, ((EventListBundle) choose.getSerializableExtra(EnumBundleKeys.EVENT_LIST.name())).events.size());
        assertEquals(2, new Gson().fromJson(Preferences.getString(ctx, Preferences.EVENT_LIST, ""), EventListBundle.class).events.size());
    }

    @Test
    public void logOutClearsTheSession() throws Exception {
        ChooseEventActivity choose = adminChoosingAnEvent();
        ((Spinner) choose.findViewById(R.id.spinner_events)).setSelection(1);
        // Spinner position 1 is chosen first so that an event is stored before logging out.
        choose.findViewById(R.id.btn_choose_event).performClick();
        next(choose, ChooseAccessActivity.class);
        assertFalse(Preferences.getString(ctx, Preferences.EVENT, "").isEmpty());

        // Logging out from the drawer must start LoginActivity, which is opened before the stored
        // values are read.
        pick(choose, R.id.nav_logout);
        open(LoginActivity.class, next(choose, LoginActivity.class));
        // The fallbacks differ from the expected values, so each check reads what logout left:
        // empty strings and level -1.
        assertEquals("", Preferences.getString(ctx, Preferences.ACCESS_TOKEN, "?"));
        assertEquals("", Preferences.getString(ctx, Preferences.EVENT, "?"));
        assertEquals("", Preferences.getString(ctx, Preferences.EVENT_LIST, "?"));
        assertEquals(-1, Preferences.getInt(ctx, Preferences.ACCESS_LEVEL, 1));
    }

    @Test
    public void chooseEventStoresTheChoice() throws Exception {
        ChooseEventActivity choose = adminChoosingAnEvent();
        // With no selection made, the click only shows mustChooseEvent and starts nothing.
        choose.findViewById(R.id.btn_choose_event).performClick();
        assertEquals(ctx.getString(R.string.mustChooseEvent), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(choose).getNextStartedActivity());

        ((Spinner) choose.findViewById(R.id.spinner_events)).setSelection(2);
        choose.findViewById(R.id.btn_choose_event).performClick();
        // Spinner position 2 yields event 2, both in the started intent and in the stored event.
        assertEquals(2, ((Event) next(choose, ChooseAccessActivity.class).getSerializableExtra(EnumBundleKeys.EVENT.name())).eventId);
        assertEquals(2, new Gson().fromJson(Preferences.getString(ctx, Preferences.EVENT, ""), Event.class).eventId);
    }

    @Test
    public void accessControlAndDoorControlOpenValidation() throws Exception {
        ChooseAccessActivity first = operatorsAccessScreen();
        // Access control asks for a code in a dialog. The wrong code 654321 brings up a new dialog
        // that is showing, and no screen starts.
        pick(first, R.id.nav_access_control);
        Dialog asked = ShadowDialog.getLatestDialog();
        answer("654321");
        assertNotSame(asked, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(first).getNextStartedActivity());
        // The code 123456 makes the screen start ChooseAccessActivity again, which is then opened
        // and loaded.
        answer("123456");

        ChooseAccessActivity access = loaded(open(ChooseAccessActivity.class, next(first, ChooseAccessActivity.class)));
        ((Spinner) access.findViewById(R.id.spinner_sessions)).setSelection(1);
        ((Spinner) access.findViewById(R.id.spinner_doors)).setSelection(2);
        // Session position 1 and door position 2 give session 1, door 12 and an access name built
        // from both.
        access.findViewById(R.id.btn_choose_access).performClick();
        Intent validation = next(access, ValidationActivity.class);
        ValidationBundle chosen = (ValidationBundle) validation.getSerializableExtra(EnumBundleKeys.VALIDATION.name());
        assertEquals(1, chosen.event.eventId);
        assertEquals("Dia 1 - Porta VIP", chosen.accessName);
        assertEquals(1, chosen.sessionId);
        assertEquals(12, chosen.door.doorId);

        ValidationActivity screen = open(ValidationActivity.class, validation);
        // Door control from the validation screen reopens the access screen with session 1 already
        // selected and the session spinner disabled.
        pick(screen, R.id.nav_door_control);
        ChooseAccessActivity doors = loaded(open(ChooseAccessActivity.class, next(screen, ChooseAccessActivity.class)));
        Spinner sessions = doors.findViewById(R.id.spinner_sessions);
        assertEquals(1, ((Session) sessions.getSelectedItem()).sessionId);
        assertFalse(sessions.isEnabled());
    }

    @Test
    public void chooseAccessLocksASingleChoiceAndAsksForAMissingOne() throws Exception {
        String token = StandIn.token("admin", "admin123");
        // Event 2 at level 1 with no chosen session (-1) gets session 3 selected and the spinner
        // locked. The click then asks only for a door.
        ChooseAccessActivity conference = loaded(accessScreen(token, 1, -1, new Event(2, "Conferência Anual", true, false)));
        Spinner sessions = conference.findViewById(R.id.spinner_sessions);
        assertEquals(3, ((Session) sessions.getSelectedItem()).sessionId);
        assertFalse(sessions.isEnabled());
        conference.findViewById(R.id.btn_choose_access).performClick();
        assertEquals(ctx.getString(R.string.mustChooseDoor), ShadowToast.getTextOfLatestToast());

        // For FESTIVAL no session is preselected, so the click shows mustChooseSession and starts
        // nothing.
        ChooseAccessActivity festival = loaded(accessScreen(token, 1, -1, FESTIVAL));
        festival.findViewById(R.id.btn_choose_access).performClick();
        assertEquals(ctx.getString(R.string.mustChooseSession), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(festival).getNextStartedActivity());

        // The token "refused" at level 2 must send the screen back to LoginActivity.
        next(accessScreen("refused", 2, -1, FESTIVAL), LoginActivity.class);
    }

    @Test
    public void endingAnAddedSessionRemovesIt() throws Exception {
        ChooseAccessActivity access = operatorsAccessScreen();
        Spinner sessions = access.findViewById(R.id.spinner_sessions);
        // The last session entry is the one that adds a new session, and door position 1 gives
        // Porta Norte.
        sessions.setSelection(sessions.getCount() - 1);
        ((Spinner) access.findViewById(R.id.spinner_doors)).setSelection(1);
        access.findViewById(R.id.btn_choose_access).performClick();
        Intent validation = next(access, ValidationActivity.class);
        ValidationBundle added = (ValidationBundle) validation.getSerializableExtra(EnumBundleKeys.VALIDATION.name());
        // An added session carries an id of at least 1000000000 and a numbered name.
        assertTrue(added.sessionId >= 1000000000);
        assertTrue(added.accessName, added.accessName.matches("Nova sessão \\d+ - Porta Norte"));

        ValidationActivity screen = open(ValidationActivity.class, validation);
        // Ending the session asks for confirmation, which answer(null) gives, and the screen then
        // returns to ChooseAccessActivity.
        screen.findViewById(R.id.btn_terminate_session).performClick();
        answer(null);
        Spinner reloaded = loaded(open(ChooseAccessActivity.class, next(screen, ChooseAccessActivity.class))).findViewById(R.id.spinner_sessions);
        // The reloaded list still has more than two entries, but none of them has the ended
        // session's id.
        assertTrue(reloaded.getCount() > 2);
        for (int i = 0; i < reloaded.getCount(); i++) {
            assertNotEquals(added.sessionId, ((Session) reloaded.getItemAtPosition(i)).sessionId);
        }
    }

    @Test
    public void drawerShowsTheItemsOfEachLevel() throws Exception {
        String token = StandIn.token("op", "op123");
        // Items that every level shows, at the end of the drawer in menu order.
        String always = " nav_test_connectivity nav_report_bug nav_terminate_app";
        String consult = " nav_read_history nav_statistics_registers nav_statistics_accesses nav_statistics_accesses_by_door nav_zone_state_consult";
        // Level 1 shows every item. Level 2 shows door control only with a chosen session (1
        // rather than -1). Level 3 shows the consult items but neither access control nor door
        // control.
        assertEquals("nav_logout nav_access_control nav_door_control" + consult + " nav_config" + always, drawerAt(token, 1, -1));
        assertEquals("nav_logout nav_access_control" + always, drawerAt(token, 2, -1));
        assertEquals("nav_logout nav_access_control nav_door_control" + always, drawerAt(token, 2, 1));
        assertEquals("nav_logout" + consult + always, drawerAt(token, 3, -1));
    }

    @Test
    public void testConnectivityIsOkOnlyWhileTheStandInIsReachable() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Connectivity is reached from the login screen's drawer, and the first run must report ok
        // while StandIn runs.
        pick(login, R.id.nav_test_connectivity);
        TestConnectivityActivity test = open(TestConnectivityActivity.class, next(login, TestConnectivityActivity.class));
        TextView result = test.findViewById(R.id.tv_test_connectivity_result);
        StandIn.idleUntil(() -> result.getVisibility() == View.VISIBLE);
        assertEquals(ctx.getString(R.string.test_connectivity_ok), result.getText().toString());

        // Down: the app's next connection goes by way of a port where nothing listens.
        int closed;
        // Binding port 0 yields a free port, and closing it at once leaves that port with nothing
        // listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // An empty http.nonProxyHosts removes the JDK's default exemption of local hosts, so every
        // HTTP request goes to the closed port.
        String[][] proxy = {{"http.proxyHost", "127.0.0.1"}, {"http.proxyPort", "" + closed}, {"http.nonProxyHosts", ""}};
        String[] before = new String[proxy.length];
        for (int i = 0; i < proxy.length; i++) {
            // setProperty returns each earlier value, which is kept so the finally block can
            // restore it.
            before[i] = System.setProperty(proxy[i][0], proxy[i][1]);
        }
        try {
            // Pooled connections are dropped so the retry opens a new one through the proxy
            // instead of reusing a direct one.
            TelnotecACApi.okHttpClient.connectionPool().evictAll();
            // Clearing the text lets the wait below see the retry's result rather than the earlier
            // ok.
            result.setText("");
            test.findViewById(R.id.btn_test_again).performClick();
            StandIn.idleUntil(() -> result.getText().length() > 0);
            assertEquals(ctx.getString(R.string.test_connectivity_nok), result.getText().toString());
        } finally {
            for (int i = 0; i < proxy.length; i++) {
                // A property that was unset before is cleared, because setProperty does not accept
                // null.
                if (before[i] == null) System.clearProperty(proxy[i][0]);
                else System.setProperty(proxy[i][0], before[i]);
            }
        }
    }

    @Test
    public void terminateAppNeedsTheCode() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Terminate asks for a code. 654321 gets a new dialog and leaves the app running, while
        // 123456 finishes the login activity.
        pick(login, R.id.nav_terminate_app);
        Dialog asked = ShadowDialog.getLatestDialog();
        answer("654321");
        assertNotSame(asked, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
        answer("123456");
        assertTrue(login.isFinishing());
    }

    /**
     * Fills both fields and clicks login without waiting, so callers must idle for the outcome.
     */
    private static void logIn(LoginActivity login, String username, String password) {
        ((TextView) login.findViewById(R.id.username)).setText(username);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    private ChooseEventActivity adminChoosingAnEvent() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        logIn(login, "admin", "admin123");
        // Opens the ChooseEventActivity that the admin login started.
        return open(ChooseEventActivity.class, next(login, ChooseEventActivity.class));
    }

    private ChooseAccessActivity operatorsAccessScreen() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        logIn(login, "op", "op123");
        // The operator's login leads straight to ChooseAccessActivity, which is returned once its
        // spinners are loaded.
        return loaded(open(ChooseAccessActivity.class, next(login, ChooseAccessActivity.class)));
    }

    /** The screen a login lands on, with what that login stored. */
    private ChooseAccessActivity accessScreen(String token, int level, int session, Event event) {
        // Seeds StandIn with the login and stores the chosen session (-1 for none). The access
        // screen for the event is then opened directly, skipping LoginActivity.
        StandIn.loggedIn(token, level, event);
        Preferences.saveInt(ctx, Preferences.CHOSEN_SESSION_ID, session);
        return open(ChooseAccessActivity.class, new Intent(ctx, ChooseAccessActivity.class).putExtra(EnumBundleKeys.EVENT.name(), event));
    }

    private String drawerAt(String token, int level, int session) throws Exception {
        // Joins the shown item names with single spaces, the form of the expected strings in
        // drawerShowsTheItemsOfEachLevel.
        return String.join(" ", drawer(loaded(accessScreen(token, level, session, FESTIVAL))));
    }

    /** Idles until the activity has started the next screen, checks which one and returns its intent. */
    private static Intent next(Activity from, Class<? extends Activity> to) throws Exception {
        // The one-element array lets the lambda store the started intent for use after the wait.
        Intent[] next = new Intent[1];
        StandIn.idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Compares class names, because the intent's component carries a name rather than a class.
        assertEquals(to.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist and its
        // loading begins.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Idles until the screen's sessions and doors have come from the server. */
    private static ChooseAccessActivity loaded(ChooseAccessActivity access) throws Exception {
        // Only the doors spinner is watched, and the wait ends once its adapter is set.
        StandIn.idleUntil(() -> ((Spinner) access.findViewById(R.id.spinner_doors)).getAdapter() != null);
        return access;
    }

    /** The drawer's items as it shows them: an item of a submenu shows only if its parent does. */
    private static List<String> drawer(Activity activity) {
        List<String> shown = new ArrayList<>();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // A plain item runs the loop once, as its own inner item. An item with a submenu runs
            // once per child and is not listed itself.
            for (int j = 0; j < (item.hasSubMenu() ? item.getSubMenu().size() : 1); j++) {
                MenuItem inner = item.hasSubMenu() ? item.getSubMenu().getItem(j) : item;
                // A child counts only if both it and its parent are visible. Names are resource
                // entry names such as nav_logout.
                if (item.isVisible() && inner.isVisible()) shown.add(activity.getResources().getResourceEntryName(inner.getItemId()));
            }
        }
        return shown;
    }

    /** Selects a drawer item the drawer shows. */
    private static void pick(Activity activity, int id) {
        // Fails if the item is hidden, so a test cannot trigger an item the drawer does not show.
        assertTrue(drawer(activity).contains(activity.getResources().getResourceEntryName(id)));
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    /** Types the code (if any) into the latest dialog and presses its positive button. */
    private static void answer(String code) {
        // The latest dialog must be the support AlertDialog, or the cast throws.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The code goes into the first EditText found in the dialog's view tree.
        if (code != null) field(dialog.getWindow().getDecorView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the click, such as a follow-up dialog, runs
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        // Searches child views depth-first, and a view that is not a ViewGroup ends the loop at
        // once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        // Null when the tree holds no EditText.
        return null;
    }
}

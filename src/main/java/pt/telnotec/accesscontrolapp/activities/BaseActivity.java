/*
 * Shared base for the app's screens: it inflates a common layout with a toolbar, a navigation
 * drawer and a content frame that subclasses fill, and drives the drawer menu from stored
 * preferences. setDrawer reads the access token, the chosen event, the access level and the
 * build's app type from Preferences and BuildConfig to decide which menu groups and items show.
 * Menu selections start other activities, passing the stored event (a JSON string turned back into
 * an Event) or a consult action ordinal as extras. Access control and closing the app sit behind a
 * code dialog built on AlertDialog.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import pt.telnotec.accesscontrolapp.BuildConfig;
import pt.telnotec.accesscontrolapp.EnumAppType;
import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Enums;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.EventListBundle;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

public class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Container from base_layout where subclasses put their own content; it is assigned in
     * onCreate, so it stays null until super.onCreate has run.
     */
    protected FrameLayout frame;
    private NavigationView navigationView;

    /**
     * Value the code dialogs compare the typed text with, ignoring case; a match opens access
     * control or closes the app.
     */
    private static final String PW = "123456";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.base_layout);

        // Reaching the login screen counts as a logout: token, event and event list are emptied
        // and the level set to -1 before setDrawer runs below, so the drawer shows only the login
        // group.
        if (this instanceof LoginActivity) {
            Preferences.saveString(this, Preferences.ACCESS_TOKEN, ""); // logout
            Preferences.saveString(this, Preferences.EVENT, ""); // limpar evento
            Preferences.saveString(this, Preferences.EVENT_LIST, ""); // limpar lista de evento
            Preferences.saveInt(this, Preferences.ACCESS_LEVEL, -1);
        }


        frame = (FrameLayout) findViewById(R.id.container);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's navigation icon, and syncState makes the
        // icon match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Header index 0 is the first header view of the NavigationView, which holds the version
        // label.
        View header = navigationView.getHeaderView(0);
        TextView textViewVersion = (TextView) header.findViewById(R.id.nav_header_app_version);
        textViewVersion.setText("version 3.16 (16 )");


        // Runs last because it needs navigationView, assigned above.
        setDrawer();
    }


    /**
     * Picks one of three states from stored strings: an empty token shows only login; a token but
     * no event shows logout and choose-event; a token and an event show logout and the event
     * group, with its items chosen by app type and access level. Subclasses can call it again
     * after changing preferences to refresh the menu. Inside the event group, items are only
     * switched on here (door control for level 2 aside), so any item not named keeps the
     * visibility it already had.
     */
    protected void setDrawer() {
        if (Preferences.getString(this, Preferences.ACCESS_TOKEN, "").isEmpty()) {
            //logout
            navigationView.getMenu().setGroupVisible(R.id.group_login, true);
            navigationView.getMenu().setGroupVisible(R.id.group_logout, false);
            navigationView.getMenu().setGroupVisible(R.id.group_choose_event, false);
            navigationView.getMenu().setGroupVisible(R.id.group_event, false);


        } else {
            //autenticado

            if (Preferences.getString(this, Preferences.EVENT, "").isEmpty()) {
                //sem evento
                navigationView.getMenu().setGroupVisible(R.id.group_login, false);
                navigationView.getMenu().setGroupVisible(R.id.group_logout, true);
                navigationView.getMenu().setGroupVisible(R.id.group_choose_event, true);
                navigationView.getMenu().setGroupVisible(R.id.group_event, false);
            } else {
                //com evento
                navigationView.getMenu().setGroupVisible(R.id.group_login, false);
                navigationView.getMenu().setGroupVisible(R.id.group_logout, true);
                navigationView.getMenu().setGroupVisible(R.id.group_event, true);
                navigationView.getMenu().setGroupVisible(R.id.group_choose_event, false);


                // FULL builds choose by level: 1 sees all seven items; 2 sees access control, plus
                // door control once a session id is stored; 3 and 4 see history, the three
                // statistics and zone state; any other value, including the -1 default, changes
                // nothing.
                if (BuildConfig.APP_TYPE == EnumAppType.FULL) {
                    final int ACCESS_LEVEL = Preferences.getInt(this, Preferences.ACCESS_LEVEL, -1);
                    switch (ACCESS_LEVEL) {
                        case 1:
                            //admin
                            navigationView.getMenu().findItem(R.id.nav_access_control).setVisible(true);
                            navigationView.getMenu().findItem(R.id.nav_door_control).setVisible(true);
                            navigationView.getMenu().findItem(R.id.nav_read_history).setVisible(true);
                            navigationView.getMenu().findItem(R.id.nav_statistics_registers).setVisible(true);
                            navigationView.getMenu().findItem(R.id.nav_statistics_accesses).setVisible(true);
                            navigationView.getMenu().findItem(R.id.nav_statistics_accesses_by_door).setVisible(true);
                            navigationView.getMenu().findItem(R.id.nav_zone_state_consult).setVisible(true);

                            break;
                        case 2:
                            navigationView.getMenu().findItem(R.id.nav_access_control).setVisible(true);
                            // -1 means no session is stored, which hides door control; any stored
                            // id, say 7, shows it.
                            if (Preferences.getInt(this, Preferences.CHOSEN_SESSION_ID, -1) != -1) {
                                navigationView.getMenu().findItem(R.id.nav_door_control).setVisible(true);
                            } else {
                                navigationView.getMenu().findItem(R.id.nav_door_control).setVisible(false);
                            }
                            break;
                        case 3:
                        case 4:
                            navigationView.getMenu().findItem(R.id.nav_read_history).setVisible(true);
                            navigationView.getMenu().findItem(R.id.nav_statistics_registers).setVisible(true);
                            navigationView.getMenu().findItem(R.id.nav_statistics_accesses).setVisible(true);
                            navigationView.getMenu().findItem(R.id.nav_statistics_accesses_by_door).setVisible(true);
                            navigationView.getMenu().findItem(R.id.nav_zone_state_consult).setVisible(true);
                            break;
                        default:
                            // permissoes inesperadas
                            break;
                    }
                } else if (BuildConfig.APP_TYPE == EnumAppType.EXPRESS) {
                    // so tem o modo Controlo de Acessos ligado
                    navigationView.getMenu().findItem(R.id.nav_access_control).setVisible(true);
                } else if (BuildConfig.APP_TYPE == EnumAppType.ACTIVATE_TAG) {
                    // so tem o modo Activar pulseira ligado
                    navigationView.getMenu().findItem(R.id.nav_activate_tag).setVisible(true);
                }


            }
        }


        // Runs in every login state: in FULL builds the config group shows only for level 1 and
        // the debug group always shows, even before login; other builds hide both.
        if (BuildConfig.APP_TYPE == EnumAppType.FULL) {
            navigationView.getMenu().setGroupVisible(R.id.group_configs, isAdmin());
            navigationView.getMenu().setGroupVisible(R.id.group_debug, true);
        } else {
            navigationView.getMenu().setGroupVisible(R.id.group_configs, false);
            navigationView.getMenu().setGroupVisible(R.id.group_debug, false);
        }

    }

    /**
     * A missing level reads as -1, so only an explicitly stored 1 counts as admin.
     */
    private boolean isAdmin() {
        final int ACCESS_LEVEL = Preferences.getInt(this, Preferences.ACCESS_LEVEL, -1);
        if (ACCESS_LEVEL == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Made checkable first, since a menu item only shows a checked mark when it is checkable.
     */
    protected void setNavItemChecked(int itemId) {
        navigationView.getMenu().findItem(itemId).setCheckable(true);
        navigationView.getMenu().findItem(itemId).setChecked(true);
    }

    /**
     * Used by the dialog cancel listeners so an item the user picked but backed out of loses its
     * highlight.
     */
    protected void removeCheckedFromNavItem(int itemId) {
        navigationView.getMenu().findItem(itemId).setCheckable(true);
        navigationView.getMenu().findItem(itemId).setChecked(false);
    }

    /**
     * Back first closes an open drawer; with the drawer closed, LoginActivity ignores back so the
     * login screen can't be left that way, while other screens get the default behaviour.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (!(this instanceof LoginActivity)) {
                super.onBackPressed();
            }
        }
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // The chosen item is marked before routing; dialogs cancelled later undo this through
        // removeCheckedFromNavItem.
        item.setCheckable(true);
        item.setChecked(true);

        Intent i;
        // One Gson per selection, used to turn the stored JSON strings back into objects.
        Gson gson = new Gson();

        switch (id) {
            case R.id.nav_login:
            case R.id.nav_logout:
                // Login and logout share one path; on LoginActivity nothing happens, since its
                // onCreate already cleared the stored session.
                if (!(this instanceof LoginActivity)) {
                    Utils.gotToLogin(this);
                }
                break;
            case R.id.nav_choose_event:
                // The event list is kept as a JSON string; when it is empty, Gson gives null and
                // the activity receives a null bundle extra.
                String jsonEventsBundle = Preferences.getString(this, Preferences.EVENT_LIST, "");
                EventListBundle bundle = gson.fromJson(jsonEventsBundle, EventListBundle.class);

                i = new Intent(this, ChooseEventActivity.class);
                // CLEAR_TOP closes any activities above an existing instance of the target in the
                // task; every route below uses the same flags.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra(EnumBundleKeys.EVENT_LIST.name(), bundle);
                startActivity(i);
                break;
            // Access control goes through the code dialog; door control opens at once.
            case R.id.nav_access_control:
                accessControlChosen();
                break;
            case R.id.nav_door_control:
                doorControlChosen();
                break;
            case R.id.nav_read_history:
                i = new Intent(this, ReadHistoryActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The event is deserialised fresh from the stored EVENT string on each selection.
                i.putExtra(EnumBundleKeys.EVENT.name(), gson.fromJson(Preferences.getString(this, Preferences.EVENT, ""), Event.class));
                startActivity(i);
                break;

            case R.id.nav_statistics_registers:
                i = new Intent(this, WebViewActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The consult action travels as the enum's ordinal int, so the receiver must map
                // it back with the same order; reordering CONSULT_ACTIONS changes what each item
                // opens.
                i.putExtra(EnumBundleKeys.CONSULT_ACTIONS.name(), Enums.CONSULT_ACTIONS.REGISTERS.ordinal());
                i.putExtra(EnumBundleKeys.EVENT.name(), gson.fromJson(Preferences.getString(this, Preferences.EVENT, ""), Event.class));
                startActivity(i);
                break;

            case R.id.nav_statistics_accesses:
                i = new Intent(this, WebViewActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra(EnumBundleKeys.CONSULT_ACTIONS.name(), Enums.CONSULT_ACTIONS.UNIQUE_ACCESSES.ordinal());
                i.putExtra(EnumBundleKeys.EVENT.name(), gson.fromJson(Preferences.getString(this, Preferences.EVENT, ""), Event.class));
                startActivity(i);
                break;

            case R.id.nav_statistics_accesses_by_door:
                i = new Intent(this, WebViewActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra(EnumBundleKeys.CONSULT_ACTIONS.name(), Enums.CONSULT_ACTIONS.ACCESES_BY_DOOR.ordinal());
                i.putExtra(EnumBundleKeys.EVENT.name(), gson.fromJson(Preferences.getString(this, Preferences.EVENT, ""), Event.class));
                startActivity(i);
                break;

            case R.id.nav_zone_state_consult:
                i = new Intent(this, WebViewActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra(EnumBundleKeys.CONSULT_ACTIONS.name(), Enums.CONSULT_ACTIONS.ZONE_STATE.ordinal());
                i.putExtra(EnumBundleKeys.EVENT.name(), gson.fromJson(Preferences.getString(this, Preferences.EVENT, ""), Event.class));
                startActivity(i);
                break;

            case R.id.nav_config:
                i = new Intent(this, ConfigurationActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                break;

            case R.id.nav_test_connectivity:
                i = new Intent(this, TestConnectivityActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                break;
            case R.id.nav_report_bug:
                i = new Intent(this, ReportBugActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                break;

            case R.id.nav_terminate_app:
                terminateApp();
                break;
            default:
                break;
        }

        // The drawer is closed after every selection, including unknown ids and while a dialog is
        // showing; returning true shows the item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * A wrong code makes the OK handler call terminateApp again, building a fresh dialog, so the
     * prompt repeats until the text matches PW or the user cancels. A match calls finishAffinity,
     * which finishes this activity and those below it in the task that share its affinity.
     */
    private void terminateApp() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.access_blocked_alert_title);
        alert.setMessage(R.string.access_blocked_alert_msg);

// Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setLines(1);
        input.setSingleLine(true);
        // IME_ACTION_GO only changes the keyboard's action key; no editor action listener is set
        // here, so the OK button submits.
        input.setImeOptions(EditorInfo.IME_ACTION_GO);
        FrameLayout container = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        input.setLayoutParams(params);
        container.addView(input);

        alert.setView(container);

        alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                if (input.getText().toString().equalsIgnoreCase(PW)) {
                    finishAffinity();
                } else {
                    terminateApp();
                }
            }
        });

        // Cancelling by back or an outside tap clears the item's check; the OK path leaves it
        // checked.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                removeCheckedFromNavItem(R.id.nav_terminate_app);
            }
        });

        alert.show();
    }

    /**
     * Same code dialog as terminateApp: a match opens ChooseAccessActivity with the stored event,
     * and a wrong code reopens the dialog.
     */
    private void accessControlChosen() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.access_blocked_alert_title);
        alert.setMessage(R.string.access_blocked_alert_msg);

// Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setLines(1);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_GO);
        FrameLayout container = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        input.setLayoutParams(params);
        container.addView(input);

        alert.setView(container);

        alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                if (input.getText().toString().equalsIgnoreCase(PW)) {
                    Intent i = new Intent(BaseActivity.this, ChooseAccessActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.putExtra(EnumBundleKeys.EVENT.name(), new Gson().fromJson(Preferences.getString(BaseActivity.this, Preferences.EVENT, ""), Event.class));
                    BaseActivity.this.startActivity(i);
                } else {
                    accessControlChosen();
                }
            }
        });

        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                removeCheckedFromNavItem(R.id.nav_access_control);
            }
        });

        alert.show();
    }

    /**
     * No code prompt; passes the stored event and the chosen session id, which is -1 when none is
     * stored.
     */
    private void doorControlChosen() {
        Intent i = new Intent(this, ChooseAccessActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra(EnumBundleKeys.EVENT.name(), new Gson().fromJson(Preferences.getString(this, Preferences.EVENT, ""), Event.class));
        i.putExtra(EnumBundleKeys.SESSION_ID.name(), Preferences.getInt(this, Preferences.CHOSEN_SESSION_ID, -1));
        startActivity(i);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Any key press closes the drawer. The key is then passed on to the default handling.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return super.onKeyDown(keyCode, event);
    }


}

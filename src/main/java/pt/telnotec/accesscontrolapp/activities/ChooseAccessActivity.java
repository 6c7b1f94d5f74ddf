/*
 * Lets the user pick a session and a door for an event handed over in the intent, then opens
 * ValidationActivity with that choice. onCreate builds the screen and asks the server for the
 * event's sessions and doors. The response fills both spinners and locks any spinner that has only
 * one possible choice. On confirm, an existing session is used at once, while the session entry
 * with id 0 first goes through startNewSession, whose server reply supplies the real id and name.
 * Both paths build the same kind of ValidationBundle, store the session id under CHOSEN_SESSION_ID
 * and start ValidationActivity.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Door;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.Models.SessionsDoorsResponse;
import pt.telnotec.accesscontrolapp.Models.ValidationBundle;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.adapters.DoorsSpinnerAdapter;
import pt.telnotec.accesscontrolapp.adapters.EventsSpinnerAdapter;
import pt.telnotec.accesscontrolapp.adapters.SessionsSpinnerAdapter;
import pt.telnotec.accesscontrolapp.network.NetworkUtils;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Response;

public class ChooseAccessActivity extends BaseActivity{

    private Spinner spinnerEvents, spinnerSessions, spinnerDoors;
    private Button btnChoose;
    /**
     * Session id passed in by the caller, or -1 when none was passed; when set, the matching
     * session is preselected and locked once the list arrives.
     */
    private Integer selectedSessionId;
    /**
     * Event this screen works on; it is non-null for everything after the start of onCreate, since
     * onCreate finishes without it.
     */
    private Event selectedEvent;
    /**
     * Tag passed to Utils.logToFile for this screen's log lines.
     */
    private String FUNCTION = "ChooseAccessActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selectedEvent = (Event) getIntent().getSerializableExtra(EnumBundleKeys.EVENT.name());
        selectedSessionId = getIntent().getIntExtra(EnumBundleKeys.SESSION_ID.name(), -1);

        // Without an event there is nothing to load sessions and doors for, so the activity
        // closes; the return keeps the rest of onCreate from running on a null event.
        if(selectedEvent == null) {
            finish();
            return;
        }

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.fragment_choose_access, null, false);

        // The inflated layout replaces whatever the base activity's frame held, so only this
        // screen's content is shown.
        frame.removeAllViews();
        frame.addView(layout);

        btnChoose = layout.findViewById(R.id.btn_choose_access);
        spinnerSessions = layout.findViewById(R.id.spinner_sessions);
        spinnerDoors = layout.findViewById(R.id.spinner_doors);

        btnChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 counts as no choice in both spinners; real items start at position 1,
                // as the i+1 offset in getSessionsAndDoors also shows.
                if(spinnerSessions.getSelectedItemPosition() == 0){
                    Toast.makeText(ChooseAccessActivity.this, R.string.mustChooseSession, Toast.LENGTH_LONG).show();
                }
                else if(spinnerDoors.getSelectedItemPosition() == 0){
                    Toast.makeText(ChooseAccessActivity.this, R.string.mustChooseDoor, Toast.LENGTH_LONG).show();
                }
                else {
                    Integer sessionId = ((Session) spinnerSessions.getSelectedItem()).sessionId;

                    // A session id of 0 stands for "create a new session"
                    if (sessionId == 0) {
                        startNewSession(selectedEvent.eventId);
                        Utils.logToFile(FUNCTION, "Started new session for event: " + selectedEvent.eventName);
                    } else {
                        Door door = (Door) spinnerDoors.getSelectedItem();
                        // Display name for the validation screen, e.g. session "Morning" with door
                        // "Gate A" gives "Morning - Gate A".
                        String sessionWithDoorName = ((Session) spinnerSessions.getSelectedItem()).sessionName
                                + " - "
                                + ((Door) spinnerDoors.getSelectedItem()).doorLabel;

                        ValidationBundle validationBundle = new ValidationBundle(selectedEvent, sessionWithDoorName, sessionId,
                                door);

                        // The chosen session id is written to preferences before leaving, so it is
                        // still stored after this screen is gone.
                        Preferences.saveInt(ChooseAccessActivity.this, Preferences.CHOSEN_SESSION_ID, validationBundle.sessionId);

                        Intent i = new Intent(ChooseAccessActivity.this, ValidationActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra(EnumBundleKeys.VALIDATION.name(), validationBundle);
                        startActivity(i);

                        Utils.logToFile(FUNCTION, "Access chosen with name: " + sessionWithDoorName  + " for event: " + selectedEvent.eventName);
                    }
                }
            }
        });

        // A passed session id means only the door is left to pick, since that session is locked
        // later, so the title and the highlighted menu item switch to the door-control ones.
        if(selectedSessionId != -1){
            TextView tv = findViewById(R.id.tv_zone_label);
            tv.setText(R.string.chooseSpinnerDoor);
            setNavItemChecked(R.id.nav_door_control);
        }
        else {
            TextView tv = findViewById(R.id.tv_zone_label);
            tv.setText(R.string.chooseSessionDoorTitle);
            setNavItemChecked(R.id.nav_access_control);
        }

        spinnerEvents = layout.findViewById(R.id.spinner_events);

        // The events spinner only displays the event already chosen; position 1 holds it, and the
        // spinner is disabled so it cannot be changed here.
        List<Event> eventsList = new ArrayList<>();
        eventsList.add(selectedEvent);
        EventsSpinnerAdapter eventsAdapter = new EventsSpinnerAdapter(this, eventsList);
        spinnerEvents.setAdapter(eventsAdapter);
        spinnerEvents.setSelection(1);
        spinnerEvents.setEnabled(false);

        // Loading runs last, after every spinner is bound, because the callbacks write to the
        // spinners.
        getSessionsAndDoors(selectedEvent.eventId);

    }

    /**
     * Fetches the event's sessions and doors and fills the two spinners. It runs only when
     * NetworkUtils reports a connection; otherwise nothing is loaded and no message is shown. Both
     * callbacks dismiss the progress dialog first, whatever the outcome.
     */
    private void getSessionsAndDoors(Integer eventId) {

        if(NetworkUtils.checkInternetConnection(this)) {

            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading));
            progress.show();

            // The access token saved in Preferences is sent in a bearer Authorization header.
            String authorization = "Bearer " + Preferences.getString(this, Preferences.ACCESS_TOKEN, "");
            Call<SessionsDoorsResponse> call = MemoryData.getInstance().getApi().getSessionsAndDoors(authorization, eventId);
            call.enqueue(new retrofit2.Callback<SessionsDoorsResponse>() {

                @Override
                public void onResponse(Call<SessionsDoorsResponse> call
                        , Response<SessionsDoorsResponse> response) {
                    progress.dismiss();
                    if (response.isSuccessful()) {

                        // canAddSession goes to the adapter, and the branches below count it as
                        // one extra choice in the session list.
                        SessionsSpinnerAdapter sessionsSpinnerAdapter = new SessionsSpinnerAdapter(ChooseAccessActivity.this
                                , response.body().sessions
                                , response.body().canAddSession);
                        spinnerSessions.setAdapter(sessionsSpinnerAdapter);
                        // When a session id was passed, the matching session at list index i maps
                        // to spinner position i+1; e.g. a match at index 2 selects position 3. If
                        // no session matches, nothing is selected or locked.
                        if (selectedSessionId != -1) {
                            for (int i = 0; i < response.body().sessions.size(); i++) {
                                if (response.body().sessions.get(i).sessionId == selectedSessionId.intValue()){
                                    spinnerEvents.setEnabled(false);
                                    spinnerSessions.setSelection(i+1);
                                    spinnerSessions.setEnabled(false);
                                }
                            }
                        }
                        else if ((response.body().sessions.size() == 1 && response.body().canAddSession == false)
                                || (response.body().sessions.size() == 0 && response.body().canAddSession == true)) {
                            spinnerSessions.setSelection(1);
                            spinnerSessions.setEnabled(false);
                        }
                        else {
                            spinnerSessions.setEnabled(true);
                        }

                        DoorsSpinnerAdapter doorsSpinnerAdapter = new DoorsSpinnerAdapter(ChooseAccessActivity.this, response.body().doors);
                        spinnerDoors.setAdapter(doorsSpinnerAdapter);
                        // A single door is selected and locked the same way; with zero or several
                        // doors the user must pick.
                        if(response.body().doors.size() == 1) {
                            spinnerDoors.setSelection(1);
                            spinnerDoors.setEnabled(false);
                        }
                        else
                            spinnerDoors.setEnabled(true);

                    } else {
                        // HTTP 401 means the token was not accepted, so the user is sent to log in
                        // again; any other error code only shows a message.
                        if (response.code() == 401)
                            Utils.gotToLogin(ChooseAccessActivity.this);
                        else
                            Toast.makeText(ChooseAccessActivity.this, R.string.errorLoadingSessionsAndDoors, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Call<SessionsDoorsResponse> call, Throwable t) {
                    progress.dismiss();
                    Toast.makeText(ChooseAccessActivity.this, R.string.errorLoadingSessionsAndDoors, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Asks the server to create a session for the event, then continues just like choosing an
     * existing session, using the id and name in the response. Like getSessionsAndDoors, it does
     * nothing without a connection.
     */
    private void startNewSession(Integer eventId) {

        if(NetworkUtils.checkInternetConnection(this)) {

            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading));
            progress.show();

            String authorization = "Bearer " + Preferences.getString(this, Preferences.ACCESS_TOKEN, "");
            // Only the event id is filled in here; the new session's id and name come back in the
            // response body.
            Session session = new Session(eventId.intValue());
            Call<Session> call = MemoryData.getInstance().getApi().addSession(authorization, session);
            call.enqueue(new retrofit2.Callback<Session>() {

                @Override
                public void onResponse(Call<Session> call, Response<Session> response) {
                    progress.dismiss();
                    if(response.isSuccessful()) {
                        // The door is read from the spinner when the reply arrives, not when the
                        // button was pressed.
                        Door door = (Door) spinnerDoors.getSelectedItem();
                        String sessionWithDoorName = response.body().sessionName
                                + " - "
                                + ((Door) spinnerDoors.getSelectedItem()).doorLabel;

                       ValidationBundle validationBundle = new ValidationBundle(selectedEvent, sessionWithDoorName, response.body().sessionId, door);

                        Preferences.saveInt(ChooseAccessActivity.this, Preferences.CHOSEN_SESSION_ID, validationBundle.sessionId);

                        Intent i = new Intent(ChooseAccessActivity.this, ValidationActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra(EnumBundleKeys.VALIDATION.name(), validationBundle);
                        startActivity(i);

                        Utils.logToFile(FUNCTION, "Access chosen with name: " + sessionWithDoorName + " for event: " + selectedEvent.eventName);

                    }
                    else {
                        if (response.code() == 401)
                            Utils.gotToLogin(ChooseAccessActivity.this);
                        else
                            Toast.makeText(ChooseAccessActivity.this, R.string.errorAddingSession, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Call<Session> call, Throwable t) {
                    progress.dismiss();
                    Toast.makeText(ChooseAccessActivity.this, R.string.errorAddingSession, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}

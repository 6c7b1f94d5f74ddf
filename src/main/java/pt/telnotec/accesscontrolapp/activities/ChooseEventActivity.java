/*
 * Shows the event list passed in the intent and lets the user pick one event. The picked event is
 * stored as JSON under Preferences.EVENT. For the EXPRESS and ACTIVATE_TAG app types the app then
 * opens ValidationActivity directly; for other types it opens ChooseAccessActivity to pick a
 * session and door. A list holding a single event is preselected and locked.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import pt.telnotec.accesscontrolapp.BuildConfig;
import pt.telnotec.accesscontrolapp.EnumAppType;
import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Door;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.EventListBundle;
import pt.telnotec.accesscontrolapp.Models.ValidationBundle;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.adapters.EventsSpinnerAdapter;
import pt.telnotec.accesscontrolapp.utils.Preferences;

public class ChooseEventActivity extends BaseActivity {

    private String FUNCTION = "ChooseEventActivity";

    private EventListBundle eventList;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventList = (EventListBundle) getIntent().getSerializableExtra(EnumBundleKeys.EVENT_LIST.name());

        // A missing bundle or one without events leaves nothing to show, so the activity closes
        // and the return skips building the screen.
        if(eventList == null || eventList.events == null) {
            finish();
            return;
        }

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.fragment_choose_event, null, false);

        frame.removeAllViews();
        frame.addView(layout);

        TextView tv = layout.findViewById(R.id.tv_zone_label);
        tv.setText(getString(R.string.chooseEventTitle));

        Button btnChoose = layout.findViewById(R.id.btn_choose_event);

        final Spinner spinnerEvents = layout.findViewById(R.id.spinner_events);

        btnChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 is the no-choice entry; a one-event list selects position 1, so real
                // events start at position 1.
                if(spinnerEvents.getSelectedItemPosition() == 0){
                    Toast.makeText(ChooseEventActivity.this, R.string.mustChooseEvent, Toast.LENGTH_LONG).show();
                }
                else {
                        Event selectedEvent = (Event) spinnerEvents.getSelectedItem();

                        // The whole event is serialized with Gson so it can be read back from
                        // Preferences later.
                        Gson gson = new Gson();
                        String json = gson.toJson(selectedEvent);
                        Preferences.saveString(ChooseEventActivity.this, Preferences.EVENT, json);

                        // These app types skip choosing a session and door
                        if(BuildConfig.APP_TYPE == EnumAppType.EXPRESS || BuildConfig.APP_TYPE == EnumAppType.ACTIVATE_TAG){
                            // No real door or session exists on this path: the door has id -1 and
                            // an empty label, the session id is -1, and the event name is used as
                            // the display name.
                            Door emptyDoor = new Door(-1, "", null, null);
                            ValidationBundle validationBundle = new ValidationBundle(selectedEvent, selectedEvent.eventName, -1, emptyDoor);
                            Intent i = new Intent(ChooseEventActivity.this, ValidationActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.putExtra(EnumBundleKeys.VALIDATION.name(), validationBundle);
                            startActivity(i);
                        }
                        else {
                            Intent i = new Intent(ChooseEventActivity.this, ChooseAccessActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // No SESSION_ID extra is sent, so ChooseAccessActivity reads -1 and
                            // lets the user choose the session as well.
                            i.putExtra(EnumBundleKeys.EVENT.name(), selectedEvent);
                            startActivity(i);
                        }
                    }
            }
        });

        EventsSpinnerAdapter eventsAdapter = new EventsSpinnerAdapter(this, eventList.events);
        spinnerEvents.setAdapter(eventsAdapter);

        // With one event there is nothing to choose, so it is selected and the spinner locked;
        // otherwise the user must pick.
        if (eventList.events.size() == 1) {
            spinnerEvents.setSelection(1);
            spinnerEvents.setEnabled(false);
        }
        else
            spinnerEvents.setEnabled(true);

        setNavItemChecked(R.id.nav_choose_event);
    }

}

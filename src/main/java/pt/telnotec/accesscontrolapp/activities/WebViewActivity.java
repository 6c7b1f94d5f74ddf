/*
 * Shows one statistics page for a single event in a WebView placed inside the BaseActivity frame.
 * The event comes from an intent extra, and the activity finishes at once when it is absent. An
 * ordinal extra selects the URL path and the highlighted navigation item. The URL is built from
 * that path, the event name and id, and the saved access token. The event spinner holds only this
 * event and is disabled, so it shows context without allowing a change.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Enums;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.adapters.EventsSpinnerAdapter;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

/**
 * Uses a webview component to display the consult statistics pages;
 * the data of the web page depends on the params received from the bundle
 */
public class WebViewActivity extends BaseActivity {

    private String FUNCTION = "WebViewActivity";
    private Event event;
    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are keyed by the name of the EnumBundleKeys constant, so senders must use the
        // same constant.
        event = (Event) getIntent().getSerializableExtra(EnumBundleKeys.EVENT.name());

        if (event == null){
            finish();
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.fragment_webview, null, false);
        // frame comes from BaseActivity; clearing it first leaves this page's layout as its only
        // child.
        frame.removeAllViews();
        frame.addView(contentView);

        // Passed as an ordinal; a missing extra gives the first constant. Each handled case sets
        // both the URL path segment and the checked navigation item.
        Enums.CONSULT_ACTIONS consult_actions = Enums.CONSULT_ACTIONS.values()[getIntent().getIntExtra(EnumBundleKeys.CONSULT_ACTIONS.name(), 0)];
        switch (consult_actions){
            case ACCESES_BY_DOOR:
                action = "statistics-door-accesses/";
                setNavItemChecked(R.id.nav_statistics_accesses_by_door);
                break;
            case UNIQUE_ACCESSES:
                action = "statistics-accesses/";
                setNavItemChecked(R.id.nav_statistics_accesses);
                break;
            case REGISTERS:
                action ="statistics-registrations/";
                setNavItemChecked(R.id.nav_statistics_registers);
                break;
            case ZONE_STATE:
                action ="statistics-zones-state/";
                setNavItemChecked(R.id.nav_zone_state_consult);
                break;
        }

        WebView webView = (WebView) contentView.findViewById(R.id.webView);
        // A 1% initial scale combined with overview mode and a wide viewport makes the page zoom
        // out to fit the screen width.
        webView.setInitialScale(1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        Spinner spinnerEvents = (Spinner) contentView.findViewById(R.id.spinner_events);
        List<Event> listEvents = new ArrayList<>();
        listEvents.add(event);
        EventsSpinnerAdapter eventsAdapter = new EventsSpinnerAdapter(this, listEvents);
        spinnerEvents.setAdapter(eventsAdapter);
        // Position 1 is the one event, past the adapter's placeholder at position 0.
        spinnerEvents.setSelection(1);
        spinnerEvents.setEnabled(false);

        // Only spaces in the event name are encoded, as %20; other characters go into the URL
        // unchanged. If no token has been saved, an empty string is used.
        webView.loadUrl("https://stats-portal.example/#/" +action +event.eventName.replace(" ","%20") + "?eventId=" + event.eventId + "&token=" + Preferences.getString(this, Preferences.ACCESS_TOKEN, ""));
        Utils.logToFile(FUNCTION,"WebView loaded with action: " +action);
    }
}

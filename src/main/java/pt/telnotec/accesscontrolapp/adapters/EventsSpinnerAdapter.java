package pt.telnotec.accesscontrolapp.adapters;

import android.content.Context;

import java.util.List;

import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.R;

public class EventsSpinnerAdapter extends PlaceholderSpinnerAdapter<Event> {

    public EventsSpinnerAdapter(Context context, List<Event> events) {
        super(context, events, new Event(0, context.getString(R.string.chooseSpinnerEvent), false, false));
    }

    protected String getLabel(Event event) {
        return event.eventName;
    }
}

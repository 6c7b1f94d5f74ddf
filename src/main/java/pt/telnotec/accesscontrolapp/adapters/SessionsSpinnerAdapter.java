/*
 * Feeds a spinner with a list of sessions plus extra rows. Position 0 is always a placeholder
 * session, and the given sessions follow shifted by one. When adding is allowed, one more
 * placeholder row sits after the last real session. getCount, getItem, getDropDownView and getView
 * each repeat the same position mapping, so a change to one must be mirrored in the others. Both
 * placeholders are built with id 0 and take their text from string resources.
 */
package pt.telnotec.accesscontrolapp.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.R;

public class SessionsSpinnerAdapter extends ArrayAdapter<Session> {

    private Context context;
    private List<Session> values;
    private Session emptySession;
    private Session addSession;
    private boolean canAddSession;

    /**
     * The sessions list goes to the superclass, but count and lookups here read it through values,
     * so the caller's list defines the real rows.
     */
    public SessionsSpinnerAdapter(Context context, List<Session> sessions, boolean canAddSession) {
        super(context, android.R.layout.simple_list_item_1, sessions);
        emptySession = new Session(0, context.getString(R.string.chooseSpinnerSession));
        addSession = new Session(0, context.getString(R.string.addSpinnerSession));
        this.context = context;
        this.values = sessions;
        this.canAddSession = canAddSession;
    }

    /**
     * With three sessions and adding allowed the count is 5: the placeholder, three sessions and
     * the add row.
     */
    public int getCount() {
        if (canAddSession)
            return values.size() + 2;
        return values.size() + 1;
    }

    public Session getItem(int position) {
        if (position == 0)
            return emptySession;
        // The add row exists only when canAddSession is set; otherwise that position is past the
        // end and never requested.
        if (canAddSession && position == values.size() + 1)
            return addSession;
        // Real sessions are offset by one, so position 1 maps to list index 0.
        return values.get(position - 1);
    }

    /**
     * The id is just the position, so it does not identify a session once the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The superclass supplies the row view, and its text is then overwritten with the session
        // name chosen by the same mapping as getItem.
        TextView v = (TextView) super.getView(position, convertView, parent);
        if (v == null)
            v = new TextView(context);
        v.setTextColor(Color.BLACK);
        if (position == 0)
            v.setText(emptySession.sessionName);
        else if (canAddSession && position == values.size() + 1)
            v.setText(addSession.sessionName);
        else
            v.setText(values.get(position - 1).sessionName);

        return v;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null)
            v = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, null);

        TextView lbl = (TextView) v.findViewById(android.R.id.text1);
        lbl.setTextColor(Color.BLACK);
        if (position == 0)
            lbl.setText(emptySession.sessionName);
        else if (canAddSession && position == values.size() + 1)
            lbl.setText(addSession.sessionName);
        else
            lbl.setText(values.get(position - 1).sessionName);
        return v;
    }
}

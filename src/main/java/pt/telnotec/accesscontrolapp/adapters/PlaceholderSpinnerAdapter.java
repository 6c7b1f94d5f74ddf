package pt.telnotec.accesscontrolapp.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter whose position 0 is a "choose one" placeholder, so the real entries start at
 * position 1, as the callers read it.
 */
public abstract class PlaceholderSpinnerAdapter<T> extends ArrayAdapter<T> {

    private Context context;
    private List<T> values;
    private T placeholder;

    public PlaceholderSpinnerAdapter(Context context, List<T> values, T placeholder) {
        super(context, android.R.layout.simple_list_item_1, values);
        this.context = context;
        this.values = values;
        this.placeholder = placeholder;
    }

    protected abstract String getLabel(T item);

    public int getCount() {
        return values.size() + 1;
    }

    public T getItem(int position) {
        if (position == 0)
            return placeholder;
        return values.get(position - 1);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null)
            v = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, null);

        TextView lbl = (TextView) v.findViewById(android.R.id.text1);
        lbl.setTextColor(Color.BLACK);
        lbl.setText(getLabel(getItem(position)));
        return v;
    }
}

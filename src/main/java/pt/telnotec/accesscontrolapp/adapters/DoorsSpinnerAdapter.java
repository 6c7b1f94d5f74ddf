package pt.telnotec.accesscontrolapp.adapters;

import android.content.Context;

import java.util.List;

import pt.telnotec.accesscontrolapp.Models.Door;
import pt.telnotec.accesscontrolapp.R;

public class DoorsSpinnerAdapter extends PlaceholderSpinnerAdapter<Door> {

    public DoorsSpinnerAdapter(Context context, List<Door> doors) {
        super(context, doors, new Door(0, context.getString(R.string.chooseSpinnerDoor), null, null));
    }

    protected String getLabel(Door door) {
        return door.doorLabel;
    }
}

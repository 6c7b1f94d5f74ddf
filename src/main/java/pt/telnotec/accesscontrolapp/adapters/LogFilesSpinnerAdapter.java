package pt.telnotec.accesscontrolapp.adapters;

import android.content.Context;

import java.io.File;
import java.util.List;

import pt.telnotec.accesscontrolapp.R;

public class LogFilesSpinnerAdapter extends PlaceholderSpinnerAdapter<File> {

    public LogFilesSpinnerAdapter(Context context, List<File> files) {
        super(context, files, new File(context.getString(R.string.chooseSpinnerLogFile)));
    }

    protected String getLabel(File file) {
        return file.getName();
    }
}

/*
 * Edits three settings kept in Preferences: the validation screen timeout and the sounds used for
 * success and for errors. onCreate shows the saved values. The button saves all three, hides the
 * keyboard and returns to ChooseEventActivity with the event list read back from the JSON stored
 * under EVENT_LIST. The sound spinners are filled by setSpinners, which onCreate calls after the
 * views are looked up.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Enums;
import pt.telnotec.accesscontrolapp.Models.EventListBundle;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

public class ConfigurationActivity extends BaseActivity{
    private Button btnChoose;
    private EditText etTimeoutValidation;
    private Spinner spSoundOk, spSoundError;
    /**
     * Tag passed to Utils.logToFile for this screen's log lines.
     */
    private String FUNCTION = "ConfigurationActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.fragment_configuration, null, false);

        frame.removeAllViews();
        frame.addView(layout);

        etTimeoutValidation = layout.findViewById(R.id.et_set_timeout_validation);
        spSoundOk = layout.findViewById(R.id.sp_sound_ok);
        spSoundError = layout.findViewById(R.id.sp_sound_error);
        btnChoose = layout.findViewById(R.id.btn_set_configuration);

        // Shows the saved timeout, or Utils.timeoutScreenExit if none has been saved yet;
        // concatenating with "" turns the int into text.
        int value = Preferences.getInt(this, Preferences.VALIDATION_SCREEN_TIMEOUT, Utils.timeoutScreenExit);
        etTimeoutValidation.setText("" + value);

        btnChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.logToFile(FUNCTION, "Configuration Changed");
                // An empty or non-numeric field is rejected. In that case nothing is saved, so
                // the sound settings are not stored either.
                int timeout;
                try {
                    // Any text that Integer.parseInt accepts is saved unchanged as the timeout.
                    timeout = Integer.parseInt(etTimeoutValidation.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(ConfigurationActivity.this, "Invalid timeout", Toast.LENGTH_SHORT).show();
                    return;
                }
                Preferences.saveInt(ConfigurationActivity.this, Preferences.VALIDATION_SCREEN_TIMEOUT, timeout);
                // The sound choices are stored as spinner positions, which are indexes into each
                // enum's values() order; reordering those enum constants changes what the saved
                // numbers mean.
                Preferences.saveInt(ConfigurationActivity.this, Preferences.SOUND_OK, spSoundOk.getSelectedItemPosition());
                Preferences.saveInt(ConfigurationActivity.this, Preferences.SOUND_ERROR, spSoundError.getSelectedItemPosition());

                // Closes the soft keyboard that the timeout field may have opened.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etTimeoutValidation.getWindowToken(), 0);

                Toast.makeText(ConfigurationActivity.this, "Saved", Toast.LENGTH_SHORT).show();

                Gson gson = new Gson();
                // ChooseEventActivity finishes when it gets no list or a list without events, so
                // the stored list is rebuilt from its JSON and passed along.
                EventListBundle eventListBundle = gson.fromJson(Preferences
                        .getString(ConfigurationActivity.this, Preferences.EVENT_LIST, ""), EventListBundle.class);

                Intent i = new Intent(ConfigurationActivity.this, ChooseEventActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra(EnumBundleKeys.EVENT_LIST.name(), eventListBundle);
                startActivity(i);
            }
        });

        setNavItemChecked(R.id.nav_config);
        // Called after the spinners are looked up, because it sets their adapters and selections.
        setSpinners();
    }

    /**
     * Fills each sound spinner with every value of its enum, in values() order, and selects the
     * saved position, which defaults to 0, the first value.
     */
    private void setSpinners(){
        ArrayAdapter<Enums.SoundsOk> arrayAdapterOk = new ArrayAdapter(this, android.R.layout.simple_list_item_1,
                Enums.SoundsOk.values());
        spSoundOk.setAdapter(arrayAdapterOk);
        spSoundOk.setSelection(Preferences.getInt(this, Preferences.SOUND_OK, 0));


        ArrayAdapter<Enums.SoundsError> arrayAdapterError = new ArrayAdapter(this, android.R.layout.simple_list_item_1,
                Enums.SoundsError.values());
        spSoundError.setAdapter(arrayAdapterError);
        spSoundError.setSelection(Preferences.getInt(this, Preferences.SOUND_ERROR, 0));
    }
}

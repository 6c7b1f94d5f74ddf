/*
 * Shows the outcome of one access check for a scanned tag: the holder's photo, name and profile,
 * plus a status line whose text, colour and sometimes sound come from the server status code.
 * Callers start it through newInstance, which packs the result, tag, direction state, session and
 * door into intent extras. onCreate unpacks them, binds the views, renders them through
 * parseResult and arms a timer that finishes the screen after a configured delay. While the screen
 * is up, a code submitted from the search field stops that timer and goes to Utils.validateAccess
 * with the same event, session, door and state.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import pt.telnotec.accesscontrolapp.BuildConfig;
import pt.telnotec.accesscontrolapp.EnumAppType;
import pt.telnotec.accesscontrolapp.Models.AccessValidationResult;
import pt.telnotec.accesscontrolapp.Models.Door;
import pt.telnotec.accesscontrolapp.Models.Enums;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.components.BlueMediaPlayer;
import pt.telnotec.accesscontrolapp.network.StatusCodes;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

public class ValidationResultActivity extends AppCompatActivity {

    /**
     * Extra keys written by newInstance and read back by onCreate; both sides must use the same
     * constant, or onCreate silently falls back to null or the getter defaults.
     */
    private final static String ARG_SELECTED_EVENT = "selected_event";
    private final static String ARG_ACCESS_VALIDATION_INFO = "access_validation_info";
    private final static String ARG_TAG_CODE = "tag_code";
    private final static String ARG_ACCESS_VALIDATION_STATE = "access_validation_state";
    private final static String ARG_TAG_TYPE = "tagType";
    private final static String ARG_READ_FROM_CAMERA = "readFromCamera";
    private final static String ARG_CHOSEN_SESSION_ID = "chosen_session_id";
    /**
     * Despite the key name, the whole serialized Door travels under it, not just an id.
     */
    private final static String ARG_CHOSEN_DOOR_ID = "chosen_door_id";

    /**
     * Tag passed to Utils.logToFile so entries from this screen can be told apart.
     */
    private String FUNCTION = "ValidationResultActivity";

    private Event selectedEvent;
    private AccessValidationResult accessValidationResult;
    private String tagCode;
    /**
     * Direction flag: parseResult treats 1 as entrance and any other value as exit when choosing
     * wording.
     */
    private Integer state;
    private Enums.TagType tagType;
    private boolean readFromCamera;
    /**
     * sessionId and door are not displayed; they are kept so a manually entered code is validated
     * in the same context as the original scan.
     */
    private Integer sessionId;
    private Door door;

    private ImageView ivPhoto;
    private TextView tvName, tvProfile, tvTagCode, tvPermissionStatus;
    private Button btnOk;
    private EditText etSearchCode;

    /**
     * Posted by startCloseHandler and removed by stopCloseHandler and onDestroy; removal matches
     * by instance, so this single field must be the object used in every call.
     */
    private Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            Utils.logToFile(FUNCTION, "Activity closed by closeRunnable");
            finish();
        }
    };

    /**
     * Created with no Looper argument, so it binds to the thread that builds the activity (the UI
     * thread) and closeRunnable runs there.
     */
    public Handler closeHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_validation_result);
        // With no extras every field keeps its default, so accessValidationResult stays null and
        // parseResult shows the generic error.
        if (getIntent().getExtras() != null) {
            selectedEvent = (Event) getIntent().getSerializableExtra(ARG_SELECTED_EVENT);
            accessValidationResult = (AccessValidationResult) getIntent().getSerializableExtra(ARG_ACCESS_VALIDATION_INFO);
            tagCode = getIntent().getStringExtra(ARG_TAG_CODE);
            state = getIntent().getIntExtra(ARG_ACCESS_VALIDATION_STATE, 0);
            // The tag type arrives as an ordinal (see newInstance) and is rebuilt by indexing
            // values(), so reordering Enums.TagType changes which type is restored; a missing
            // extra gives the first constant.
            tagType = Enums.TagType.values()[getIntent().getIntExtra(ARG_TAG_TYPE, 0)];
            readFromCamera = getIntent().getBooleanExtra(ARG_READ_FROM_CAMERA, false);
            sessionId = getIntent().getIntExtra(ARG_CHOSEN_SESSION_ID, 0);
            door = (Door) getIntent().getSerializableExtra(ARG_CHOSEN_DOOR_ID);
        }

        btnOk = (Button) findViewById(R.id.btn_Ok);
        ivPhoto = (ImageView) findViewById(R.id.iv_photo);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvProfile = (TextView) findViewById(R.id.tv_profile);
        tvTagCode = (TextView) findViewById(R.id.tv_tag_code);
        tvPermissionStatus = (TextView) findViewById(R.id.tv_permission_status);
        etSearchCode = (EditText) findViewById(R.id.et_code_search);

        // Must run after the findViewById calls above, because parseResult writes straight into
        // those view fields.
        parseResult();

        etSearchCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Empty input is ignored and false is returned, leaving the action unconsumed for
                // the default editor handling.
                if (etSearchCode.getText().length() > 0) {
                    // Accepts either the soft keyboard's search action or a hardware Enter; only
                    // the key-down event counts, so one Enter press submits once rather than on
                    // both down and up.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        // The pending auto-close is cancelled first so the timer cannot finish
                        // this screen after a manual code has been submitted.
                        stopCloseHandler();
                        String code = etSearchCode.getText().toString();
                        // Manual entries are always sent as ScanType.SCAN and TagType.BARCODE with
                        // the final flag false, whatever tagType and readFromCamera this screen
                        // was opened with.
                        Utils.validateAccess(ValidationResultActivity.this, selectedEvent, code, sessionId, door, state, Enums.ScanType.SCAN, Enums.TagType.BARCODE, false);
                        // Cleared right after submitting so the next code starts from an empty
                        // field.
                        etSearchCode.setText("");
                        handled = true;
                    }
                }
                return handled;
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (door != null) {
            // Color.parseColor throws IllegalArgumentException on a colour string it cannot read;
            // the catch keeps onCreate going, but the short description is then skipped because it
            // is set after the colour.
            try {
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                if (door.doorColor != null) {
                    toolbar.setBackgroundColor(Color.parseColor(door.doorColor));
                }
                if (door.doorShortDesc != null) {
                    TextView tv = (TextView) toolbar.findViewById(R.id.toolbarTextView);
                    tv.setText(door.doorShortDesc);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Build-variant switch: in the ACTIVATE_TAG app the screen title shows the activate-tag
        // label instead of the layout default.
        if (BuildConfig.APP_TYPE == EnumAppType.ACTIVATE_TAG) {
            TextView tvToolbarTitle = (TextView) findViewById(R.id.tv_screen_title);
            tvToolbarTitle.setText(getString(R.string.nav_item_activate_tag));
        }

        // Armed last, after the result is drawn, so the timeout counts from when the user can
        // actually see it.
        startCloseHandler();
    }

    /**
     * Entry point for showing a result; tagType, state and sessionId must be non-null because they
     * are stored as an ordinal and ints.
     */
    public static void newInstance(Context ctx, AccessValidationResult accessValidationResult, String tagCode, Integer state, Enums.TagType tagType, boolean readFromCamera, Event selectedEvent, Integer sessionId, Door door) {
        Intent i = new Intent(ctx, ValidationResultActivity.class);
        Bundle b = new Bundle();
        b.putSerializable(ARG_SELECTED_EVENT, selectedEvent);
        b.putSerializable(ARG_ACCESS_VALIDATION_INFO, accessValidationResult);
        b.putString(ARG_TAG_CODE, tagCode);
        b.putInt(ARG_ACCESS_VALIDATION_STATE, state);
        b.putInt(ARG_TAG_TYPE, tagType.ordinal());
        b.putBoolean(ARG_READ_FROM_CAMERA, readFromCamera);
        b.putInt(ARG_CHOSEN_SESSION_ID, sessionId);
        b.putSerializable(ARG_CHOSEN_DOOR_ID, door);
        i.putExtras(b);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(i);
    }

    /**
     * Delay in milliseconds from the VALIDATION_SCREEN_TIMEOUT preference, falling back to
     * Utils.timeoutScreenExit; e.g. a stored 5000 finishes the screen five seconds later. Calling
     * it twice without stopCloseHandler queues two runs of closeRunnable.
     */
    public void startCloseHandler() {
        int time = Preferences.getInt(this, Preferences.VALIDATION_SCREEN_TIMEOUT, Utils.timeoutScreenExit);
        closeHandler.postDelayed(closeRunnable, time);
    }

    /**
     * Drops any pending close (no effect if none is queued); the screen then stays until OK is
     * pressed or it is finished another way, unless startCloseHandler is called again.
     */
    public void stopCloseHandler() {
        closeHandler.removeCallbacks(closeRunnable);
    }

    /**
     * Shows the validation result on screen according to its status code
     */
    private void parseResult() {
        // The tag code is shown in every case, including the null-result branch.
        tvTagCode.setText(tagCode);
        // A null result leaves nothing to decode, so only the alert icon and generic error are
        // shown; visibility is set inside this branch because the shared setVisibility call at the
        // end belongs to the else branch.
        if (accessValidationResult == null) {
            tvName.setText("");
            tvProfile.setText("");
            ivPhoto.setImageResource(android.R.drawable.ic_dialog_alert);
            tvPermissionStatus.setText(getString(R.string.generic_error_reading));
            tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);
            tvPermissionStatus.setVisibility(View.VISIBLE);
            Utils.logToFile(FUNCTION, "Parsed result for tagCode=" + tagCode + " with accessValidationResult=null");
        } else {
            // Every case below derives photo, text and background from this code; states not
            // listed fall through to the generic error in default.
            StatusCodes code = StatusCodes.getStatusCode(accessValidationResult.status);
            tvName.setText(accessValidationResult.name != null ? accessValidationResult.name : "");
            tvProfile.setText(accessValidationResult.profileLabel != null ? accessValidationResult.profileLabel : "");
            tvPermissionStatus.setText("");
            Utils.logToFile(FUNCTION, "Parsed result for tagCode=" + tagCode + " with code=" + code.name());

            switch (code) {
                // Both codes render the same accepted screen with the holder's photo; state 1
                // picks the entrance wording, anything else the exit wording.
                case SUCCESS:
                case WARNING_ERROR_POSTING_USERDATA_TO_SITE:
                    setImageResult(accessValidationResult, true);
                    if (state == 1) {
                        tvPermissionStatus.setText(R.string.access_entrance_acepted);
                    } else {
                        tvPermissionStatus.setText(R.string.access_exit_acepted);
                    }
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_validated_ok_background);
                    break;
                // For this code the display is driven by the result itself: ledTypeId picks the
                // background, beepTypeId picks a sound, and message is shown verbatim.
                case TELNOTEC_SERVICE_CA_RESULT:
                    setImageResult(accessValidationResult, true);

                    Enums.Led led;
                    if (accessValidationResult.ledTypeId != null) {
                        // ledTypeId is used directly as an index into Enums.Led.values(), so the
                        // server's numbers must follow the enum's declaration order; null means
                        // NONE.
                        led = Enums.Led.values()[accessValidationResult.ledTypeId];
                    } else {
                        led = Enums.Led.NONE;
                    }

                    switch (led) {
                        case GREEN:
                            tvPermissionStatus.setBackgroundResource(R.drawable.status_validated_ok_background);
                            break;
                        case NONE:
                            tvPermissionStatus.setBackgroundResource(R.drawable.status_neutral_background);
                            break;
                        case ORANGE:
                            tvPermissionStatus.setBackgroundResource(R.drawable.status_warning_background);
                            break;
                        case RED:
                            tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);
                            break;
                        // Catches any Led constant not listed above and treats it like NONE.
                        default:
                            tvPermissionStatus.setBackgroundResource(R.drawable.status_neutral_background);
                            break;
                    }

                    Enums.Beep beep;
                    if (accessValidationResult.beepTypeId != null) {
                        // Same ordinal rule as the LED: beepTypeId indexes Enums.Beep.values(),
                        // and null means NONE.
                        beep = Enums.Beep.values()[accessValidationResult.beepTypeId];
                    } else {
                        beep = Enums.Beep.NONE;
                    }

                    // User-chosen sounds are stored as ordinals of SoundsOk and SoundsError; with
                    // no saved preference, index 0 picks the first constant of each.
                    Enums.SoundsOk soundOk = Enums.SoundsOk.values()[Preferences.getInt(this, Preferences.SOUND_OK, 0)];
                    Enums.SoundsError soundError = Enums.SoundsError.values()[Preferences.getInt(this, Preferences.SOUND_ERROR, 0)];

                    // WARNING reuses the error sound; NONE and any unlisted beep play nothing.
                    switch (beep) {
                        case ERROR:
                            new BlueMediaPlayer().playSound(this, soundError.getSoundRes());
                            break;
                        case OK:
                            new BlueMediaPlayer().playSound(this, soundOk.getSoundRes());
                            break;
                        case WARNING:
                            new BlueMediaPlayer().playSound(this, soundError.getSoundRes());
                            break;
                        default:
                            break;
                    }

                    tvPermissionStatus.setText(accessValidationResult.message);
                    break;
                case TELNOTEC_SERVICE_WRISTBAND_TICKET_CA_RESULT:
                    // Wristband/ticket results supply their own colours as strings for
                    // Color.parseColor (for example "#RRGGBB"); without colorBack the status line
                    // keeps its layout background, since no background resource is set here.
                    setImageResult(accessValidationResult, true);

                    tvPermissionStatus.setText(accessValidationResult.message);
                    try {
                        if (accessValidationResult.colorBack != null) {
                            tvPermissionStatus.setBackgroundColor(Color.parseColor(accessValidationResult.colorBack));
                        }
                        if (accessValidationResult.colorText != null) {
                            tvPermissionStatus.setTextColor(Color.parseColor(accessValidationResult.colorText));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                // Negative outcomes pass valid=false, so the holder's photo is replaced by the
                // error icon.
                case TELNOTEC_SERVICE_DOOR_ID_NOT_SET:
                    setImageResult(accessValidationResult, false);
                    tvPermissionStatus.setText(R.string.access_telnotec_door_not_set);
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);
                    break;
                case WARNING_USER_NOT_REGISTERED:
                    setImageResult(accessValidationResult, true);
                    // An unregistered user gets a distinct background on entry only; on exit the
                    // screen is identical to a normal accepted exit.
                    if (state == 1) {
                        tvPermissionStatus.setText(R.string.access_entrance_acepted_user_not_registered);
                        tvPermissionStatus.setBackgroundResource(R.drawable.status_not_registered_background);
                    } else {
                        tvPermissionStatus.setText(R.string.access_exit_acepted);
                        tvPermissionStatus.setBackgroundResource(R.drawable.status_validated_ok_background);
                    }
                    break;
                case TAG_NOT_IN_DATABASE:
                    setImageResult(accessValidationResult, false);
                    tvPermissionStatus.setText(R.string.user_not_found);
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);
                    break;
                case EXIT_OR_ENTRANCE_DUPLICATED:
                    setImageResult(accessValidationResult, false);
                    if (state == 1) {
                        tvPermissionStatus.setText(R.string.access_entrance_repeated);
                    } else {
                        tvPermissionStatus.setText(R.string.access_exit_repeated);
                    }
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_warning_background);
                    break;
                case USER_EXIT_WITHOUT_ENTRANCE:
                    setImageResult(accessValidationResult, false);
                    tvPermissionStatus.setText(R.string.access_exit_without_entrance);
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_warning_background);
                    break;
                case USER_ACCESS_WITH_PRECEDENCE:
                    setImageResult(accessValidationResult, false);
                    tvPermissionStatus.setText(R.string.access_with_precedence);
                    // A server message, when present, is appended after the fixed text with a ": "
                    // separator, e.g. "<fixed text>: <message>".
                    if (accessValidationResult.message != null) {
                        tvPermissionStatus.append(": " + accessValidationResult.message);
                    }
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_warning_background);
                    break;
                case NON_REENTRY_ZONE:
                    setImageResult(accessValidationResult, false);
                    tvPermissionStatus.setText(R.string.access_entrance_non_reentry_zone);
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_warning_background);
                    break;
                case EXIT_NON_REENTRY_ZONE:
                    setImageResult(accessValidationResult, false);
                    tvPermissionStatus.setText(R.string.access_exit_non_reentry_zone);
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_warning_background);
                    break;
                case NOT_ALLOWED:
                    setImageResult(accessValidationResult, false);
                    if (state == 1) {
                        tvPermissionStatus.setText(R.string.access_entrance_not_allowed);
                    } else {
                        tvPermissionStatus.setText(R.string.access_exit_not_allowed);
                    }
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);
                    break;
                case TAG_NOT_ENABLED:
                    setImageResult(accessValidationResult, false);
                    tvPermissionStatus.setText(R.string.access_user_deactivated);
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);
                    break;
                case USER_NOT_REGISTERED:
                    setImageResult(accessValidationResult, false);
                    tvPermissionStatus.setText(R.string.access_user_not_registered);
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);
                    break;
                default:
                    // The icon is set directly rather than through setImageResult, matching the
                    // null-result branch.
                    ivPhoto.setImageResource(android.R.drawable.ic_dialog_alert);
                    tvPermissionStatus.setText(R.string.generic_error_reading);
                    tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);
                    break;
            }
            // Reached after every listed and default case, so any non-null result leaves the
            // status line visible.
            tvPermissionStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the image on the imageView: the user's photo (or a default one) when valid, an error icon otherwise
     */
    private void setImageResult(AccessValidationResult item, boolean valid) {
        if (valid) {
            if (item.photo != null) {
                // Strips a JPEG or PNG data-URI prefix so only the base64 payload is decoded; any
                // other prefix stays in the string. Base64.decode throws IllegalArgumentException
                // on malformed input, and BitmapFactory.decodeByteArray returns null for bytes it
                // cannot read as an image, which leaves the ImageView empty.
                byte[] imageAsBytes = Base64.decode(item.photo.replace("data:image/jpeg;base64,", "").replace("data:image/png;base64,", "").getBytes(), Base64.DEFAULT);
                ivPhoto.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
            } else {
                ivPhoto.setImageResource(R.drawable.photo_default);
            }
        } else {
            ivPhoto.setImageResource(R.drawable.icon_error);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen returns to the foreground the field is emptied and focused, so
        // typed or key-injected input goes to it.
        etSearchCode.setText("");
        etSearchCode.requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending close so finish() is not called on an activity that is already being
        // destroyed.
        closeHandler.removeCallbacks(closeRunnable);
        super.onDestroy();
    }

    /**
     * Any key press pulls focus back to the search field; returning false leaves the event
     * unconsumed by this method.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("onKeyDown", "keyCode: " + keyCode);
        etSearchCode.requestFocus();
        return false;
    }
}

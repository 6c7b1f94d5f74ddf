/*
 * Runs the access-validation screen, which takes a code from four sources and passes each one to
 * Utils.validateAccess along with the event, session, door and the current in/out direction. The
 * sources are a hardware-scanner text field, a manual entry field, a camera barcode scan and NFC
 * tags. onCreate reads a ValidationBundle from the launching Intent and inflates the layout into
 * the inherited frame. It shows or hides the camera button, toggle, terminate button and help
 * label according to the event's controlWristbands and controlAccreditations flags and the session
 * id. NFC reading goes through NxpNfcLibLite: dispatch is started in onResume and stopped in
 * onPause, and tags arrive via onNewIntent into filterTagRead. The in/out toggle only changes
 * after the user confirms in a dialog, and toggleInOutState holds the confirmed value.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.classic.IMFClassicEV1;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.exceptions.ReaderException;
import com.ralvelor.nfclib.icode.IICodeSLI;
import com.ralvelor.nfclib.icode.IICodeSLIL;
import com.ralvelor.nfclib.icode.IICodeSLIS;
import com.ralvelor.nfclib.icode.IICodeSLIX;
import com.ralvelor.nfclib.icode.IICodeSLIX2;
import com.ralvelor.nfclib.icode.IICodeSLIXL;
import com.ralvelor.nfclib.icode.IICodeSLIXS;
import com.ralvelor.nfclib.ntag.INTAGI2Cplus;
import com.ralvelor.nfclib.ntag.INTag203x;
import com.ralvelor.nfclib.ntag.INTag210;
import com.ralvelor.nfclib.ntag.INTag213215216;
import com.ralvelor.nfclib.ntag.INTag213F216F;
import com.ralvelor.nfclib.ntag.INTagI2C;
import com.ralvelor.nfclib.plus.IPlusSL1;
import com.ralvelor.nfclib.ultralight.IUltralight;
import com.ralvelor.nfclib.ultralight.IUltralightC;
import com.ralvelor.nfclib.ultralight.IUltralightEV1;
import com.ralvelor.nfcliblite.Inxpnfcliblitecallback;
import com.ralvelor.nfcliblite.NxpNfcLibLite;
import com.ralvelor.nfcliblite.cards.IDESFireEV1;
import com.ralvelor.nfcliblite.cards.IPlus;

import java.io.IOException;

import pt.telnotec.accesscontrolapp.BuildConfig;
import pt.telnotec.accesscontrolapp.EnumAppType;
import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Enums;
import pt.telnotec.accesscontrolapp.Models.Session;
import pt.telnotec.accesscontrolapp.Models.ValidationBundle;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.network.NetworkUtils;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ValidationActivity extends BaseActivity {

    /**
     * Set only when the event controls wristbands, and stays null otherwise; onResume and onPause
     * check for null before using it.
     */
    private NxpNfcLibLite libInstance;
    private ValidationBundle validationBundle;

    private EditText etReaderSearchCode;
    private EditText etSearchCodeManual;

    private Button btnTerminateSession;

    private ImageView ivSearch;

    private FloatingActionButton cameraButton;
    private ToggleButton toggleInOut;

    /**
     * The confirmed direction. The toggle's checked state maps to 1 and unchecked maps to 0 in
     * every validateAccess call, so the screen starts with direction 1.
     */
    private boolean toggleInOutState = true;

    private TextView tvActionLabel;

    private String FUNCTION = "ValidationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The bundle holds the event, door, session id and access name that every later validation
        // call reuses.
        validationBundle = (ValidationBundle) getIntent().getSerializableExtra(EnumBundleKeys.VALIDATION.name());

        // Without a bundle, almost every later line would dereference null, so the activity closes
        // and returns before building any views.
        if(validationBundle == null) {
            finish();
            return;
        }
        if (validationBundle.door != null) {

            // Color.parseColor throws IllegalArgumentException on a malformed color string, and
            // the catch lets the screen still build with the default toolbar. A bad color also
            // skips the short description, because it is set later in the same try.
            try {

                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                if (validationBundle.door.doorColor != null) {
                    toolbar.setBackgroundColor(Color.parseColor(validationBundle.door.doorColor));

                }

                if (validationBundle.door.doorShortDesc != null) {

                    TextView tv = (TextView) toolbar.findViewById(R.id.toolbarTextView);
                    tv.setText(validationBundle.door.doorShortDesc);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        // The screen's layout is inflated into the frame provided by BaseActivity, replacing
        // whatever that frame held. All later findViewById calls use this inflated view v.
        View v = inflater.inflate(R.layout.fragment_validation, null, false);
        frame.removeAllViews();
        frame.addView(v);


        // Registering the activity with the NFC library is what lets foreground dispatch in
        // onResume deliver tags to onNewIntent.
        if (validationBundle.event.controlWristbands) {
            libInstance = NxpNfcLibLite.getInstance();
            libInstance.registerActivity(this);
        }

        TextView access_desc = (TextView) v.findViewById(R.id.tv_access_desc);

        if (access_desc != null) {
            access_desc.setText(validationBundle.accessName);
        }

        TextView tv_screentitle = (TextView) v.findViewById(R.id.tv_screen_title);

        // The ACTIVATE_TAG build hides the in/out toggle row and retitles the screen. The toggle
        // itself is still read, and in that build it stays at its default checked state unless the
        // session branch below shows it again.
        if(BuildConfig.APP_TYPE == EnumAppType.ACTIVATE_TAG){
            v.findViewById(R.id.ll_toggle).setVisibility(View.GONE);
            tv_screentitle.setText(getString(R.string.nav_item_activate_tag));

            setNavItemChecked(R.id.nav_activate_tag);
        }else{
            setNavItemChecked(R.id.nav_access_control);
        }

        btnTerminateSession = (Button) v.findViewById(R.id.btn_terminate_session);

        toggleInOut = (ToggleButton) v.findViewById(R.id.toggleInOut);

        etReaderSearchCode = (EditText) v.findViewById(R.id.et_reader_code_search);
        etSearchCodeManual = (EditText) v.findViewById(R.id.et_code_search_manual);
        etReaderSearchCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                boolean handled = false;
                // Fires on the IME search action or on a hardware Enter key-down. An input device
                // that types a code and then presses Enter submits here without touching the
                // screen. Empty input is ignored.
                if (etReaderSearchCode.getText().length() > 0 && (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    // Codes from this field are always sent as a barcode SCAN, with the direction
                    // read from the toggle at submit time.
                    Utils.validateAccess(ValidationActivity.this, validationBundle.event, etReaderSearchCode.getText().toString(), validationBundle.sessionId,
                            validationBundle.door, toggleInOut.isChecked() ? 1 : 0,
                            Enums.ScanType.SCAN, Enums.TagType.BARCODE, false);
                    // The field is cleared after each submit so the next scanned code does not get
                    // appended to the previous one.
                    etReaderSearchCode.setText("");
                    handled = true;
                }
                return handled;
            }
        });


        etSearchCodeManual.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                boolean handled = false;
                // Unlike the reader field, only the IME search action triggers here, so a hardware
                // Enter on this field does nothing.
                if (etSearchCodeManual.getText().length() > 0 && actionId == EditorInfo.IME_ACTION_SEARCH) {

                    //Hide keyboard and perform search
                    searchManualTag();
                    handled = true;
                }
                return handled;
            }
        });


        ivSearch = (ImageView) v.findViewById(R.id.iv_search);
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search icon does nothing on an empty field, which matches the length check
                // in the editor listener.
                if (etSearchCodeManual.getText().length() != 0) {
                    searchManualTag();
                }
            }
        });

        // The listener is removed while the initial state is set so that this programmatic
        // setChecked cannot open the confirmation dialog.
        toggleInOut.setOnCheckedChangeListener(null);
        toggleInOut.setChecked(toggleInOutState);
        toggleInOut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                // Any click makes the checked state differ from the confirmed state. Programmatic
                // changes made below end up equal to it and are ignored.
                if (toggleInOutState != isChecked) {

                    // The visual toggle reverts immediately. Example: state true, user unchecks,
                    // so isChecked is false. setChecked(true) re-enters this listener with true,
                    // which equals the state and is skipped. Only a positive answer then commits
                    // false.
                    toggleInOut.setChecked(!isChecked);

                    AlertDialog.Builder builder = new AlertDialog.Builder(ValidationActivity.this);
                    builder.setCancelable(false);

                    final String state;

                    if (isChecked)
                        state = getString(R.string.switch_on_plural);
                    else
                        state = getString(R.string.switch_off_plural);

                    builder.setTitle(getString(R.string.switch_in_out_title))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(getString(R.string.switch_in_out_msg) + " " + state + "?")
                            .setPositiveButton(getString(R.string.switch_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The state is updated before setChecked, so the listener call
                                    // this triggers sees equal values and does not reopen the
                                    // dialog.
                                    toggleInOutState = isChecked;
                                    toggleInOut.setChecked(toggleInOutState);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(getString(R.string.switch_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The toggle was already reverted above, so this setChecked
                                    // normally changes nothing and fires no listener.
                                    toggleInOut.setChecked(!isChecked);
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        // One integrator is created here and reused by every camera-button click. Its result is
        // delivered back through onActivityResult.
        final IntentIntegrator integrator = new IntentIntegrator(this);
        cameraButton = (FloatingActionButton) v.findViewById(R.id.fab);
        // The camera scan is offered only when the event controls barcode accreditations.
        // Otherwise the button is hidden and never gets a listener.
        if (validationBundle.event.controlAccreditations) {
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    integrator.setCaptureActivity(CaptureActivityPortrait.class);
                    integrator.setOrientationLocked(false);
                    integrator.initiateScan(CaptureActivityPortrait.BARCODE_FORMATS);
                }
            });

            cameraButton.setVisibility(View.VISIBLE);
        } else {
            cameraButton.setVisibility(View.GONE);
        }

        // Sessions with an id at or above this threshold get a terminate button instead of the
        // in/out toggle. The toggle is hidden but still read, so its last state is used as the
        // direction.
        if (validationBundle.sessionId >= 1000000000) {

            btnTerminateSession.setVisibility(View.VISIBLE);
            toggleInOut.setVisibility(View.GONE);
            btnTerminateSession.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(ValidationActivity.this);
                    builder.setCancelable(false);

                    builder.setTitle(getString(R.string.switch_in_out_title))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(getString(R.string.terminate_session_msg))
                            .setPositiveButton(getString(R.string.switch_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // The dialog is dismissed before the network call starts, so
                                    // the progress dialog shown by terminateSession is the only
                                    // one on screen.
                                    terminateSession();
                                }
                            })
                            .setNegativeButton(getString(R.string.switch_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

        } else {
            btnTerminateSession.setVisibility(View.GONE);
            toggleInOut.setVisibility(View.VISIBLE);
        }

        tvActionLabel = (TextView) v.findViewById(R.id.tv_action_label);
        // The help label reflects which input types are enabled: both, barcode only, NFC only, or
        // none, in which case it is blank.
        if (validationBundle.event.controlAccreditations && validationBundle.event.controlWristbands) {
            tvActionLabel.setText(R.string.actionLabel);
        } else if (validationBundle.event.controlAccreditations) {
            tvActionLabel.setText(R.string.actionLabel_only_barcode);
        } else if (validationBundle.event.controlWristbands) {
            tvActionLabel.setText(R.string.actionLabel_only_nfc);
        } else {
            tvActionLabel.setText("");
        }

    }

    /**
     * Chooses the tag type for a manual code from the event's configuration. It asks the user only
     * when both types are allowed, and shows an error toast when neither is.
     */
    private void searchManualTag() {

        //Hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden first so the choice dialog or the validation result is not
        // covered by it.
        imm.hideSoftInputFromWindow(etSearchCodeManual.getWindowToken(), 0);

        if (validationBundle.event.controlAccreditations && validationBundle.event.controlWristbands) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.choose_tag_type)
                    .setItems(R.array.tag_type, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int position) {

                            dialog.dismiss();

                            // The dialog lists the R.array.tag_type items. Position 0 sends the
                            // code as NFC and any other position sends it as BARCODE. The text is
                            // read when the item is clicked, not when the dialog opened.
                            if (position == 0) {
                                Utils.validateAccess(ValidationActivity.this, validationBundle.event, etSearchCodeManual.getText().toString(), validationBundle.sessionId,
                                        validationBundle.door, !toggleInOut.isChecked() ? 0 : 1,
                                        Enums.ScanType.MANUAL, Enums.TagType.NFC, false);
                            } else {
                                Utils.validateAccess(ValidationActivity.this, validationBundle.event, etSearchCodeManual.getText().toString(), validationBundle.sessionId,
                                        validationBundle.door, !toggleInOut.isChecked() ? 0 : 1,
                                        Enums.ScanType.MANUAL, Enums.TagType.BARCODE, false);
                            }

                        }
                    });
            builder.create().show();

        } else if (validationBundle.event.controlAccreditations) {
            Utils.validateAccess(ValidationActivity.this, validationBundle.event, etSearchCodeManual.getText().toString(), validationBundle.sessionId,
                    validationBundle.door, !toggleInOut.isChecked() ? 0 : 1,
                    Enums.ScanType.MANUAL, Enums.TagType.BARCODE, false);
        } else if (validationBundle.event.controlWristbands) {

            Utils.validateAccess(ValidationActivity.this, validationBundle.event, etSearchCodeManual.getText().toString(), validationBundle.sessionId,
                    validationBundle.door, !toggleInOut.isChecked() ? 0 : 1,
                    Enums.ScanType.MANUAL, Enums.TagType.NFC, false);

        } else {

            Toast.makeText(ValidationActivity.this, R.string.error_event_config_no_access_type, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Ends the current session on the server. With no internet connection the method returns
     * without any message or request.
     */
    private void terminateSession() {
        if (NetworkUtils.checkInternetConnection(this)) {

            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading));
            progress.show();

            // The stored access token is sent as a Bearer header. If nothing is stored, the header
            // is just "Bearer ".
            String auth = "Bearer " + Preferences.getString(this, Preferences.ACCESS_TOKEN, "");
            Session session = new Session(validationBundle.event.eventId, validationBundle.sessionId);

            final Call<Session> call = MemoryData.getInstance().getApi().endSession(auth, session);
            // enqueue runs the request asynchronously, and Retrofit delivers onResponse and
            // onFailure on the Android main thread, so touching the progress dialog and showing
            // toasts there works.
            call.enqueue(new Callback<Session>() {
                @Override
                public void onResponse(Call<Session> call, Response<Session> response) {

                    // The progress dialog is dismissed on every outcome, success, HTTP error or
                    // failure, so it never stays on screen.
                    progress.dismiss();

                    if (response.isSuccessful()) {

                        // Only the FULL build navigates away after success. It starts
                        // ChooseAccessActivity with CLEAR_TASK, which removes this activity, and
                        // passes the event along. Other builds stay on this screen.
                        if(BuildConfig.APP_TYPE == EnumAppType.FULL) {
                            Intent myIntent = new Intent(ValidationActivity.this, ChooseAccessActivity.class);
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            myIntent.putExtra(EnumBundleKeys.EVENT.name(), validationBundle.event);

                            startActivity(myIntent);
                        }

                    } else {

                        // A 401 is treated as an expired login and sends the user to the login
                        // screen. Every other error code only shows a toast.
                        if (response.code() == 401) {
                            Utils.gotToLogin(ValidationActivity.this);
                        } else {

                            Toast.makeText(ValidationActivity.this, R.string.errorAddingSession, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<Session> call, Throwable t) {
                    progress.dismiss();
                    Toast.makeText(ValidationActivity.this, R.string.errorAddingSession, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onResume() {

        // Foreground dispatch is started before super.onResume, and only when the NFC library was
        // registered in onCreate.
        Utils.logMessage("onResume");
        if (libInstance != null) {
            libInstance.startForeGroundDispatch();
        }
        super.onResume();

        // Both inputs are cleared and focus goes to the reader field, so a code typed by a scanner
        // after returning lands there.
        etSearchCodeManual.setText("");
        etReaderSearchCode.setText("");
        etReaderSearchCode.requestFocus();
    }

    @Override
    public void onPause() {
        Utils.logMessage("onPause");
        if (libInstance != null) {
            // Dispatch must be stopped while paused, matching the start in onResume.
            libInstance.stopForeGroundDispatch();
        }
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // parseActivityResult returns null for results that are not from the barcode scanner, and
        // those go to super. A non-null result with null contents means the scan was cancelled,
        // and nothing is validated.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanningResult != null) {
            //we have a result
            if (scanningResult.getContents() != null) {

                // The only validateAccess call in this class that passes true as the last
                // argument. The reader field, manual entry and NFC paths all pass false.
                Utils.validateAccess(ValidationActivity.this, validationBundle.event, scanningResult.getContents(), validationBundle.sessionId,
                        validationBundle.door, toggleInOut.isChecked() ? 1 : 0,
                        Enums.ScanType.SCAN, Enums.TagType.BARCODE, true);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

        // NFC tags delivered by foreground dispatch arrive here, and they are filtered before the
        // base class handles the intent.
        filterTagRead(intent);
        super.onNewIntent(intent);
    }

    /**
     * Hands the intent to the NFC library, which calls back the one method matching the detected
     * card family. Only MIFARE Classic, Classic EV1, Ultralight EV1 and unrecognised tags produce
     * a UID for validation. Every other family shows a "not implemented" toast with the
     * implementing class name.
     */
    public void filterTagRead(Intent intent) {
        try {
            libInstance.filterIntent(intent, new Inxpnfcliblitecallback() {
                @Override
                public void onUltraLightCardDetected(IUltralight tag) {
                    tagNotImplemented(tag.getClass().getName());
                }

                @Override
                public void onClassicCardDetected(IMFClassic tag) {

                    try {
                        // The reader must be connected before getUID is called. If connect or the
                        // read throws ReaderException, nothing is validated, but the "Tag read"
                        // log line below still runs.
                        tag.getReader().connect();
                        byte[] id = tag.getUID();
                        onNfcTagRead(id);

                    } catch (ReaderException e) {
                        e.printStackTrace();
                    }

                    Utils.logMessage("Tag read: IMFClassic");
                }

                @Override
                public void onClassicEV1CardDetected(IMFClassicEV1 tag) {
                    try {
                        tag.getReader().connect();
                        byte[] id = tag.getUID();
                        onNfcTagRead(id);


                    } catch (ReaderException e) {
                        e.printStackTrace();
                    }
                    Utils.logMessage("Tag read: IMFClassicEV1");
                }

                @Override
                public void onDESFireCardDetected(IDESFireEV1 tag) {
                    tagNotImplemented(tag.getClass().getName());
                }

                @Override
                public void onUltraLightEV1CardDetected(IUltralightEV1 tag) {

                    try {
                        tag.getReader().connect();
                        byte[] id = tag.getUID();
                        // The originality check result is only logged. A failing check does not
                        // stop the UID from being validated, while an IOException from the check
                        // skips validation.
                        boolean b = tag.doOriginalityCheck();
                        Utils.logMessage("Tag read original=" + b);

                        onNfcTagRead(id);
                    } catch (ReaderException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Utils.logMessage("Tag read: IUltralightEV1");
                }

                @Override
                public void onUltraLightCCardDetected(IUltralightC iUltralightC) {
                    tagNotImplemented(iUltralightC.getClass().getName());
                }

                @Override
                public void onPlusCardDetected(IPlus tag) {
                    tagNotImplemented(tag.getClass().getName());
                }

                @Override
                public void onNTag203xCardDetected(INTag203x inTag203x) {
                    tagNotImplemented(inTag203x.getClass().getName());
                }

                @Override
                public void onNTag210CardDetected(INTag210 inTag210) {
                    tagNotImplemented(inTag210.getClass().getName());
                }

                @Override
                public void onNTag213215216CardDetected(INTag213215216 inTag213215216) {
                    tagNotImplemented(inTag213215216.getClass().getName());
                }

                @Override
                public void onNTag213F216FCardDetected(INTag213F216F inTag213F216F) {
                    tagNotImplemented(inTag213F216F.getClass().getName());
                }

                @Override
                public void onNTagI2CCardDetected(INTagI2C inTagI2C) {
                    tagNotImplemented(inTagI2C.getClass().getName());
                }

                @Override
                public void onNTagI2CplusCardDetected(INTAGI2Cplus i2Cplus) {
                    tagNotImplemented(i2Cplus.getClass().getName());
                }

                @Override
                public void onICodeSLIDetected(IICodeSLI iiCodeSLI) {
                    tagNotImplemented(iiCodeSLI.getClass().getName());
                }

                @Override
                public void onICodeSLISDetected(IICodeSLIS iiCodeSLIS) {
                    tagNotImplemented(iiCodeSLIS.getClass().getName());
                }

                @Override
                public void onICodeSLILDetected(IICodeSLIL iiCodeSLIL) {
                    tagNotImplemented(iiCodeSLIL.getClass().getName());
                }

                @Override
                public void onICodeSLIXDetected(IICodeSLIX iiCodeSLIX) {
                    tagNotImplemented(iiCodeSLIX.getClass().getName());
                }

                @Override
                public void onICodeSLIXSDetected(IICodeSLIXS iiCodeSLIXS) {
                    tagNotImplemented(iiCodeSLIXS.getClass().getName());
                }

                @Override
                public void onICodeSLIXLDetected(IICodeSLIXL iiCodeSLIXL) {
                    tagNotImplemented(iiCodeSLIXL.getClass().getName());
                }

                @Override
                public void onPlusSL1CardDetected(IPlusSL1 iPlusSL1) {
                    tagNotImplemented(iPlusSL1.getClass().getName());
                }

                @Override
                public void onICodeSLIX2Detected(IICodeSLIX2 iiCodeSLIX2) {
                    tagNotImplemented(iiCodeSLIX2.getClass().getName());
                }

                @Override
                public void onCardNotSupported(Tag tag) {

                    Utils.logMessage("Tag read: onCardNotSupported");

                    // For tags the library does not recognise, the raw Android tag id is used, so
                    // these still get validated as NFC codes.
                    onNfcTagRead(tag.getId());
                }
            });
        } catch (CloneDetectedException e) {
            // A CloneDetectedException thrown during filtering skips every callback for this tag.
            // Nothing is validated, and the exception message is shown in a toast.
            e.printStackTrace();
            Toast.makeText(this, "CLONED CARD! " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Converts the UID to hex and submits it as an NFC SCAN, using the toggle's current state as
     * the direction.
     */
    private void onNfcTagRead(byte[] id) {

        String uid = byteArrayToHexString(id);
        Utils.logMessage("Tag read: uid=" + uid);
        Utils.validateAccess(ValidationActivity.this, validationBundle.event, uid, validationBundle.sessionId,
                validationBundle.door, toggleInOut.isChecked() ? 1 : 0,
                Enums.ScanType.SCAN, Enums.TagType.NFC, false);
    }

    /**
     * Builds a lowercase hex string with two characters per byte. Example: {0x0A, (byte)0xFF}
     * gives "0aff". An empty array gives "".
     */
    private static String byteArrayToHexString(byte[] b) {
        int len = b.length;
        StringBuffer data = new StringBuffer();
        int i;
        for (int j = 0; j < len; j++) {
            // Masking with 0xFF turns negative Java bytes into 0–255. Without it, (byte)0xFF would
            // print as "ffffffff".
            i = b[j] & 0xFF;
            // Values below 16 produce a single hex digit, so a leading zero keeps every byte
            // exactly two characters wide. For example, 0x0A becomes "0a", not "a".
            if (i < 16) {
                data.append("0");
            }
            data.append(Integer.toHexString(i));
        }
        return data.toString();
    }

    private void tagNotSupported() {
        Toast.makeText(this, "TAG NOT SUPPORTED ", Toast.LENGTH_LONG).show();
    }

    private void tagNotImplemented(String tech) {
        // The technology name is the runtime class of the library's tag object, which helps show
        // which card family was presented.
        Toast.makeText(this, "TAG NOT IMPLEMENTED WITH TYPE:  " + tech, Toast.LENGTH_LONG).show();
    }

    /*
        Prevents losing focus, ensuring scanner always works
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.i("onKeyDown", "keyCode: " + keyCode);
        // Focus is pulled back to the reader field on every key press, before the key is handled
        // by super.
        etReaderSearchCode.requestFocus();
        return super.onKeyDown(keyCode, event);
    }

}

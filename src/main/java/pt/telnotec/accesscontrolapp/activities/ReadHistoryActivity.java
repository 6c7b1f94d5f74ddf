/*
 * Looks up a tag's data and access history for one event. The tag code comes from typed input, a
 * camera barcode scan or an NFC read. The event arrives as an intent extra, and the screen closes
 * at once without it; NFC is set up only when that event controls wristbands. Each input path ends
 * in getTagDataAndHistory, which calls the API with the stored bearer token. It then opens
 * ReadHistoryResultActivity with the result, or returns to login on a 401. onResume and onPause
 * start and stop NFC foreground dispatch around the activity's time in front.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.Event;
import pt.telnotec.accesscontrolapp.Models.TagDataAndHistory;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.network.NetworkUtils;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReadHistoryActivity extends BaseActivity {

    private FloatingActionButton cameraButton;
    /**
     * Assigned only when the event controls wristbands; otherwise it stays null, which onResume
     * and onPause check before using it.
     */
    private NxpNfcLibLite libInstance;
    private String FUNCTION = "ReadHistoryActivity";
    /**
     * Taken from the launching intent. Its eventId goes into every history request, and its
     * controlWristbands flag decides whether NFC is set up.
     */
    private Event event;
    private EditText etSearchCode;
    private ImageView ivSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        event = (Event)getIntent().getSerializableExtra(EnumBundleKeys.EVENT.name());
        // finish() followed by return stops onCreate before any view is built. This lets the rest
        // of onCreate read event without another null check.
        if(event == null){
            finish();
            return;
        }
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView = inflater.inflate(R.layout.fragment_read_history, null, false);
        frame.removeAllViews();
        frame.addView(contentView);
        //check nfc stuff.. only if event has wristbands
        if(event.controlWristbands){
            libInstance = NxpNfcLibLite.getInstance();
            libInstance.registerActivity(this);
        }
        etSearchCode = (EditText) contentView.findViewById(R.id.et_code_search);
        ivSearch = (ImageView) contentView.findViewById(R.id.iv_search);
        etSearchCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Searches only when the field has text and the action is the IME search action or
                // an Enter key press. Checking ACTION_DOWN keeps the key-up from searching a
                // second time. && binds tighter than ||, so the key checks run only when the
                // KeyEvent is non-null. The parameter named event here hides the Event field.
                if (etSearchCode.getText().length() > 0
                        && (actionId == EditorInfo.IME_ACTION_SEARCH
                        || event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    searchManualTag();
                    return true;
                }
                return false;
            }
        });

        /**
         * Search by click
         */
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etSearchCode.getText().length() != 0) {
                    searchManualTag();
                }
            }
        });
        // One integrator is built per onCreate and reused for every scan; its result comes back
        // through onActivityResult.
        final IntentIntegrator integrator = new IntentIntegrator(this);
        cameraButton = (FloatingActionButton) contentView.findViewById(R.id.fab);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                integrator.setCaptureActivity(CaptureActivityPortrait.class);
                integrator.setOrientationLocked(false);
                integrator.initiateScan(CaptureActivityPortrait.BARCODE_FORMATS);
            }
        });
        setNavItemChecked(R.id.nav_read_history);
    }

    /**
     * Closes the keyboard and shows the tag-type list. The search field is read when an entry is
     * tapped, not when the dialog opens.
     */
    private void searchManualTag(){
        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearchCode.getWindowToken(), 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(R.string.choose_tag_type)
                .setItems(R.array.tag_type, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        if(position == 0){
                            getTagDataAndHistory(etSearchCode.getText().toString());
                        } else {
                            getTagDataAndHistory(etSearchCode.getText().toString());
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Called by the manual search, the scan result and the Ultralight EV1 NFC callback. Without a
     * connection it returns without showing anything.
     */
    public void getTagDataAndHistory(final String tagCode){
        if(NetworkUtils.checkInternetConnection(ReadHistoryActivity.this)){
            final ProgressDialog progress = new ProgressDialog(ReadHistoryActivity.this);
            progress.setMessage(getString(R.string.loading));
            progress.show();
            // Sends the token saved at login as a bearer Authorization header, falling back to the
            // empty default when none is stored.
            String authorization = "Bearer " + Preferences.getString(this, Preferences.ACCESS_TOKEN, "");
            Call<TagDataAndHistory> call = MemoryData.getInstance().getApi().getTagDataAndHistory(authorization, event.eventId, tagCode);
            call.enqueue(new Callback<TagDataAndHistory>() {
                @Override
                public void onResponse(Call<TagDataAndHistory> call, Response<TagDataAndHistory> response) {
                    progress.dismiss();
                    Utils.logToFile(FUNCTION, "getTagDataAndHistory success for tagCode=" + tagCode);
                    // 401 is the only status handled separately; every other status goes to the
                    // result screen with response.body().
                    if(response.code() == 401){
                        Utils.gotToLogin(ReadHistoryActivity.this);
                    } else {
                        //if response.code is error... response is null...
                        ReadHistoryResultActivity.newInstance(ReadHistoryActivity.this, response.body(), tagCode, event.eventId);
                    }
                }

                @Override
                public void onFailure(Call<TagDataAndHistory> call, Throwable t) {
                    progress.dismiss();
                    // A failed call still opens the result screen, passing null data together with
                    // the tag code and event id.
                    Utils.logToFile(FUNCTION, "getTagDataAndHistory failure for tagCode=" + tagCode);
                    //response is null here...
                    ReadHistoryResultActivity.newInstance(ReadHistoryActivity.this, null, tagCode, event.eventId);
                }
            });
        }
    }

    @Override
    public void onResume() {
        Utils.logMessage("onResume");
        // Dispatch is started before super.onResume and stopped before super.onPause, so NFC
        // intents reach onNewIntent only between the two.
        if (libInstance != null) {
            libInstance.startForeGroundDispatch();
        }
        super.onResume();
        // Cleared and refocused on every resume, including returns from the scanner or the result
        // screen, so the next code starts from an empty field.
        etSearchCode.setText("");
        etSearchCode.requestFocus();
    }

    @Override
    public void onPause() {
        Utils.logMessage("onPause");
        if (libInstance != null) {
            libInstance.stopForeGroundDispatch();
        }
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for requests the scanner did not start, and those go to
        // super. A cancelled scan gives a result with null contents and is ignored.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                getTagDataAndHistory(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The intent is not stored with setIntent, so getIntent() still returns the one carrying
        // the event.
        filterTagRead(intent);
        super.onNewIntent(intent);
    }

    /**
     * Passes the NFC intent to the library, which reports the detected card type through the
     * callback. Only Ultralight EV1 leads to a lookup. The Ultralight, Classic, Classic EV1 and
     * DESFire callbacks do nothing, and every other type, unrecognised tags included, shows the
     * not-supported toast.
     */
    public void filterTagRead(Intent intent) {

        try {
            libInstance.filterIntent(intent, new Inxpnfcliblitecallback() {
                @Override
                public void onUltraLightCardDetected(IUltralight iUltralight) {
                    //empty
                }

                @Override
                public void onClassicCardDetected(IMFClassic iMFClassic) {
                    //empty
                }

                @Override
                public void onClassicEV1CardDetected(IMFClassicEV1 iMFClassicEV1) {
                    //empty
                }

                @Override
                public void onDESFireCardDetected(IDESFireEV1 iDESFireEV1) {
                    //empty
                }

                @Override
                public void onUltraLightEV1CardDetected(IUltralightEV1 ultralightEV1) {
                    try {
                        // A failed connect is only printed, and the UID read below is still
                        // attempted.
                        ultralightEV1.getReader().connect();
                    } catch (ReaderException r) {
                        r.printStackTrace();
                    }

                    try {
                        Utils.logMessage("Tag read: IUltralightEV1");
                        byte[] card_uid = ultralightEV1.getUID();
                        // The UID becomes the tag code as lowercase hex; for example, the bytes
                        // 0x04, 0xA1 give "04a1".
                        String uid = byteArrayToHexString(card_uid);
                        Utils.logMessage("Tag read: uid=" + uid);
                        // The originality result is only logged and does not stop the lookup.
                        boolean card_originalty = ultralightEV1.doOriginalityCheck();
                        Utils.logMessage("Tag read original=" + card_originalty);
                        //this is tag code
                        getTagDataAndHistory(uid);
                    } catch (IOException e) {
                        // An IOException from the UID read or the originality check skips the
                        // lookup, leaving only a stack trace.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onUltraLightCCardDetected(IUltralightC iUltralightC) {
                    tagNotSuported();
                }

                @Override
                public void onPlusCardDetected(IPlus iPlus) {
                    tagNotSuported();
                }

                @Override
                public void onNTag203xCardDetected(INTag203x iNTag203x) {
                    tagNotSuported();
                }

                @Override
                public void onNTag210CardDetected(INTag210 iNTag210) {
                    tagNotSuported();
                }

                @Override
                public void onNTag213215216CardDetected(INTag213215216 iNTag213215216) {
                    tagNotSuported();
                }

                @Override
                public void onNTag213F216FCardDetected(INTag213F216F iNTag213F216F) {
                    tagNotSuported();
                }

                @Override
                public void onNTagI2CCardDetected(INTagI2C iNTagI2C) {
                    tagNotSuported();
                }

                @Override
                public void onNTagI2CplusCardDetected(INTAGI2Cplus iNTAGI2Cplus) {
                    tagNotSuported();
                }

                @Override
                public void onICodeSLIDetected(IICodeSLI iICodeSLI) {
                    tagNotSuported();
                }

                @Override
                public void onICodeSLISDetected(IICodeSLIS iICodeSLIS) {
                    tagNotSuported();
                }

                @Override
                public void onICodeSLILDetected(IICodeSLIL iICodeSLIL) {
                    tagNotSuported();
                }

                @Override
                public void onICodeSLIXDetected(IICodeSLIX iICodeSLIX) {
                    tagNotSuported();
                }

                @Override
                public void onICodeSLIXSDetected(IICodeSLIXS iICodeSLIXS) {
                    tagNotSuported();
                }

                @Override
                public void onICodeSLIXLDetected(IICodeSLIXL iICodeSLIXL) {
                    tagNotSuported();
                }

                @Override
                public void onPlusSL1CardDetected(IPlusSL1 iPlusSL1) {
                    tagNotSuported();
                }

                @Override
                public void onICodeSLIX2Detected(IICodeSLIX2 iICodeSLIX2) {
                    tagNotSuported();
                }

                @Override
                public void onCardNotSupported(Tag tag) {
                    tagNotSuported();
                }
            });
        } catch (CloneDetectedException e) {
            e.printStackTrace();
            // A clone detected while filtering is shown as a short toast with the exception
            // message, and no lookup runs.
            Toast.makeText(this, "CLONED CARD! " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private static String byteArrayToHexString(byte[] inarray) {
        // Lowercase hex, two digits per byte
        StringBuffer out = new StringBuffer();
        for (byte b : inarray) {
            // Masking with 0xff turns a signed byte into 0..255, so (byte) -1 becomes 255 and
            // prints "ff" rather than "ffffffff".
            int in = b & 0xff;
            // Values below 16 get a leading zero, so 0x0A prints "0a" rather than "a". An empty
            // array yields an empty string.
            if (in < 16) {
                out.append("0");
            }
            out.append(Integer.toHexString(in));
        }
        return out.toString();
    }
    /**
     * Shared by every card-type callback that this screen does not read.
     */
    private void tagNotSuported() {
        Toast.makeText(this, "TAG NOT SUPPORTED ", Toast.LENGTH_SHORT).show();
    }

    /**
     * Any key that no view consumed pulls focus back to the search field. The key is then passed
     * to super, so default handling such as the back key still applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle key press
        Log.i("onKeyDown", "keyCode: "+keyCode);
        // Focus moves before super runs, so keys after this one go to the search field.
        etSearchCode.requestFocus();
        return super.onKeyDown(keyCode, event);
    }
}

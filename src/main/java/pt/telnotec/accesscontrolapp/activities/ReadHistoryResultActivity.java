/*
 * Shows the outcome of reading one tag: its user's name and photo, and a coloured list of its
 * access history. newInstance packs a TagDataAndHistory, the tag code and the event id into the
 * intent, and onCreate unpacks them. onCreate then binds the views and calls parseResult, which
 * turns the server status into one of three screen states. The reset button asks for confirmation
 * and then calls clearTagDataAndLogs, which on success chains into getTagDataAndHistory. Both
 * network methods end by relaunching this activity with fresh data, or with null data to show the
 * error state, and both send the user to login on a 401.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pt.telnotec.accesscontrolapp.Models.TagDataAndHistory;
import pt.telnotec.accesscontrolapp.Models.TagHistory;
import pt.telnotec.accesscontrolapp.Models.TagUser;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.network.NetworkUtils;
import pt.telnotec.accesscontrolapp.network.StatusCodes;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReadHistoryResultActivity extends AppCompatActivity {

    /**
     * Extra keys shared by newInstance, which writes them, and onCreate, which reads them; they
     * must stay in step.
     */
    private static final String ARG_PARAM1 = "tag_history_info";
    private static final String ARG_PARAM2 = "tag_code";
    private static final String ARG_PARAM3 = "event_id";
    private String FUNCTION = "ReadHistoryResultActivity";
    private TagDataAndHistory tagDataAndHistory;
    private String tagCode;
    /**
     * Stays null when the intent has no extras; otherwise it is the event id extra, or 0 if that
     * extra is missing. It is sent with both API calls.
     */
    private Integer eventId;
    private Button btnOk;
    private Button btnCleanTag;
    private TextView tvPermissionStatus;
    private ImageView ivPhoto;
    private TextView tvTagCode;
    private TextView tvName;
    private TextView tvLogs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_read_history_result);

        // With no extras, all three fields stay null, and parseResult then shows the generic error
        // state because tagDataAndHistory is null.
        if (getIntent().getExtras() != null) {
            this.tagDataAndHistory = (TagDataAndHistory) getIntent().getSerializableExtra(ARG_PARAM1);
            this.tagCode = getIntent().getStringExtra(ARG_PARAM2);
            this.eventId = getIntent().getIntExtra(ARG_PARAM3, 0);
        }

        this.btnOk = (Button) findViewById(R.id.btn_Ok);
        this.btnCleanTag = (Button) findViewById(R.id.btn_clean_tag);
        this.tvPermissionStatus = (TextView) findViewById(R.id.tv_permission_status);
        this.ivPhoto = (ImageView) findViewById(R.id.iv_photo);
        this.tvTagCode = (TextView) findViewById(R.id.tv_tag_code);
        this.tvName = (TextView) findViewById(R.id.tv_name);
        this.tvLogs = (TextView) findViewById(R.id.tv_logs);

        this.btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReadHistoryResultActivity.this.onBackPressed();
            }
        });

        this.btnCleanTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(ReadHistoryResultActivity.this);
                // Not cancelable, so the dialog closes only through one of its two buttons.
                builder.setCancelable(false);
                builder
                        .setTitle("Reset Tag")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage("Tem a certeza que deseja remover o estado dos acessos, dados de utilizador e histórico associados a esta tag?")
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Nothing visible happens here when there is no internet
                                // connection, because clearTagDataAndLogs only acts when a
                                // connection is reported.
                                ReadHistoryResultActivity.this.clearTagDataAndLogs();

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });


                Dialog dialog = builder.create();
                dialog.show();

            }
        });

        // Must run after the views are bound above, because it writes into every one of them.
        parseResult();
    }

    /**
     * Starts the activity rather than returning an instance. The network callbacks below also use
     * it to reopen this screen with new data.
     */
    public static void newInstance(Context ctx, TagDataAndHistory tagDataAndHistory, String tagCode, Integer eventId) {
        Intent intent = new Intent(ctx, ReadHistoryResultActivity.class);
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, tagDataAndHistory);
        args.putString(ARG_PARAM2, tagCode);
        args.putInt(ARG_PARAM3, eventId);
        intent.putExtras(args);
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing instance of this activity in the task is
        // finished and a new one is created, so relaunching from the callbacks replaces this
        // screen instead of stacking copies.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(intent);
    }

    /**
     * Picks a screen state from tagDataAndHistory. Null data gives a generic error with the reset
     * button hidden. Otherwise the server status is mapped through StatusCodes: SUCCESS fills in
     * the name, photo and history, TAG_NOT_IN_DATABASE shows a not-found message, and any other
     * status shows the generic error.
     */
    private void parseResult() {

        this.tvTagCode.setText(tagCode);

        // Null arrives when the intent had no extras, when a network call failed, or when a
        // non-2xx response gave Retrofit a null body.
        if (this.tagDataAndHistory == null) {

            this.tvName.setText("");
            this.tvLogs.setText("");
            this.btnCleanTag.setVisibility(View.GONE);
            this.ivPhoto.setImageResource(android.R.drawable.ic_dialog_alert);
            this.tvPermissionStatus.setText(getString(R.string.generic_error_reading));
            this.tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);
            this.tvPermissionStatus.setVisibility(View.VISIBLE);

        } else {

            // Resets the name, logs and photo first, so every status case starts from the same
            // blank defaults.
            this.tvName.setText("");
            this.tvLogs.setText("");
            this.ivPhoto.setImageResource(R.drawable.photo_default);

            StatusCodes code = StatusCodes.getStatusCode(this.tagDataAndHistory.status);

            switch (code) {

                case SUCCESS:

                    // This placeholder name stays unless a "Nome" field is found. If there are
                    // several such fields, the last one wins; the same holds for "Foto".
                    this.tvName.setText("Não registado");
                    for (TagUser.UserData userData : this.tagDataAndHistory.userData.userDataList) {
                        if (userData.fieldname.equals("Foto")) {
                            // Removes a JPEG or PNG data-URI prefix so only the Base64 payload is
                            // decoded. For example, "data:image/png;base64,XYZ" becomes "XYZ".
                            byte[] imageAsBytes = Base64.decode(userData.value.replace("data:image/jpeg;base64,", "")
                                    .replace("data:image/png;base64,", "").getBytes(), Base64.DEFAULT);
                            // BitmapFactory.decodeByteArray returns null when the bytes are not a
                            // decodable image.
                            this.ivPhoto.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
                        } else if (userData.fieldname.equals("Nome")) {
                            this.tvName.setText(userData.value);
                        }
                    }

                    for (TagHistory tagHistory : this.tagDataAndHistory.tagHistoryList) {

                        // Starts as the raw server string, so if parsing fails the entry still
                        // shows the original timestamp.
                        String timeStamp = tagHistory.timestamp;
                        try {
                            // The server format carries milliseconds and the year. The display
                            // format below keeps only day, month and time.
                            SimpleDateFormat sdfServer = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                            Date date = sdfServer.parse(tagHistory.timestamp);

                            SimpleDateFormat sdfApp = new SimpleDateFormat("dd-MM HH:mm:ss");
                            timeStamp = sdfApp.format(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        StringBuilder sb = new StringBuilder();
                        // Entries whose status is exactly "000" are drawn in green, and every
                        // other status in red.
                        if (tagHistory.status.equals("000")) {
                            sb.append("<p><font color=\"#007F00\">->");
                        } else {
                            sb.append("<p><font color=\"#FF0000\">->");
                        }
                        // The operation and status description are always shown in bold. The door
                        // and the user are added only when present.
                        sb.append(timeStamp + ": <b>" + tagHistory.operation + "</b> com <b>" + tagHistory.statusDescription + "</b>");

                        if (tagHistory.doorName != null) {
                            sb.append(" na porta: " + tagHistory.doorName);
                        }

                        if (tagHistory.systemUser != null) {
                            sb.append(" efectuada(o) por: " + tagHistory.systemUser);
                        }

                        sb.append("</font></p>\n");

                        // fromHtml turns the markup into styled text. Appending builds the log in
                        // list order on top of the cleared text set above.
                        this.tvLogs.append(Html.fromHtml(sb.toString()));
                    }

                    // On success the status banner is hidden, because the name, photo and history
                    // say everything.
                    this.tvPermissionStatus.setVisibility(View.GONE);
                    break;

                case TAG_NOT_IN_DATABASE:

                    this.tvName.setVisibility(View.GONE);
                    this.btnCleanTag.setVisibility(View.GONE);
                    this.ivPhoto.setImageResource(android.R.drawable.ic_dialog_alert);

                    this.tvPermissionStatus.setText("Utilizador não encontrado");
                    this.tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);
                    this.tvPermissionStatus.setVisibility(View.VISIBLE);
                    break;

                // Any status other than the two above falls back to the same generic error used
                // for null data.
                default:
                    this.tvName.setVisibility(View.GONE);
                    this.btnCleanTag.setVisibility(View.GONE);
                    this.ivPhoto.setImageResource(android.R.drawable.ic_dialog_alert);

                    this.tvPermissionStatus.setText(getString(R.string.generic_error_reading));
                    this.tvPermissionStatus.setBackgroundResource(R.drawable.status_error_background);
                    this.tvPermissionStatus.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Asks the server to wipe the tag's data and history for this event and tag code. It does
     * nothing when there is no connection. The progress dialog is dismissed in both callbacks
     * before any navigation.
     */
    private void clearTagDataAndLogs() {
        if (NetworkUtils.checkInternetConnection(this)) {

            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading));
            progress.show();

            // Uses the stored access token; an empty string is used when none is saved.
            String authorization = "Bearer " + Preferences.getString(this, Preferences.ACCESS_TOKEN, "");

            Call<String> call = MemoryData.getInstance().getApi().clearTagDataAndLogs(authorization, this.eventId, tagCode);
            call.enqueue(new Callback<String>() {

                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {

                    progress.dismiss();

                    // A 401 means the access token has been rejected, so the user is sent back to
                    // login. A 2xx code is treated as a successful clear, and any other code
                    // reopens this screen in the generic error state.
                    if (response.code() == 401) {// Unauthorized
                        Utils.gotToLogin(ReadHistoryResultActivity.this);

                    } else if (response.isSuccessful()) {
                        Utils.logToFile(FUNCTION, "clearTagDataAndLogs with success for tagCode=" + tagCode);

                        // Reloads from the server rather than clearing the view locally, so the
                        // screen shows the tag's real state after the wipe.
                        getTagDataAndHistory(tagCode);
                    } else {
                        Utils.logToFile(FUNCTION, "clearTagDataAndLogs with error for tagCode=" + tagCode);

                        // Null data makes the relaunched screen show the generic error.
                        ReadHistoryResultActivity.newInstance(ReadHistoryResultActivity.this, null, tagCode, eventId);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    progress.dismiss();

                    Utils.logToFile(FUNCTION, "clearTagDataAndLogs with error for tagCode=" + tagCode);

                    ReadHistoryResultActivity.newInstance(ReadHistoryResultActivity.this, null, tagCode, eventId);
                }
            });

        }
    }

    /**
     * The tagCode parameter hides the field of the same name and is what both the API call and the
     * relaunch use. eventId still comes from the field.
     */
    public void getTagDataAndHistory(String tagCode) {

        if (NetworkUtils.checkInternetConnection(this)) {

            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading));
            progress.show();

            String authorization = "Bearer " + Preferences.getString(this, Preferences.ACCESS_TOKEN, "");

            Call<TagDataAndHistory> call = MemoryData.getInstance().getApi().getTagDataAndHistory(authorization, eventId, tagCode);
            call.enqueue(new Callback<TagDataAndHistory>() {

                @Override
                public void onResponse(@NonNull Call<TagDataAndHistory> call, @NonNull Response<TagDataAndHistory> response) {

                    progress.dismiss();

                    if (response.code() == 401) {// Unauthorized
                        Utils.gotToLogin(ReadHistoryResultActivity.this);
                     } else {
                        // Every non-401 reply relaunches with response.body(). For a 2xx reply
                        // that is the parsed data. For other codes Retrofit's body is null, which
                        // leads to the generic error state.
                        ReadHistoryResultActivity.newInstance(ReadHistoryResultActivity.this, response.body(), tagCode, eventId);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<TagDataAndHistory> call, @NonNull Throwable t) {
                    progress.dismiss();

                    // A transport failure is shown the same way as an error reply: a relaunch with
                    // null data.
                    ReadHistoryResultActivity.newInstance(ReadHistoryResultActivity.this, null, tagCode, eventId);
                }
            });

        }
    }
}

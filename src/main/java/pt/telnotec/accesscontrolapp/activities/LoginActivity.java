/*
 * Signs a user in against the API and sends them to the next screen based on how many events the
 * account has. The layout is inflated into the frame inherited from BaseActivity. The password
 * field's editor action and the login button both run the same validate-then-login sequence.
 * login() sends the credentials asynchronously through Retrofit. On success it stores the token,
 * access level and event list in Preferences, then starts ChooseEventActivity or
 * ChooseAccessActivity. A failed or rejected call keeps the user here with an error on the
 * password field.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import pt.telnotec.accesscontrolapp.EnumBundleKeys;
import pt.telnotec.accesscontrolapp.Models.EventListBundle;
import pt.telnotec.accesscontrolapp.Models.LoginInfo;
import pt.telnotec.accesscontrolapp.Models.LoginResult;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.network.NetworkUtils;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.Preferences;
import pt.telnotec.accesscontrolapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity {
    // UI references.
    private AutoCompleteTextView usernameView;
    private EditText mPasswordView;
    private Button btLogin;
    /**
     * Label passed as the first argument of both Utils.logToFile calls in this class.
     */
    private String FUNCTION = "LoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent and the frame is cleared before it is added, so
        // only this layout is shown inside the frame.
        final View contentView = inflater.inflate(R.layout.fragment_login, null, false);
        frame.removeAllViews();
        frame.addView(contentView);
        usernameView = (AutoCompleteTextView) contentView.findViewById(R.id.username);
        mPasswordView = (EditText) contentView.findViewById(R.id.password);
        btLogin = (Button) contentView.findViewById(R.id.btn_login);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The action id is matched against R.id.login, and IME_NULL covers the hardware
                // Enter key. Either one consumes the event even when validation fails; any other
                // action returns false and gets default handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    if (validateFields()) {
                        login();
                    }
                    return true;
                }
                return false;
            }
        });
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateFields()) {
                    login();
                }
            }
        });
        setNavItemChecked(R.id.nav_login);
    }

    /**
     * Validate fields before trying to login
     * @return valid
     */
    private boolean validateFields() {
        // Reset errors.
        usernameView.setError(null);
        mPasswordView.setError(null);
        // Username is checked before password, so with both empty only the username gets the error
        // and focus. TextUtils.isEmpty does not trim, so a value of only spaces passes.
        if (TextUtils.isEmpty(usernameView.getText().toString())) {
            usernameView.setError(getString(R.string.error_field_required));
            usernameView.requestFocus();
            return false;
        } else if (TextUtils.isEmpty(mPasswordView.getText().toString())) {
            mPasswordView.setError(getString(R.string.error_field_required));
            mPasswordView.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Everything here depends on the connection check passing; otherwise nothing else happens in
     * this method. The keyboard is hidden first, then a progress dialog stays up until one of the
     * Retrofit callbacks dismisses it. Those callbacks run on the main thread, so they can touch
     * views directly.
     */
    private void login() {
        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        // Any view attached to the window would supply a usable token; the password field's is
        // used to close the soft keyboard.
        imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);
        if(NetworkUtils.checkInternetConnection(LoginActivity.this)){
            // Read into final locals so the anonymous callback can still log the username that was
            // sent.
            final String username = usernameView.getText().toString();
            final String password = mPasswordView.getText().toString();
            final ProgressDialog progress = new ProgressDialog(LoginActivity.this);
            progress.setMessage(getString(R.string.loading));
            progress.show();
            // The third LoginInfo argument is the fixed literal "app". enqueue returns at once,
            // and the outcome arrives in exactly one of the two callbacks below.
            Call<LoginResult> call = MemoryData.getInstance().getApi().login(new LoginInfo(username, password, "app"));
            call.enqueue(new Callback<LoginResult>() {
                @Override
                public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
                    progress.dismiss();
                    if (response.isSuccessful()) {
                        Utils.logToFile(FUNCTION, "Login success for user: " + username);
                        // Stored as -1 on every successful login, before the event count is
                        // checked.
                        Preferences.saveInt(LoginActivity.this, Preferences.CHOSEN_SESSION_ID, -1);
                        // A success with a null or empty list only shows a non-cancelable alert.
                        // Neither the token nor the access level is saved in that case, and the
                        // user stays on this screen.
                        if(response.body().eventsList == null || response.body().eventsList.size() == 0){
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(LoginActivity.this);
                            builder.setCancelable(false)
                                    .setTitle(getString(R.string.nav_item_login))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.user_without_active_events_msg))
                                    .setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.create().show();
                        } else {
                            Preferences.saveString(LoginActivity.this, Preferences.ACCESS_TOKEN, response.body().token);
                            Preferences.saveInt(LoginActivity.this, Preferences.ACCESS_LEVEL, response.body().accessLevel);
                            // The list is saved as JSON under EVENT_LIST, where the configuration
                            // and the drawer read it back. More than one event: it is passed as an
                            // extra, and the user picks an event. Exactly one event skips that
                            // choice: it is saved under EVENT and the user goes straight to
                            // ChooseAccessActivity.
                            Gson gson = new Gson();
                            Preferences.saveString(LoginActivity.this, Preferences.EVENT_LIST, gson.toJson(new EventListBundle(response.body().eventsList)));
                            // The empty case is already handled above, so the else branch runs
                            // with exactly one event and get(0) always has an element.
                            if (response.body().eventsList.size() > 1) {
                                Intent i = new Intent(LoginActivity.this, ChooseEventActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.putExtra(EnumBundleKeys.EVENT_LIST.name(), new EventListBundle(response.body().eventsList));
                                startActivity(i);
                            } else {
                                String json = gson.toJson(response.body().eventsList.get(0));
                                Preferences.saveString(LoginActivity.this, Preferences.EVENT, json);
                                Intent i = new Intent(LoginActivity.this, ChooseAccessActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.putExtra(EnumBundleKeys.EVENT.name(), response.body().eventsList.get(0));
                                startActivity(i);
                            }
                        }
                    } else {
                        // Any non-2xx status lands here, not only wrong credentials.
                        mPasswordView.setError(getString(R.string.error_incorrect_password));
                        mPasswordView.requestFocus();
                    }
                }

                @Override
                public void onFailure(Call<LoginResult> call, Throwable t) {
                    Utils.logToFile(FUNCTION, "Login failure for user: " + username);
                    progress.dismiss();
                    // Transport or conversion failures show the same password error as a rejected
                    // login.
                    mPasswordView.setError(getString(R.string.error_incorrect_password));
                    mPasswordView.requestFocus();
                }
            });
        }
    }
}

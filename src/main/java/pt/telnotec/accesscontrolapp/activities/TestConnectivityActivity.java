/*
 * Checks whether the backend is reachable, once when the screen opens and again on every button
 * press. Each run shows a progress dialog and enqueues the API's test call. A run counts as
 * connected only when the reply is 2xx and its body is exactly "Connected". pendingCall and
 * progressDialog hold only the latest run, so onDestroy can cancel it; callbacks of a cancelled
 * call return at once so they never touch the destroyed screen.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.utils.MemoryData;
import pt.telnotec.accesscontrolapp.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TestConnectivityActivity extends BaseActivity {

    private String FUNCTION = "TestConnectivityActivity";
    private TextView testResult;
    private Button btnTestAgain;
    private Call<String> pendingCall;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.fragment_test_connectivity, null, false);

        frame.removeAllViews();
        frame.addView(contentView);

        this.testResult = (TextView) contentView.findViewById(R.id.tv_test_connectivity_result);
        this.btnTestAgain = (Button) contentView.findViewById(R.id.btn_test_again);

        this.btnTestAgain.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                testConnectivity();
            }
        });

        setNavItemChecked(R.id.nav_test_connectivity);

        testConnectivity();
    }

    private void testConnectivity() {

        // Every run creates a new progress dialog, and each one is dismissed by its own callback
        // or when the screen is destroyed.
        final ProgressDialog progress = new ProgressDialog(this);
        // Only the newest dialog is kept here for onDestroy; an earlier run's dialog is closed
        // through its own callback's local reference.
        this.progressDialog = progress;
        progress.setMessage(getString(R.string.loading));
        progress.show();

        Call<String> call = MemoryData.getInstance().getApi().testConnectivity();
        this.pendingCall = call;

        call.enqueue(new Callback<String>() {

            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {

                // Set by cancel() in onDestroy; skipping the rest avoids updating views of a
                // destroyed activity.
                if (call.isCanceled()) {
                    return;
                }
                progress.dismiss();
                // A 200 reply with body "Connected" gives true. A 200 with any other body, or a
                // 500, gives false.
                setResult(response.isSuccessful() && "Connected".equals(response.body()));
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {

                if (call.isCanceled()) {
                    return;
                }
                progress.dismiss();
                setResult(false);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancels only the most recent call; an earlier call started by repeated taps is not
        // tracked.
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Writes the outcome to the log file, then shows the result view with a green OK or red
     * failure style.
     */
    private void setResult(boolean hasConnectivity) {

        Utils.logToFile(FUNCTION, "TestConnectivity called with result hasConnectivity=" + hasConnectivity);

        this.testResult.setVisibility(View.VISIBLE);

        if (hasConnectivity) {
            this.testResult.setBackgroundResource(R.drawable.status_validated_ok_background);
            this.testResult.setText(R.string.test_connectivity_ok);

        } else {
            this.testResult.setBackgroundResource(R.drawable.status_error_background);
            this.testResult.setText(R.string.test_connectivity_nok);
        }
    }
}

/*
 * Bug-report screen inflated into the frame that BaseActivity provides. setSpinner fills a spinner
 * with the files found in a log directory on external storage. The send button checks that a file
 * is chosen and then hands the recipients, subject, notes and file to SendMailTask. setEmailResult
 * is public and shows a success or failure banner for the send.
 */
package pt.telnotec.accesscontrolapp.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.adapters.LogFilesSpinnerAdapter;
import pt.telnotec.accesscontrolapp.components.SendMailTask;

public class ReportBugActivity extends BaseActivity {

    private String FUNCTION = "ReportBugActivity";
    private TextView emailResult;
    private Spinner spLogFile;
    private EditText additionalNotes;
    private Button sendEmailButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.fragment_report_bug, null, false);

        // Swaps BaseActivity's frame content for this screen's layout, so the lookups below search
        // contentView.
        frame.removeAllViews();
        frame.addView(contentView);

        this.emailResult = (TextView) contentView.findViewById(R.id.tv_send_email_result);

        this.spLogFile = (Spinner) contentView.findViewById(R.id.sp_log_file);

        this.additionalNotes = (EditText) contentView.findViewById(R.id.et_notes);
        this.sendEmailButton = (Button) contentView.findViewById(R.id.btn_send_email);

        this.sendEmailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Spinner position 0 is treated as no selection, and it blocks sending with a
                    // toast.
                    if (spLogFile.getSelectedItemPosition() == 0) {
                        Toast.makeText(ReportBugActivity.this, R.string.mustChooseLogFile, Toast.LENGTH_LONG).show();
                    } else {
                        sendEmail();
                    }

                } catch (Exception ex) {
                    // Any exception raised while sending is shown to the user as a toast with its
                    // message, instead of escaping the click handler.
                    Toast.makeText(ReportBugActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        setNavItemChecked(R.id.nav_report_bug);

        setSpinner();
    }

    private void setSpinner() {

        String path = Environment.getExternalStorageDirectory().toString() + "/BlueCAfullLocalcap";
        File directory = new File(path);
        // listFiles() also returns null when the path is not a directory or cannot be read.
        File[] files = directory.listFiles();
        // listFiles() returns null when the log directory does not exist
        if (files == null) {
            files = new File[0];
        }
        // Sorts by file name, descending and character by character. For example, "log_2.txt"
        // comes before "log_1.txt", but "log_9.txt" also comes before "log_10.txt".
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return f2.getName().compareTo(f1.getName());
            }
        });

        LogFilesSpinnerAdapter logFilesSpinnerAdapter = new LogFilesSpinnerAdapter(this, Arrays.asList(files));

        this.spLogFile.setAdapter(logFilesSpinnerAdapter);
    }

    private void sendEmail() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.additionalNotes.getWindowToken(), 0);// hide keyboard

        // Recipients are fixed in code and are not chosen by the user.
        List<String> toEmailList = new ArrayList<String>();
        toEmailList.add("reporter.one@mail.example");
        toEmailList.add("reporter.two@mail.example ");

        // The spinner's items are File objects, which is what makes this cast hold.
        File selectedFile = (File) this.spLogFile.getSelectedItem();

        // Arguments in order: recipients, subject, notes, log file. The notes go as the EditText's
        // Editable, not as a String.
        new SendMailTask(ReportBugActivity.this).execute(toEmailList, "Report Bug CA", additionalNotes.getText(), selectedFile);

    }

    /**
     * true shows the sent message on the validated-ok background; false shows the not-sent message
     * on the error background.
     */
    public void setEmailResult(boolean emailSent) {
        this.emailResult.setVisibility(View.VISIBLE);
        if (emailSent) {
            this.emailResult.setBackgroundResource(R.drawable.status_validated_ok_background);
            this.emailResult.setText(R.string.email_sent);
        } else {
            this.emailResult.setBackgroundResource(R.drawable.status_error_background);
            this.emailResult.setText(R.string.email_not_sent);
        }
    }

}

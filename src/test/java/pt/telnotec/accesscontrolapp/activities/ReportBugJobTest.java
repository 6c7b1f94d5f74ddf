package pt.telnotec.accesscontrolapp.activities;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;

import jakarta.mail.internet.MimeMessage;
import pt.telnotec.accesscontrolapp.R;
import pt.telnotec.accesscontrolapp.StandIn;
import pt.telnotec.accesscontrolapp.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Report a bug by e-mail, with GreenMail on 127.0.0.1 as the SMTP server. */
@RunWith(RobolectricTestRunner.class)
public class ReportBugJobTest {

    private static int port;
    private GreenMail greenMail;
    private ReportBugActivity activity;

    @BeforeClass
    public static void smtpSettings() throws Exception {
        // Binding port 0 lets the system pick a free port. The socket is closed at once so that
        // each test's GreenMail can bind that same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Set once for the class, before any screen opens, so mail from the app goes to GreenMail
        // on the chosen port.
        System.setProperty("accesscontrolapp.smtp.host", "127.0.0.1");
        System.setProperty("accesscontrolapp.smtp.port", String.valueOf(port));
    }

    @Before
    public void openFromDrawer() {
        // A new server for each test, so every test starts with no received messages.
        greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        // Writes a line to the app's log so the log file sent below exists and holds text the mail
        // can be checked for.
        Utils.logToFile("ReportBugJobTest", "a line for the report");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // The report screen is reached as a user reaches it, from the login drawer, and is opened
        // with the intent the login starts.
        login.onNavigationItemSelected(((NavigationView) login.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_report_bug));
        Intent next = shadowOf(login).getNextStartedActivity();
        activity = Robolectric.buildActivity(ReportBugActivity.class, next).setup().get();
        ((EditText) activity.findViewById(R.id.et_notes)).setText("O leitor falhou");
    }

    @After
    public void stopSmtp() {
        greenMail.stop();
    }

    private TextView send(int position) throws Exception {
        ((Spinner) activity.findViewById(R.id.sp_log_file)).setSelection(position);
        activity.findViewById(R.id.btn_send_email).performClick();
        final TextView banner = activity.findViewById(R.id.tv_send_email_result);
        // Position 0 is the placeholder, which is refused without sending, so there is nothing to
        // wait for. Any other position sends in the background, and the banner shows only once
        // that ends.
        if (position > 0) StandIn.idleUntil(() -> banner.getVisibility() == View.VISIBLE);
        return banner;
    }

    @Test
    public void sendsTheChosenLogWithTheNotesToBothRecipients() throws Exception {
        File log = (File) ((Spinner) activity.findViewById(R.id.sp_log_file)).getItemAtPosition(1);
        assertEquals(activity.getString(R.string.email_sent), send(1).getText().toString());

        MimeMessage[] received = greenMail.getReceivedMessages();
        // One send gives two messages, one per recipient.
        assertEquals(2, received.length);
        assertEquals("Report Bug CA", received[0].getSubject());
        String whole = GreenMailUtil.getWholeMessage(received[0]);
        assertTrue(whole.contains("O leitor falhou"));
        // The log goes as an attachment under its own file name, and its body carries the line
        // written in setup.
        assertTrue(whole.contains("filename=" + log.getName()));
        assertTrue(whole.contains("a line for the report"));
    }

    @Test
    public void placeholderIsRefusedAndADownServerIsReported() throws Exception {
        assertEquals(View.GONE, send(0).getVisibility());
        assertEquals(activity.getString(R.string.mustChooseLogFile), ShadowToast.getTextOfLatestToast());

        // With the server stopped, the next send must fail and the banner must say so.
        greenMail.stop();
        assertEquals(activity.getString(R.string.email_not_sent), send(1).getText().toString());
    }
}

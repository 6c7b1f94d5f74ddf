package pt.telnotec.accesscontrolapp.components;

import android.os.AsyncTask;

import java.io.File;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import pt.telnotec.accesscontrolapp.activities.ReportBugActivity;

/**
 * Sends one e-mail over SMTP: execute(List&lt;String&gt; to, String subject, CharSequence notes,
 * File attachment). The SMTP host, port and sender are JVM system properties.
 */
public class SendMailTask extends AsyncTask<Object, Void, Boolean> {

    private static final String SMTP_HOST = System.getProperty("accesscontrolapp.smtp.host", "localhost");
    private static final String SMTP_PORT = System.getProperty("accesscontrolapp.smtp.port", "25");
    private static final String SENDER = System.getProperty("accesscontrolapp.smtp.from", "accesscontrolapp@localhost");

    private ReportBugActivity activity;

    public SendMailTask(ReportBugActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Object... args) {
        try {
            Properties props = new Properties();
            props.put("mail.smtp.host", SMTP_HOST);
            props.put("mail.smtp.port", SMTP_PORT);
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(SENDER));
            for (Object to : (List<?>) args[0]) {
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(to.toString().trim()));
            }
            message.setSubject((String) args[1]);

            MimeBodyPart text = new MimeBodyPart();
            text.setText(args[2].toString());
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.attachFile((File) args[3]);
            message.setContent(new MimeMultipart(text, attachment));

            Transport.send(message);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        activity.setEmailResult(sent);
    }
}

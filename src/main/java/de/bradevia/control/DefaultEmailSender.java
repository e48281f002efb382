/*
 * Sends a list of emails along one of three paths chosen in send. In debug mode nothing is sent:
 * it pauses, then notifies the inherited callbacks. For a support request, each email's subject,
 * body and sender are posted as form data over HTTP to a fixed support URL, and a dialog reports
 * each response. Otherwise each email becomes a multipart SMTP message built from the injected
 * configuration, and the batch runs as a lengthy operation shown by the injected main view, with
 * one progress step per email.
 */
package de.bradevia.control;

import com.google.inject.Inject;

import de.bradevia.BradeviaConstants;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.gui.ErrorMessageException;
import de.bradevia.gui.MainView;
import de.bradevia.gui.TaskIds;
import de.bradevia.model.Email;
import de.bradevia.model.EmailAddress;
import de.bradevia.model.persistent.Versioning;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import net.jakobmagiera.util.WebToolkit;
import net.magiera.jakob.rib.UpdateCallable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;

public class DefaultEmailSender extends AbstractEmailSender {

    private final BradeviaConfiguration configuration;

    private final MainView mainView;

    @Inject
    DefaultEmailSender(BradeviaConfiguration configuration, MainView mainView) {
        this.configuration = configuration;
        this.mainView = mainView;
    }

    @Override
    public void send(final List<Email> emails, boolean supportRequest) {
        if (BradeviaConstants.DEBUG_MODE) {
            // In debug mode the thread pauses two seconds and callbacks get the list as if it had
            // been sent; an interrupt is swallowed and the method still returns here.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // ignore
            }
            notifyCallbacks(emails);
            return;
        }
        if (supportRequest) {
            try {
                // Only an error status clears this flag, and nothing sets it back, so one failed
                // email blocks the callbacks even if later ones succeed.
                boolean sent = true;
                for (Email email : emails) {
                    // Each email gets its own connection; a null proxy from the configuration
                    // means a direct connection.
                    URL url = new URL(BradeviaConstants.SUPPORT_URL);
                    HttpURLConnection connection;
                    Proxy proxy = this.getConfiguration().getHttpProxy();
                    if (proxy == null)
                        connection = (HttpURLConnection)url.openConnection();
                    else
                        connection = (HttpURLConnection)url.openConnection(proxy);
                    // Enabling output lets the form pairs be written as the request body, which
                    // makes the request a POST.
                    connection.setDoOutput(true);
                    OutputStreamWriter wr =  new OutputStreamWriter(connection.getOutputStream());
                    StringBuffer answer = new StringBuffer();
                    try {
                        // Each value passes through WebToolkit.makeSafe with ISO-8859-1 before
                        // being joined into the subject, body and sender pairs; the writer itself
                        // uses the platform default charset.
                        wr.write("subject=" + WebToolkit.makeSafe(email.getContent().getSubject(), "ISO-8859-1"));
                        wr.write("&body=" + WebToolkit.makeSafe(email.getContent().getMessage(), "ISO-8859-1"));
                        wr.write("&sender=" + WebToolkit.makeSafe(email.getSender().getValue(), "ISO-8859-1"));
                        // Without this flush the pairs could stay in the writer's buffer and never
                        // reach the request body.
                        wr.flush ();
                        // The status is checked first; for HTTP error statuses the body is read
                        // from the error stream, so the dialog can show it.
                        int responseCode = connection.getResponseCode();
                        InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                        // The error stream can be null when the server sends no body, so the
                        // answer then stays empty.
                        if (in != null) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            try {
                                String line;
                                // readLine drops line breaks, so a multi-line reply is joined into
                                // one string with no separators.
                                while ((line = reader.readLine()) != null) {
                                    answer.append(line);
                                }
                            } finally {
                                reader.close();
                            }
                        }
                        // Only status 200 counts as success. Any other code, even another 2xx,
                        // gives a dialog such as "Fehlercode 500, Meldung: " followed by the body.
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            sent = false;
                            JOptionPane.showMessageDialog(this.getMainView().getFrame(), "Fehler beim Senden der Fehlermeldung, Fehlercode " + responseCode + ", Meldung: " + answer);
                        } else
                            JOptionPane.showMessageDialog(this.getMainView().getFrame(), "Die Fehlermeldung wurde versandt.");
                    } finally {
                        wr.close();
                    }
                }
                // Callbacks fire once, after all emails were posted, with the full list; after an
                // error status the window stays open for another try.
                if (sent && !emails.isEmpty()) {
                    notifyCallbacks(emails);
                }
            } catch (Exception e) {
                throw new ErrorMessageException("E-Mail konnte nicht versandt werden",
                                e);
            }
            return;
        }
        // getNumberOfSteps equals the email count, and each successful send calls update once, so
        // progress reaches the total only if every email is sent.
        UpdateCallable<String, String> lengthyOperation = new UpdateCallable<String, String>() {

            @Override
            public String call() throws Exception {
                for (Email email : emails) {
                    // The first EmailException stops the loop: earlier emails stay sent, later
                    // ones are skipped, and callbacks never fire.
                    try {
                        MultiPartEmail multiPartEmail = new MultiPartEmail();
                        multiPartEmail.setFrom(email.getSender().getValue(), email
                                .getSender().getRealname());
                        multiPartEmail.addTo(email.getRecipient().getValue());
                        for (EmailAddress recipient : email.getBccRecipients()) {
                            // Blank or null BCC addresses are skipped, since isEmpty is true for
                            // both.
                            if (!StringUtils.isEmpty(recipient.getValue())) {
                                multiPartEmail.addBcc(recipient.getValue());
                            }
                        }
                        Map header = new HashMap();
                        // The version is appended with no space after the name.
                        header.put("X-Mailer", "Bradevia" + Versioning.getBradeviaVersion());
                        multiPartEmail.setHeaders(header);
                        multiPartEmail.setSubject(email.getContent().getSubject());
                        multiPartEmail.setMsg(email.getContent().getMessage());
                        multiPartEmail.setHostName(getConfiguration()
                                .getEmailConfiguration().getSmtpHostName());
                        multiPartEmail.setSSL(getConfiguration()
                                .getEmailConfiguration().getUseSsl());
                        multiPartEmail.setSmtpPort(getConfiguration().getEmailConfiguration().getSmtpPort());
                        // Both ports are set, and the SSL flag decides which one is used; the SSL
                        // port is passed as a string.
                        multiPartEmail.setSslSmtpPort(Integer.toString(getConfiguration().getEmailConfiguration().getSmtpSslPort()));
                        String username = getConfiguration().getEmailConfiguration()
                                .getSmtpUsername(), password = getConfiguration()
                                .getEmailConfiguration().getSmtpPassword();
                        // Authentication is set only when a username is present, and the password
                        // is passed as it is, even if empty.
                        if (!StringUtils.isEmpty(username)) {
                            multiPartEmail.setAuthentication(username, password);
                        }
                        for (EmailAttachment emailAttachment : email
                                .getEmailAttachments()) {
                            multiPartEmail.attach(emailAttachment);
                        }
                        multiPartEmail.send();
                        update(MessageFormat.format("{0}: {1}", email.getContent()
                                .getSubject(), email.getRecipient().getValue()));
                    } catch (EmailException e) {
                        throw new ErrorMessageException(
                                "E-Mail konnte nicht versandt werden", e);
                    }
                }
                // Callbacks fire once, after every email has been sent, with the whole list.
                DefaultEmailSender.this.notifyCallbacks(emails);
                // For three emails the result is "3 E-Mail(s) versandt."
                return emails.size() + " E-Mail(s) versandt.";
            }

            public int getNumberOfSteps() {
                return emails.size();
            }

        };
        // The callable is handed to the main view under the SEND_EMAILS task id, with a title and
        // a description that includes the count.
        getMainView().displayLengthyOperation(TaskIds.SEND_EMAILS, lengthyOperation,
                "E-Mails versenden", emails.size() + " E-Mail(s) versenden");
    }

    private MainView getMainView() {
        return mainView;
    }

    private BradeviaConfiguration getConfiguration() {
        return configuration;
    }

}

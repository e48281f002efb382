/*
 * Turns uncaught throwables into user-facing error dialogs, choosing the dialog by searching the
 * whole cause chain of the throwable. eBay API errors get a short notice, a UserAbort outside that
 * case is dropped silently, and an ErrorMessageException shows only its messages. Everything else
 * gets a JXErrorPane with stack traces, sorted system properties and version data. The pane's
 * report action calls back into reportError, which opens an EmailWindow over the detail dialog.
 * Frame, configuration and email sender arrive through injected setters, and reportError and the
 * eBay path read them, so those setters must run before errors arrive.
 */
package de.bradevia.gui;

import com.google.inject.Inject;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.InstantiationListener;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.control.EmailSender;
import de.bradevia.ebayapi.EbayApi;
import de.bradevia.ebayapi.EbayApiException;
import de.bradevia.ebayapi.EbaySystemErrorException;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Email;
import de.bradevia.model.EmailAddress;
import de.bradevia.model.EmailText;
import de.bradevia.model.persistent.Versioning;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.jakobmagiera.gui.MultilineLabel;
import net.jakobmagiera.util.Nulltoolkit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.LogFactory;
import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.error.ErrorInfo;
import org.jdesktop.swingx.error.ErrorReporter;
import org.jdesktop.swingx.plaf.LookAndFeelAddons;

/**
 * Verantwortlich die gui aufbauen und {@linkplain Exception}s anzuzeigen. Zusautzlich
 * werden alle unangefangene Exceptions gefangen und die notwendigen Reporter gebaut um diese
 * weitergeben zu koennen  und ein Fehler {@linkplain EmailWindow} wird gebaut und angezeigt
 * wenn notwendig.
 */
public class BradeviaExceptionHandler implements ErrorReporter, Thread.UncaughtExceptionHandler {

    /**
     * Shared by all instances. The constructor walks this set at construction time, so a listener
     * only hears of handlers built after it was added. Being a HashSet, adding the same listener
     * twice has no effect.
     */
    private static Set<InstantiationListener<BradeviaExceptionHandler>> listeners = new HashSet<InstantiationListener<BradeviaExceptionHandler>>();

    static {
        // Fuge den BradeviaErrorPaneAddon hinzu
        LookAndFeelAddons.contribute(new BradeviaErrorPaneAddon());
    }

    /**
     * Holds the most recently shown detail dialog. reportError uses it as the parent of the mail
     * window, so it stays null until a detail dialog has been shown.
     */
    private JDialog dlg;

    /**
     * Created once by initErrorPane and reused for every detail error; only its ErrorInfo and
     * reporter are replaced each time.
     */
    private JXErrorPane errorPane;

    /**
     * When this is null, showing a detail dialog ends the process with exit status 1.
     */
    private Frame displayFrame;

    private BradeviaConfiguration configuration;

    private EmailSender emailSender;

    /**
     * Listeners receive this instance before any injected setter has run, so frame, configuration
     * and sender are still null at that point.
     */
    public BradeviaExceptionHandler() {
        for (InstantiationListener<BradeviaExceptionHandler> listener : listeners) {
            listener.classInstantiated(this);
        }
    }

    /**
     * The null check means the pane and its look-and-feel listener are set up only once. The
     * listener restyles the pane after a look-and-feel switch, even while it is not showing.
     */
    private void initErrorPane() {
        if (null == errorPane) {
            errorPane = new JXErrorPane();
            errorPane.setPreferredSize(new Dimension(750, 250));
            UIManager.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if ("lookAndFeel".equals(evt.getPropertyName())) {
                        SwingUtilities.updateComponentTreeUI(errorPane);
                    }
                }
            });
        }
    }

    /**
     * The subject is the basic message with newlines turned into spaces, so it fits on one line.
     * The content is the detailed message, which is the pre-formatted block built in
     * uncaughtException. A null basic message fails before the try block, while failures inside
     * the try, such as a missing configuration, are only logged at debug level.
     */
    public void reportError(ErrorInfo info) throws NullPointerException {
        EmailAddress emailAddress = BradeviaConstants.SUPPORT_EMAIL;
        String content = null;
        String subject = "Bradevia Fehlermeldung: "
                + info.getBasicErrorMessage().replaceAll(BradeviaConstants.NEWLINE, " ");

        content = info.getDetailedErrorMessage();

        try {

            Email mail = new Email(emailAddress);
            mail.setSender(configuration.getUserConfiguration().getEmail());
            mail.setContent(new EmailText(subject, content));
            new EmailWindow(dlg, mail, configuration, true, emailSender).setVisible(true);
        } catch (Exception e) {
            LogFactory.getLog(BradeviaExceptionHandler.class).debug(e);
        }
    }

    /**
     * initErrorPane runs on the calling thread before the hop to the event dispatch thread, so
     * errorPane already exists when the runnable builds the detail dialog.
     */
    public void uncaughtException(final Thread thread, final Throwable thrown) {
        initErrorPane();
        BradeviaUtil.invokeOnEDT(new Runnable() {
            public void run() {

                // Outside the eBay branch, a UserAbort anywhere in the chain also suppresses every
                // dialog, because the else branch checks for it again.
                if (!isExceptionType(thrown, UserAbort.class)) {
                    LogFactory.getLog(BradeviaExceptionHandler.class).info(
                            "Es ist ein Fehler aufgetreten:", thrown);
                }
                // Returns the match closest to thrown in the cause chain, so a wrapped API
                // exception is still found.
                EbayApiException apiException = getExceptionType(thrown, EbayApiException.class);

                if (apiException != null) {

                    StringBuffer msg = new StringBuffer("eBay API Fehler");
                    msg.append(" (Code: ");
                    msg.append(StringUtils.join(Arrays.asList(apiException.getErrorcodes()), ","));
                    msg.append("): '");
                    // The quoted text is the message of the API exception's own cause. The joined
                    // error codes come before it, for example "eBay API Fehler (Code: 1,2):
                    // 'text'".
                    msg.append(apiException.getCause().getLocalizedMessage());
                    msg.append("'");
                    LogFactory.getLog(EbayApi.class.getPackage().getName()).info(msg);

                    // System errors show a fixed localized notice plus a clickable link to the
                    // announcements page that opens in the browser. All other API errors go
                    // through displayException.
                    if (apiException instanceof EbaySystemErrorException) {
                        JPanel errorPanel = new JPanel(new BorderLayout());
                        MultilineLabel label = new MultilineLabel(ResourceProvider.instance()
                                .getText("TEXT_Access_to_ebay_API_failed_try_later"));
                        errorPanel.add(label, BorderLayout.NORTH);
                        errorPanel.setPreferredSize(new Dimension(300, 100));
                        final String ebaySystemAnnouncementsUrl = BradeviaUtil
                                .getEbaySystemAnnouncementsUrl(configuration);
                        AbstractAction action = new AbstractAction(ebaySystemAnnouncementsUrl) {
                            public void actionPerformed(ActionEvent e) {
                                BradeviaUtil.openInBrowser(ebaySystemAnnouncementsUrl);
                            }
                        };
                        JXHyperlink link = new JXHyperlink(action);
                        errorPanel.add(link, BorderLayout.CENTER);
                        JOptionPane.showMessageDialog(displayFrame, errorPanel, "Fehler",
                                JOptionPane.ERROR_MESSAGE);
                    } else {
                        displayException(thrown);
                    }

                } else {
                    if (!isExceptionType(thrown, UserAbort.class)) {

                        if (!isExceptionType(thrown, ErrorMessageException.class)) {

                            StringBuffer buffer = new StringBuffer("<pre>");
                            // Fills the buffer with the class name, then every chain link's
                            // message and stack frames, and returns the deepest cause. For
                            // example, RuntimeException("Save failed") wrapping an IOException
                            // with a null message yields the IOException, whose null message makes
                            // the fallback below pick "Save failed".
                            Throwable cause = buildDetailErrorMessage(thrown, buffer);

                            String message = cause.getLocalizedMessage();

                            // The NullPointerException test looks at the whole chain, but the null
                            // test looks only at the deepest cause's message.
                            if (isExceptionType(thrown, NullPointerException.class)
                                    && message == null) {
                                message = "Leerer Datensatz";
                            } else if (message == null) {
                                message = thrown.getLocalizedMessage();
                            }

                            if (message == null) {
                                message = "Allgemeiner Fehler";
                            }

                            buffer.append(BradeviaConstants.NEWLINE);
                            buffer.append("Umgebungsvariablen");
                            buffer.append(":");
                            buffer.append(BradeviaConstants.NEWLINE);

                            List keys = new ArrayList(System.getProperties().keySet());
                            // Keys are compared by their string form, unless
                            // Nulltoolkit.compareNull returns an order for them. Sorting keeps the
                            // property dump easy to scan.
                            Collections.sort(keys, new Comparator() {
                                public int compare(Object o1, Object o2) {
                                    Integer nullOrder = Nulltoolkit.compareNull(o1, o2);
                                    if (nullOrder != null) {
                                        return nullOrder.intValue();
                                    }
                                    return o1.toString().compareTo(o2.toString());
                                }

                            });

                            for (Object key : keys) {
                                buffer.append(key.toString());
                                buffer.append(":");
                                buffer.append(System.getProperties().get(key));
                                buffer.append(BradeviaConstants.NEWLINE);
                            }

                            buffer.append("Bradevia Version: " + Versioning.getBradeviaVersion()
                                    + " Build " + Versioning.getBradeviaVersionTimeStamp());

                            buffer.append(" Svn Revision: " + Versioning.getSvnRevsion());

                            buffer.append("</pre>");

                            // The basic message ends with the root cause's class name after a
                            // blank line. reportError later turns these newlines into spaces for
                            // the mail subject.
                            ErrorInfo info = new ErrorInfo("Bradevia Fehlermanager", message
                                    + BradeviaConstants.NEWLINE + BradeviaConstants.NEWLINE
                                    + "Fehlertyp" + ": " + cause.getClass().getName(), buffer
                                    .toString(), null, thrown, Level.ALL, null);
                            errorPane.setErrorInfo(info);
                            errorPane.setErrorReporter(BradeviaExceptionHandler.this);
                            dlg = JXErrorPane.createDialog(displayFrame, errorPane);
                            dlg.setVisible(true);

                            // Without a frame there is no window to return to, so the process
                            // exits. A frame that exists but is not visible is disposed once the
                            // dialog's setVisible call returns.
                            if (null == displayFrame) {
                                System.exit(1);
                            } else {
                                if (!displayFrame.isVisible()) {
                                    displayFrame.dispose();
                                }
                            }
                        } else {

                            displayException(getExceptionType(thrown, ErrorMessageException.class));

                        }
                    }
                }
            }

            // Appends each cause's message on a new line unless it already occurs in the text so
            // far. For example, "Save failed" wrapping "disk full" gives two lines, but a cause
            // whose message is "Save failed" adds nothing. A null message on either side always
            // appends.
            private void displayException(Throwable t) {
                String errorMessage = t.getLocalizedMessage();
                Throwable cause = t.getCause();
                while (cause != null) {
                    String causeMessage = cause.getLocalizedMessage();
                    if (causeMessage == null || errorMessage == null
                            || errorMessage.indexOf(causeMessage) == -1) {
                        errorMessage += BradeviaConstants.NEWLINE + causeMessage;
                    }
                    cause = cause.getCause();
                }
                Object dialogObject = errorMessage;

                // Texts longer than 150 characters go into a wrapped, read-only 500x200 text area
                // inside a scroll pane with no horizontal bar, instead of a plain string.
                if (errorMessage.length() > 150) {
                    final JTextArea jta = new JTextArea();
                    jta.setWrapStyleWord(true);
                    jta.setLineWrap(true);
                    jta.setPreferredSize(new Dimension(500, 200));
                    jta.setText(errorMessage);
                    jta.setEditable(false);
                    JScrollPane jsp = new JScrollPane(jta);
                    jsp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                    dialogObject = jsp;
                }

                JOptionPane.showMessageDialog(displayFrame, dialogObject, "Fehler",
                        JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    /**
     * Prefixes the class name so the detail block starts like "java.lang.X: " followed by the
     * first message.
     */
    private Throwable buildDetailErrorMessage(Throwable thrown, StringBuffer buffer) {
        buffer.append(thrown.getClass().getName() + ": ");
        return getRootCause(thrown, buffer);
    }

    private <EXCEPTION_TYPE extends Throwable> EXCEPTION_TYPE getExceptionType(Throwable thrown,
            Class<EXCEPTION_TYPE> typeOfException) {
        Throwable cause = thrown;
        while (cause != null) {
            if (typeOfException.isInstance(cause)) {
                return typeOfException.cast(cause);
            }
            cause = cause.getCause();
        }
        return null;
    }

    private boolean isExceptionType(Throwable thrown, Class<? extends Throwable> type) {
        if (getExceptionType(thrown, type) != null) {
            return true;
        }
        return false;
    }

    /**
     * For each link, appends getMessage (which can print as "null"), a blank line and
     * four-space-indented stack frames. It returns the last non-null link, or thrown itself when
     * there is no cause. A null buffer gets a scratch buffer whose text is discarded.
     */
    private Throwable getRootCause(Throwable thrown, StringBuffer buffer) {
        Throwable resultCause = thrown;
        Throwable cause = thrown;
        StringBuffer detailBuffer = buffer;
        if (null == detailBuffer) {
            detailBuffer = new StringBuffer();
        }
        while (cause != null) {
            detailBuffer.append(cause.getMessage() + BradeviaConstants.NEWLINE
                    + BradeviaConstants.NEWLINE);
            for (StackTraceElement each : cause.getStackTrace()) {
                detailBuffer.append("    " + each.toString() + BradeviaConstants.NEWLINE);
            }

            cause = cause.getCause();

            if (cause != null) {
                resultCause = cause;
            }
        }
        return resultCause;
    }

    /**
     * The frame is read once at injection, so a later change of the main view's frame is not seen.
     */
    @Inject
    public void setMainView(MainView mainView) {
        this.displayFrame = mainView.getFrame();
    }

    @Inject
    public void setConfiguration(BradeviaConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Lets code pass an already caught throwable through the same dialog path, tagged with the
     * current thread.
     */
    public void handle(Throwable throwable) {
        uncaughtException(Thread.currentThread(), throwable);
    }

    /**
     * Static, so it applies to every handler constructed after this call.
     */
    public static void addInstantiationListener(
            InstantiationListener<BradeviaExceptionHandler> listener) {
        listeners.add(listener);
    }

    @Inject
    public void setEmailSender(EmailSender emailSender) {
        this.emailSender = emailSender;
    }
}

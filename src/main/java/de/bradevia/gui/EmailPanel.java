/*
 * Swing panel that shows one Email's sender, recipient, subject, BCC addresses, attachment links
 * and body, and sends it through the EmailSender. The constructor stores its collaborators,
 * setEmail copies the model into the fields, and init then builds the layout and wires the send
 * button. Pressing the button calls getEmail(true), which parses the field contents back into the
 * same Email instance, and passes it as a one-element list to send. In support mode the BCC row is
 * omitted and every field except the sender is read-only.
 */
package de.bradevia.gui;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.control.EmailSender;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Email;
import de.bradevia.model.EmailAddress;
import de.bradevia.model.EmailText;
import de.bradevia.model.PreviewableEmailAttachment;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.jakobmagiera.util.Nulltoolkit;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.swingx.JXHyperlink;

/**
 * Panel mit Nachrichteninhalt, Adressen und Buttons.
 */
@SuppressWarnings("serial")
class EmailPanel extends JPanel {

    /**
     * Button, um den Inhalt der E-Mail zu versenden.
     */
    private final JButton sendButton = new JButton(ResourceProvider.instance().getText("TEXT_Send"));

    /**
     * Inhalt der Nachricht.
     */
    private final JTextArea bodyTextarea = new JTextArea();

    /**
     * Betreff/Subject der Nachricht.
     */
    private final JTextField subjectTextfield = new JTextField();

    /**
     * Sender der Nachricht.
     */
    private final JTextField senderTextfield = new JTextField();

    /**
     * Empfänger der Nachricht.
     */
    private final JTextField recipientTextfield = new JTextField();

    /**
     * BCC
     */
    private final JTextField bccTextField = new JTextField();

    /**
     * Bradevia-Konfiguration.
     */
    protected final BradeviaConfiguration configuration;

    /**
     * E-Mailversandkomponente.
     */
    private final EmailSender emailSender;

    /**
     * Shows, if it is a support email or not.
     */
    private boolean supportmode = false;

    /**
     * Die Nachricht, die versendet werden soll.
     *
     */
    private Email email;

    /**
     * Erzeugt eine EmailPanel-Instanz.
     *
     * @param email
     *            Nachricht, die versendet werden soll.
     * @param supportmode
     *            Zeigt an, ob es sich um einen Supportmodus handelt.
     * @param configuration
     *            Bradevia-Konfiguration.
     * @param emailSender
     *            E-Mailversandkomponente.
     */
    public EmailPanel(final Email email, final boolean supportmode,
            final BradeviaConfiguration configuration,
            final EmailSender emailSender) {
        this.configuration = configuration;
        this.emailSender = emailSender;
        // Must run before init, because buildLayout iterates the attachments of this.email; a null
        // email fails here with a NullPointerException on getContent().
        this.setEmail(email);
        this.init(supportmode);
    }

    /**
     * Initialisiert das EmailPanel.
     *
     * @param supportmode
     *            Shows, if it is a support email or not.
     */
    private void init(final boolean supportmode) {
        // Assigned before buildLayout, which reads the field to decide on the BCC row and the
        // sender label.
        this.supportmode = supportmode;
        this.bodyTextarea.setLineWrap(true);
        this.bodyTextarea.setWrapStyleWord(true);

        this.buildLayout();
        // setEditable never touches senderTextfield, so in support mode the sender stays editable
        // while everything else is locked.
        this.setEditable(!supportmode);

        this.sendButton.setToolTipText(ResourceProvider.instance().getText(
                "TEXT_Sends_the_currently_visible_email"));
        this.sendButton.addActionListener(new ActionListener() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Strict parsing is used for sending, and the list always holds exactly the one
                // visible email.
                final List<Email> list = new ArrayList<Email>();
                list.add(EmailPanel.this.getEmail(true));
                EmailPanel.this.send(list, EmailPanel.this.supportmode);
            }
        });

        // Runs after setEmail, so on construction the configured BCC address replaces whatever BCC
        // recipients the email carried; a later setEmail overwrites it again.
        if (configuration.getEmailConfiguration().getSendBcc()) {
            this.bccTextField.setText(configuration.getEmailConfiguration()
                    .getBccEmailAddress().getValue());
        }
    }

    /**
     * Versendet die Email(s).
     *
     * @param emails
     *            Emails, die versendet werden sollen.
     */
    protected void send(final List<Email> emails, final boolean supportmode) {
        // The assert is only checked when assertions are enabled; otherwise a null sender fails on
        // the next line with a NullPointerException.
        assert this.emailSender != null : "E-Mailversandkomponente nicht gesetzt.";
        emailSender.send(emails, supportmode);
    }

    /**
     * Baut das Layout im Panel auf.
     */
    private void buildLayout() {
        // Rows 1 to 6 are: gap, send button, separator, sender, gap, recipient. Without support
        // mode rows 7-8 hold the subject and rows 9-10 the BCC field, and the tail adds
        // attachments and body. That gives 15 rows with the body at row 14, or 13 rows in support
        // mode with the body at row 12.
        String rows = "7dlu, top:pref, "
                + "17dlu, pref, 7dlu, pref, ";
        if (!supportmode) {
            rows += "7dlu, pref, ";
        }
        rows += "7dlu, pref, 7dlu, "
        // Inhalt
                + "fill:pref:grow(0.1), 7dlu, fill:pref:grow(3.0), 7dlu";

        // Column 2 holds labels, column 4 the fields; xyw(2, y, 3) spans columns 2 to 4.
        final FormLayout layout = new FormLayout("7dlu, pref, 3dlu,"
                + " 120dlu:grow, 7dlu", rows);
        final CellConstraints cc = new CellConstraints();
        final DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);
        int y = 2;

        String senderText = "TEXT_Sender";
        if (supportmode) {
            senderText = "TEXT_Sender_please_specify";
        }

        // y advances so each add lands on the row planned above. Trace without support mode:
        // button 2, separator 3, sender 4, recipient 6, subject 8, BCC 10, attachments 12, body
        // 14.
        builder.add(this.sendButton, cc.xy(2, y++));
        builder.addSeparator("", cc.xyw(2, y++, 3));
        builder.add(this.buildSenderPanel(ResourceProvider.instance()
                .getText(senderText),
                this.senderTextfield), cc.xyw(2, y++, 3));
        ++y;
        builder.addLabel(ResourceProvider.instance().getText("TEXT_Recipient")
                + ":", cc.xy(2, y));
        builder.add(this.recipientTextfield, cc.xy(4, y));
        y += 2;
        builder.addLabel(ResourceProvider.instance().getText("TEXT_Subject")
                + ":", cc.xy(2, y));
        builder.add(this.subjectTextfield, cc.xy(4, y));

        // BCC/BK describtion
        y += 2;
        // Label and tooltip are prepared in both modes but only added to the layout outside
        // support mode.
        final JLabel bccLabel = new JLabel("Blindkopie (BCC/BK):");
        final String tipbcc = "Geben Sie mehrere E-Mail Adressen durch Komma oder Semikolon getrennt ein";
        this.bccTextField.setToolTipText(tipbcc);
        bccLabel.setToolTipText(tipbcc);

        // BCC/BK
        if (!supportmode) {
            // Consumes rows 9-10, which exist in the row spec only when not in support mode, so
            // this branch and the spec condition must stay in step.
            builder.add(bccLabel, cc.xy(2, y));
            builder.add(this.bccTextField, cc.xy(4, y));
            y += 2;
        }

        // Attachments
        builder.addLabel(ResourceProvider.instance()
                .getText("TEXT_File_attachments") + ":", cc.xy(2, y));
            // The attachment links are built once from the email held at construction; a later
            // setEmail does not rebuild them.
            JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
            for (final PreviewableEmailAttachment attachment : this.email.getEmailAttachments()) {
                final JXHyperlink filePreviewLink = new JXHyperlink(new AbstractAction(attachment.getDescription()) {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        // Each link captures its own attachment, so clicking it previews that
                        // file.
                        attachment.preview();
                    }
                });
                filePreviewLink.setToolTipText(attachment.getPath());
                panel.add(filePreviewLink);
            }
            builder.add(panel, cc.xy(4, y++));
        // Skips the gap row so the body lands on the fill:pref:grow(3.0) row.
        ++y;

        // Content
        final JScrollPane contentPanel = new JScrollPane(this.bodyTextarea);
        // A tiny preferred size keeps long message text from enlarging the row; the body's height
        // then comes from the grow weight of 3.0 against 0.1 for the attachment row.
        contentPanel.setPreferredSize(new Dimension(4, 4));
        builder.add(contentPanel, cc.xyw(2, y, 3));
    }

    /**
     * Baut das SenderPanel auf.
     *
     * @param header
     *            Header der Sektion.
     * @param emailComponent
     *            E-Mail-Komponente.
     * @return Das Panel.
     */
    private JPanel buildSenderPanel(final String header,
            final JTextField emailComponent) {
        // The empty row spec is fine because DefaultFormBuilder.append adds rows as it places the
        // label in column 1 and the field in column 3.
        final FormLayout panelLayout = new FormLayout("pref, 7dlu, pref:grow",
                "");
        final DefaultFormBuilder panelBuilder = new DefaultFormBuilder(
                panelLayout);
        panelBuilder.append(header + ":");
        panelBuilder.append(emailComponent);
        return panelBuilder.getPanel();
    }

    /**
     * Setzt die Email, die versendet werden soll.
     *
     * @param email
     *            Email, die versendet werden soll.
     */
    public void setEmail(final Email email) {
        // The email's content, recipient and sender must be non-null, since methods are called on
        // each.
        this.email = email;
        this.bodyTextarea.setText(email.getContent().getMessage());
        // Resetting the caret keeps the view at the start of long text instead of its end.
        this.bodyTextarea.setCaretPosition(0);
        this.subjectTextfield.setText(email.getContent().getSubject());
        this.subjectTextfield.setCaretPosition(0);
        this.recipientTextfield.setText(email.getRecipient().toFullString());
        this.senderTextfield.setText(email.getSender().toFullString());
        // Joins with commas, which getEmail splits on again, so the BCC list survives a round trip
        // through the field.
        this.bccTextField.setText(StringUtils.join(email.getBccRecipients(), ","));
    }

    /**
     * Setzt die Editierbarkeit der Eingabefelder.
     *
     * @param editable
     *            Wenn true, werden die Felder editierbar.
     */
    private void setEditable(final boolean editable) {
        // Dropping opacity lets the background show through, so a read-only body looks different
        // from an editable one.
        this.bodyTextarea.setEditable(editable);
        this.bodyTextarea.setOpaque(editable);
        this.subjectTextfield.setEditable(editable);
        this.recipientTextfield.setEditable(editable);
        this.bccTextField.setEditable(editable);
    }

    /**
     * Übernimmt die Eingaben in die aktuelle E-Mail.
     *
     * @param strict
     *            Whether the addresses are parsed strictly.
     * @return Aktuell sichtbare E-Mail
     */
    public Email getEmail(final boolean strict) {
        // Writes back into the same Email instance rather than a copy, so the caller and this
        // panel share the changes.
        final EmailAddress sender = EmailAddress.parse(this.senderTextfield.getText().trim(),
                strict);
        // The address is only replaced when the parsed one differs from the stored one.
        if (!Nulltoolkit.equals(sender, this.email.getSender())) {
            this.email.setSender(sender);
        }
        final EmailAddress recipient = EmailAddress.parse(this.recipientTextfield.getText().trim(),
                strict);
        if (!Nulltoolkit.equals(recipient, this.email.getRecipient())) {
            this.email.setRecipient(recipient);
        }

        // BCC recipients are rebuilt from the field on every call, so addresses removed in the
        // field are dropped from the email.
        this.email.clearBccRecipients();
        for (final String bcc : this.bccTextField.getText().trim().split("[,;]")) {
            if (!StringUtils.isEmpty(bcc)) {
                final EmailAddress btp = EmailAddress.parse(bcc.trim(), strict);
                if (btp != null) {
                    this.email.addBccRecipient(btp);
                }
            }
        }

        // Subject and body are stored trimmed, so leading and trailing whitespace typed by the
        // user is lost.
        this.email.setContent(new EmailText(this.subjectTextfield.getText()
                .trim(),
                this.bodyTextarea.getText().trim()));

        return this.email;
    }

    /**
     * Adds a document listener to the recipient and sender address fields.
     *
     * @param listener the document listener
     */
    public void addDocumentListener(final UpdaterDocumentListener listener) {
        // Only the sender and recipient fields notify the listener; edits to subject, body or BCC
        // do not.
        this.recipientTextfield.getDocument().addDocumentListener(listener);
        this.senderTextfield.getDocument().addDocumentListener(listener);
    }
}

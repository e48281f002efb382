/*
 * Builds a Swing form for the outgoing e-mail settings and a few related options, and writes every
 * edit straight back into the shared BradeviaConfiguration instead of waiting for a save step.
 * buildLayout, which overrides the ConfigPanel method, creates each field pre-filled from the
 * configuration and attaches a listener that pushes new text or checkbox state into it. It then
 * places the fields on a JGoodies FormLayout grid. The two checkboxes control which dependent
 * fields are editable through updateBccVisibility and updateSslPortVisibility, which read the
 * flags back from the configuration, so each setter must run before its helper.
 */
package de.bradevia.gui.config;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.gui.UpdaterDocumentListener;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.EmailAddress;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.jakobmagiera.gui.IntegerTextField;

import org.apache.commons.lang.StringUtils;

public class EmailConfigurationPanel extends ConfigPanel {

    /**
     * Held as a field rather than a local so updateBccVisibility can enable or disable it outside
     * buildLayout.
     */
    private final JTextField bccEmailAddressField = new JTextField();
    /**
     * These three are fields so updateSslPortVisibility can switch them, making the plain port or
     * the SSL port editable but never both.
     */
    private final JTextField sslPortField = new IntegerTextField();
    private final JLabel portLabel = new JLabel("Port");
    private final JTextField portField = new IntegerTextField();

    public EmailConfigurationPanel(BradeviaConfiguration configuration) {
        super(configuration);
    }

    @Override
    protected void buildLayout() {
        JTextField smtpHostField =
                new JTextField(configuration.getEmailConfiguration().
                getSmtpHostName());
        // Each keystroke or deletion rewrites the host name in the configuration, so the stored
        // value always matches the visible text.
        smtpHostField.getDocument().addDocumentListener(
                new UpdaterDocumentListener() {

                    protected void updateOccured(String hostName) {
                        configuration.getEmailConfiguration().
                                setSmtpHostName(hostName);
                    }
                });

        JTextField smtpUserField = new JTextField(configuration.
                getEmailConfiguration().getSmtpUsername());
        smtpUserField.getDocument().addDocumentListener(
                new UpdaterDocumentListener() {

                    protected void updateOccured(String username) {
                        configuration.getEmailConfiguration().
                                setSmtpUsername(username);
                    }
                });

        // The password field is typed as JTextField because only its document is used, and the
        // listener sees the typed characters as a plain String.
        JTextField smtpPasswordField = new JPasswordField(configuration.
                getEmailConfiguration().getSmtpPassword());
        smtpPasswordField.getDocument().addDocumentListener(
                new UpdaterDocumentListener() {

                    protected void updateOccured(String smtpPassword) {
                        configuration.getEmailConfiguration().
                                setSmtpPassword(smtpPassword);
                    }
                });


        JTextField addressField = new JTextField(configuration.
                getUserConfiguration().getEmail().getValue());
        addressField.getDocument().addDocumentListener(new UpdaterDocumentListener() {

            // The address is replaced by a new EmailAddress on every edit, so the real name is
            // copied over from the old one; without that step, typing in this field would drop the
            // stored name.
            protected void updateOccured(String email) {
                EmailAddress emailAddress = new EmailAddress(email);
                emailAddress.setRealname(configuration.
                        getUserConfiguration().getEmail().getRealname());

                configuration.getUserConfiguration().setEmail(emailAddress);
            }
        });

        JTextField realnameField =
                new JTextField(configuration.getUserConfiguration().getEmail().getRealname());
        realnameField.getDocument().addDocumentListener(new UpdaterDocumentListener() {

            protected void updateOccured(String realname) {
                // Unlike the address field, this mutates the existing EmailAddress in place, which
                // keeps the address value untouched.
                configuration.getUserConfiguration().getEmail().setRealname(realname);
            }
        });

        final JCheckBox bccCopyCheckBox = new JCheckBox(
                "Von allen E-Mails eine Kopie senden an" );
        // The initial state is set before the listener is added, so loading does not fire a write;
        // the explicit updateBccVisibility call near the end covers the starting enabled state
        // instead.
        bccCopyCheckBox.setSelected(configuration.getEmailConfiguration().getSendBcc());

        bccCopyCheckBox.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent event) {
                // The flag is stored first because updateBccVisibility reads it back from the
                // configuration rather than from the checkbox.
                configuration.getEmailConfiguration().setSendBcc(bccCopyCheckBox.isSelected());
                updateBccVisibility();
            }
        });

        bccEmailAddressField.setText(configuration.
                getEmailConfiguration().getBccEmailAddress().getValue());
        bccEmailAddressField.getDocument().addDocumentListener(
                new UpdaterDocumentListener() {

                    protected void updateOccured(String emailAddressString) {
                        // The BCC address is rebuilt from the text alone, with no real name
                        // carried over.
                        configuration.getEmailConfiguration().setBccEmailAddress(new EmailAddress(emailAddressString));
                    }
                });

        JTextField currencySymbolField = new JTextField(configuration.getCurrencySymbol());
        currencySymbolField.getDocument().addDocumentListener( new UpdaterDocumentListener() {
            @Override
            protected void updateOccured( String currencySymbol ) {
                configuration.setCurrencySymbol( currencySymbol );
            }
        } );

        final JCheckBox useSSLCheckbox =
                new JCheckBox( "Sichere Verbindung verwenden (SSL) mit Port" );
        boolean useSsl = configuration.getEmailConfiguration().getUseSsl();

        useSSLCheckbox.setSelected(useSsl);
        useSSLCheckbox.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent ce) {
                // Order matters as with the BCC box: updateSslPortVisibility reads useSsl from the
                // configuration, so it must be set first.
                configuration.getEmailConfiguration().setUseSsl(useSSLCheckbox.isSelected());
                updateSslPortVisibility();
            }
        });


        // Both port fields get their text before their listeners are attached, so filling them in
        // does not echo the same values back into the configuration.
        sslPortField.setText(Integer.toString(configuration.getEmailConfiguration().getSmtpSslPort()));
        portField.setText(Integer.toString(configuration.getEmailConfiguration().getSmtpPort()));
        portField.getDocument().addDocumentListener(new UpdaterDocumentListener() {

            protected void updateOccured(String newText) {
                // Empty text stores port 0, so clearing "25" to "" sets the SMTP port to 0;
                // otherwise the text is parsed as a decimal int, so "587" becomes 587.
                Integer port = 0;
                if (!StringUtils.isEmpty(newText)) {
                    port = Integer.parseInt(newText);
                }
                configuration.getEmailConfiguration().setSmtpPort(port);
            }
        });
        sslPortField.getDocument().addDocumentListener(new UpdaterDocumentListener() {

            protected void updateOccured(String newText) {
                // Same rule as the plain port: an empty field stores 0 as the SSL port.
                Integer port = 0;
                if (!StringUtils.isEmpty(newText)) {
                    port = Integer.parseInt(newText);
                }
                configuration.getEmailConfiguration().setSmtpSslPort(port);
            }
        });


        // Columns alternate 7dlu gaps with content, giving label, field, label, field at columns
        // 2, 4, 6 and 8, and only the field columns grow. The 24 rows alternate content rows with
        // 7dlu gap rows.
        FormLayout layout = new FormLayout(
                "7dlu, pref, 7dlu, pref:grow, 7dlu, pref, 7dlu, pref:grow",
                 "center:24dlu, " + // SMTP separator
                 "pref, "  + // mail host, port
                 "7dlu, "  +
                 "pref, "  + // ssl checkbox and ssl port field
                 "7dlu, "  +
                 "pref, "  + // login
                 "7dlu, "  +
                 "pref, "  + // password
                 "7dlu, "  +
                 "pref, "  + // email (from) address
                 "7dlu, "  +
                 "pref, "  + // name associated with the from address
                 "7dlu, "  +
                 "center:24dlu, " + // further settings separator
                 "pref, "  + // bcc checkbox and bcc address
                 "7dlu, "  +
                 "pref, "  + // currency symbol
                 "7dlu, "  +
                 "pref, 7dlu, pref, 7dlu, pref, 7dlu");

        DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);
        CellConstraints cc = new CellConstraints();

        // row skips by 2 past each gap row but by 1 after a separator, which has no gap row after
        // it. Traced: 1 (separator), 2, 4, 6, 8, 10, 12, 14 (separator), 15, 17, ending at 19, so
        // rows 19 to 24 get no components here.
        int row = 1;
        // xyw spans the separator across all 8 columns, including the outer gap columns.
        builder.addSeparator( "SMTP Konfiguration (ausgehende E-Mails)", cc.xyw(1,row,8));

        row = row+1;
        // The server row is the only row that uses the right-hand pair of columns, for the port
        // label and port field.
        builder.addTitle("Server", cc.xy(2,row));
        builder.add(smtpHostField, cc.xy(4,row));
        builder.add(portLabel, cc.xy(6,row));
        builder.add(portField, cc.xy(8,row));

        row = row+2;
        builder.add( useSSLCheckbox, cc.xy(2,row) );
        builder.add(sslPortField, cc.xy(4,row));

        row = row+2;
        builder.addLabel("Benutzername",cc.xy(2,row));
        builder.add(smtpUserField, cc.xy(4,row));

        row = row+2;
        builder.addLabel("Passwort",cc.xy(2,row));
        builder.add(smtpPasswordField, cc.xy(4,row));

        row = row+2;
        builder.addLabel("Ihre E-Mailadresse", cc.xy(2,row));
        builder.add(addressField, cc.xy(4,row));

        row = row+2;
        builder.addLabel("Ihr Name", cc.xy(2,row));
        builder.add(realnameField, cc.xy(4,row));


        row = row+2;
        builder.addSeparator( "Weitere Einstellungen", cc.xyw(1,row,8));

        row = row+1;
        builder.add(bccCopyCheckBox, cc.xy(2,row));
        builder.add(bccEmailAddressField, cc.xy(4,row));

        row = row+2;
        // This label is looked up by key through ResourceProvider, whereas the other labels are
        // literal German strings.
        builder.addLabel(ResourceProvider.instance().getText("TEXT_currency_symbol_in_emails"), cc.xy(2, row));
        builder.add(currencySymbolField, cc.xy(4, row));

        row = row+2;
        // The change listeners only fire on later changes, so these calls set the starting enabled
        // states to match the stored flags.
        updateBccVisibility();
        updateSslPortVisibility();
        builder.setDefaultDialogBorder();
    }

    /**
     * The BCC field is disabled, not hidden, while sending a copy is off, so its text stays
     * visible and stored.
     */
    private void updateBccVisibility() {
        bccEmailAddressField.setEnabled(configuration.
                getEmailConfiguration().getSendBcc());
    }

    /**
     * With SSL on, the plain port label and field are disabled and the SSL port field is enabled;
     * with SSL off, it is the other way round.
     */
    private void updateSslPortVisibility() {
        boolean useSsl = configuration.getEmailConfiguration().getUseSsl();
        portLabel.setEnabled(!useSsl);
        portField.setEnabled(!useSsl);
        sslPortField.setEnabled(useSsl);
    }
}

/*
 * Builds the general invoice settings form and writes every edit straight into the shared
 * configuration objects as it happens, with no separate apply step. The buildLayout override first
 * creates each control, seeded from the current configuration. It then attaches a listener to each
 * control that pushes changes back, and finally places the controls in a JGoodies form. The
 * include-tax checkbox enables or disables the dependent tax controls, both on first build and on
 * every toggle. Hiding the panel flags the configuration as changed.
 */
package de.bradevia.gui.config;

import com.google.inject.Inject;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.BradeviaUtil;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.InvoiceConfiguration;
import de.bradevia.config.global.GlobalConfiguration;
import de.bradevia.gui.ImageLoader;
import de.bradevia.gui.UpdaterDocumentListener;
import de.bradevia.localization.ResourceProvider;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.MessageFormat;
import java.text.NumberFormat;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

import net.jakobmagiera.gui.IntegerTextField;
import net.jakobmagiera.gui.MultilineLabel;
import net.jakobmagiera.gui.action.ActionWithAccelerator;
import net.jakobmagiera.lang.functional.Function1;
import net.jakobmagiera.lang.functional.Procedure2;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.swingx.JXLabel;
import org.jdesktop.swingx.painter.ImagePainter;

public class InvoicePanelGeneral extends ConfigPanel{

    /**
     * Loads logo images by file name, both for the stored logo and for a newly chosen one.
     */
    private final ImageLoader imageLoader;
    /**
     * Supplies the invoice directory shown in the notice text, and is passed on to the image
     * chooser.
     */
    private final GlobalConfiguration globalConfiguration;

    @Inject
    public InvoicePanelGeneral(GlobalConfiguration globalConfiguration, BradeviaConfiguration configuration, ImageLoader imageLoader) {
        super(configuration);
        this.imageLoader = imageLoader;
        this.globalConfiguration = globalConfiguration;
    }

    /**
     * Every control created here is a local captured by an anonymous listener, so the controls
     * live only as long as this form and are reachable only through those listeners.
     */
    @Override
    protected void buildLayout() {

        /*
         * Define image field
         */
        final JXLabel imagePanel = new JXLabel("", SwingConstants.CENTER);
        // Fixed preview size. The distort scale type below stretches any logo to exactly these 126
        // by 51 pixels, ignoring its aspect ratio.
        imagePanel.setPreferredSize(new Dimension(126, 51));
        String invoiceLogoName = configuration.getInvoiceConfiguration().getInvoiceLogoName();
        final ImagePainter imagePainter = new ImagePainter();
        imagePainter.setBorderPaint(Color.black);
        imagePainter.setScaleToFit(true);
        imagePainter.setScaleType(ImagePainter.ScaleType.Distort);
        imagePanel.setBackgroundPainter(imagePainter);
        // A null name means no logo is set. The label then shows placeholder text with a border
        // instead of a painted image.
        if (invoiceLogoName != null) {
            imagePainter.setImage(imageLoader.loadImageFromResources(invoiceLogoName));
        }else {
            imagePanel.setText("Kein Bild");
            imagePanel.setBorder(new LineBorder(Color.black));
        }

        /*
         * Define actions
         */
        Action chooseImageAction = new ActionWithAccelerator(ResourceProvider.instance().getText("TEXT_choose_new_picture"),
                null,
                ResourceProvider.instance().getText("TEXT_Tooltip_choose_new_picture")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                // A null result means the user picked nothing, and everything is left unchanged.
                File chosenImage = BradeviaUtil.chooseImageFile(globalConfiguration, configuration,InvoicePanelGeneral.this);
                if (chosenImage != null) {
                    // Only the file name is kept and reloaded through the resource loader, so the
                    // stored logo is looked up by name rather than by the chosen path.
                    imagePainter.setImage(imageLoader.loadImageFromResources(chosenImage.getName()));
                    imagePanel.setText("");
                    imagePanel.repaint();
                    configuration.getInvoiceConfiguration().setInvoiceLogoName(chosenImage.getName());
                }
            }
        };
        Action removeImageAction = new ActionWithAccelerator("Bild entfernen", null, "Es erscheint kein Firmenlogo in der Rechnung") {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Puts the preview back into the same placeholder state the build step uses for a
                // null logo name. It also stores null, so the placeholder also appears the next
                // time the form is built.
                imagePainter.setImage(null);
                imagePanel.setText("Kein Bild");
                imagePanel.setBorder(new LineBorder(Color.black));

                imagePanel.repaint();

                configuration.getInvoiceConfiguration().setInvoiceLogoName(null);
            }
        };

        InvoiceConfiguration invoiceConfiguration = configuration.getInvoiceConfiguration();
        // The helper takes the target object, a setter called with the new checked state, and a
        // getter for the current state. The same pattern is used for every checkbox in this form.
        JCheckBox sendAttachmentBox =
                BradeviaUtil.createCheckBox(
                        invoiceConfiguration,
                        new Procedure2<InvoiceConfiguration, Boolean>() {
                            @Override
                            public void apply(InvoiceConfiguration configuration, Boolean value) {
                                configuration.setSendInvoicesAsAttachment(value);
                            }
                        },
                        new Function1<Boolean, InvoiceConfiguration>() {
                            @Override
                            public Boolean apply(InvoiceConfiguration configuration) {
                                return configuration.getSendInvoicesAsAttachment();
                            }
                        });


        JTextField invoiceNumberField = new IntegerTextField(String.valueOf(configuration.getCurrentInvoiceId()));
        invoiceNumberField.getDocument().addDocumentListener(new UpdaterDocumentListener() {
            @Override
            protected void updateOccured(String input) {
                // Empty input is stored as 0, so clearing the field resets the counter instead of
                // keeping the old number. For example, "" stores 0 and "42" stores 42.
                Integer invoiceNum = 0;
                if (!StringUtils.isEmpty(input)) {
                    invoiceNum = Integer.parseInt(input);
                }
                configuration.setCurrentInvoiceId(invoiceNum);
            }
        });
        // The invoice directory is substituted into the localized notice as its first format
        // argument.
        MultilineLabel noticeLabel = new
                MultilineLabel(MessageFormat.format(ResourceProvider.instance()
                                .getText("TEXT_notice_when_changing_invoice_number"),
                        globalConfiguration.getInvoiceDir()));

        JTextField steuerNrField = new JTextField(invoiceConfiguration.getSteuernummer());
        steuerNrField.getDocument().addDocumentListener(new UpdaterDocumentListener() {
            @Override
            protected void updateOccured(String input) {
                invoiceConfiguration.setSteuernummer(input);
            }
        });


        JTextField umsatzSteuerIdField = new JTextField(invoiceConfiguration.getUmsatzsteuerId());
        umsatzSteuerIdField.getDocument().addDocumentListener(new UpdaterDocumentListener() {
            @Override
            protected void updateOccured(String input) {
                invoiceConfiguration.setUmsatzsteuerId(input);
            }
        });

        JLabel steuernrLabel = new JLabel("Steuernummer");
        JLabel umsatzsteuerIdLabel = new JLabel("UmsatzsteuerId");


        JLabel steuersatzLabel = new JLabel("Standardsteuersatz");
        // A percent format shows the stored fraction as a percentage. A stored 0.19 displays as
        // 19%, and committing "7%" stores 0.07.
        final FormattedField taxrate = new FormattedField(NumberFormat.getPercentInstance());
        Double value = configuration.getInvoiceConfiguration().getTaxrate();
        taxrate.setValue(value);
        taxrate.setColumns(4);
        taxrate.addCommitListener(new FormattedField.CommitListener() {
            @Override
            public void commitComplete(Object mod) {
                // The committed value comes from the percent format as a Number, so the cast
                // relies on that formatter.
                Number value = (Number)mod;
                configuration.getInvoiceConfiguration().setTaxrate(value.doubleValue());
            }
        });

        JLabel showTaxOnEveryArticleLabel = new JLabel(ResourceProvider.instance().getText("TEXT_showTaxOnEveryInvoiceItem"));
        JLabel showTaxOnEveryArticleLabel2 = new JLabel("Normalerweise wird die Steuer einzeln nur bei unterschiedlichem Steuersatz ausgewiesen");
        JCheckBox showTaxOnEveryArticleCheckbox = BradeviaUtil.createCheckBox(
                invoiceConfiguration,
                new Procedure2<InvoiceConfiguration, Boolean>() {
                    @Override
                    public void apply(InvoiceConfiguration configuration,
                            Boolean value) {
                        configuration.setShowTaxOnEveryArticle(value);
                    }
                },
                new Function1<Boolean, InvoiceConfiguration>() {
                    @Override
                    public Boolean apply(InvoiceConfiguration configuration) {
                        return configuration.getShowTaxOnEveryArticle();
                    }
                }
                );
        // Sets the initial enabled state of the tax controls from the stored flag. Without this
        // call they would start enabled even when tax output is off.
        updateTaxFieldsVisibility(
                invoiceConfiguration.getIncludeTaxOnInvoices(),
                showTaxOnEveryArticleCheckbox,
                showTaxOnEveryArticleLabel,
                showTaxOnEveryArticleLabel2,
                steuersatzLabel,
                taxrate,
                steuerNrField,
                umsatzSteuerIdField,
                steuernrLabel,
                umsatzsteuerIdLabel
        );


        JCheckBox includeTaxBox =
                BradeviaUtil.createCheckBox(
                        invoiceConfiguration,
                        new Procedure2<InvoiceConfiguration, Boolean>() {
                            @Override
                            public void apply(InvoiceConfiguration configuration, Boolean value) {
                                // The flag must be written before the update call, because the
                                // call reads the flag back from the configuration to decide the
                                // enabled state.
                                configuration.setIncludeTaxOnInvoices(value);
                                updateTaxFieldsVisibility(
                                        invoiceConfiguration.getIncludeTaxOnInvoices(),
                                        showTaxOnEveryArticleCheckbox,
                                        showTaxOnEveryArticleLabel,
                                        showTaxOnEveryArticleLabel2,
                                        steuersatzLabel,
                                        taxrate,
                                        steuerNrField,
                                        umsatzSteuerIdField,
                                        steuernrLabel,
                                        umsatzsteuerIdLabel
                                        );
                            }
                        },
                        new Function1<Boolean, InvoiceConfiguration>() {
                            @Override
                            public Boolean apply(InvoiceConfiguration configuration) {
                                return configuration.getIncludeTaxOnInvoices();
                            }
                        });
        
        
        
        // Unlike the other checkboxes, this one targets the top-level configuration rather than
        // the invoice settings.
        JCheckBox senderLineBox =
                BradeviaUtil.createCheckBox(
                		configuration,
                        new Procedure2<BradeviaConfiguration, Boolean>() {
                            @Override
                            public void apply(BradeviaConfiguration configuration, Boolean value) {
                                configuration.setIncludeSenderOnAddresses(value);
                            }
                        },
                        new Function1<Boolean, BradeviaConfiguration>() {
                            @Override
                            public Boolean apply(BradeviaConfiguration configuration) {
                                return configuration.getIncludeSenderOnAddresses();
                            }
                        });


        // Four component columns separated by 7dlu gaps. Only the last column grows, so wide items
        // such as the notice label and the trailing label in the per-item tax row take the spare
        // width.
        FormLayout layout = new FormLayout(
                "left:pref, 7dlu, pref, 7dlu, pref, 7dlu, fill:pref:grow");
        // The builder adds rows to this panel itself. Each append fills the next column, and
        // nextLine starts a new row.
        DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);
        builder.setDefaultDialogBorder();

        builder.appendTitle("Rechnungen als Dateianhang in generierten E-Mails");
        builder.append(sendAttachmentBox);builder.nextLine();

        builder.appendTitle("Absenderzeile auf Adressetiketten schreiben");
        builder.append(senderLineBox);builder.nextLine();

        builder.appendTitle("Aktuelle fortlaufende Rechnungsnummer");
        // The number field and its notice share one row. An unrelated-components gap row then
        // separates the next section.
        builder.append(invoiceNumberField);builder.append(noticeLabel);builder.nextLine();builder.appendUnrelatedComponentsGapRow();builder.nextLine();

        builder.appendSeparator("Firmenlogo"); builder.nextLine();
        // Preview, choose button and remove button sit side by side in the first three component
        // columns.
        builder.append(imagePanel);builder.append(new JButton(chooseImageAction)); builder.append(new JButton(removeImageAction));builder.nextLine();builder.appendUnrelatedComponentsGapRow();builder.nextLine();

        builder.appendSeparator("Steuer");builder.nextLine();
        builder.appendTitle("Steuer auf Rechnungen ausweisen"); builder.append(includeTaxBox);builder.nextLine();
        builder.append(showTaxOnEveryArticleLabel);builder.append(showTaxOnEveryArticleCheckbox);builder.append(showTaxOnEveryArticleLabel2);builder.nextLine(); // tax can be shown on every position
        builder.append(steuernrLabel); builder.append(steuerNrField);builder.nextLine();
        builder.append(umsatzsteuerIdLabel); builder.append(umsatzSteuerIdField);builder.nextLine();
        // The glue row at the end takes up leftover vertical space, which keeps the rows packed at
        // the top.
        builder.append(steuersatzLabel);builder.append(taxrate);builder.appendGlueRow();
    }

    /**
     * Only toggles the enabled state, so the components stay visible and keep their values.
     * Passing false greys them out without clearing what the user entered.
     */
    private void updateTaxFieldsVisibility(boolean enable, JComponent ...component){
        for (JComponent jComponent : component) {
            jComponent.setEnabled(enable);
        }
    }

    /**
     * Edits are already written through while the panel is open. This marks the configuration as
     * changed each time the panel is hidden, whether or not anything was edited.
     */
    @Override
    protected void panelHidden() {
        configuration.setChanged();
    }
    
}

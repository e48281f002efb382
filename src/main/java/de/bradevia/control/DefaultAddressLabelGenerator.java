/*
 * Turns a list of orders into address output for a chosen scheme. The addressLabels scheme asks
 * for a start position on the label sheet and then previews a generated document. Every other
 * scheme opens an export panel in a dialog. The three collaborators are injected once and read
 * through the getters.
 */
package de.bradevia.control;

import com.google.inject.Inject;

import de.bradevia.config.AddressGenerationScheme;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.document.DocumentGenerator;
import de.bradevia.export.AbstractAddressExportPanel;
import de.bradevia.export.deutschepost.DeutschePostAddressExportPanel;
import de.bradevia.export.dpd.DPDAddressExportPanel;
import de.bradevia.export.hermes.HermesAddressExportPanel;
import de.bradevia.gui.MainView;
import de.bradevia.gui.action.VisitWebsiteAction;
import de.bradevia.gui.printing.LabelPrintPositionChooserPanel;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Order;

import java.awt.BorderLayout;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXHyperlink;

public class DefaultAddressLabelGenerator implements AddressLabelGenerator {

    private final MainView mainView;
    private final DocumentGenerator documentGenerator;
    private final BradeviaConfiguration configuration;

    /**
     * Package-private and marked for injection, so instances come from the injector, which
     * ControlModule maps from AddressLabelGenerator.
     */
    @Inject
    DefaultAddressLabelGenerator(MainView mainView, DocumentGenerator documentGenerator, BradeviaConfiguration configuration) {
        this.mainView = mainView;
        this.configuration = configuration;
        this.documentGenerator = documentGenerator;
    }

    @Override
    public boolean generateAddressLabelsForScheme(AddressGenerationScheme scheme, List<Order> ordersWithoutShippingAddress) {
        // With no orders there is nothing to show, so the method returns true, which reports the
        // call as not cancelled.
        if (ordersWithoutShippingAddress.isEmpty()) {
            return true;
        }

        if ("addressLabels".equals(scheme.getId())) {
            //Adressetiketten

            final JPanel printingPositionPanel = new JPanel(new BorderLayout());
            printingPositionPanel.add(new JLabel("Ab welcher Position im Etikettenbogen soll gedruckt werden?"), BorderLayout.NORTH
            );

            // The chooser gets the number of labels needed and the sheet grid saved from the last
            // run.
            final LabelPrintPositionChooserPanel labelChooserPanel = new LabelPrintPositionChooserPanel(ordersWithoutShippingAddress.size(), getConfiguration().getLabelPrintColumns(), getConfiguration().getLabelPrintRows());
            printingPositionPanel.add(labelChooserPanel, BorderLayout.CENTER);

            //Link to a hint for the user
            final JXHyperlink hyperlink;
            // The address is a fixed literal, so a malformed URL or URI here is a programming
            // error and is rethrown unchecked.
            try {
                hyperlink = new JXHyperlink(new VisitWebsiteAction(new URL("http://www.forum.example/viewtopic.php?f=12&t=839").toURI(), "Bitte beachten Sie diesen Hinweis"));
                printingPositionPanel.add(hyperlink, BorderLayout.SOUTH);
            } catch (MalformedURLException ex) {
                throw new RuntimeException(ex);
            } catch (URISyntaxException ex) {
                throw new RuntimeException(ex);
            }

            final int choice = JOptionPane.showConfirmDialog(getMainView().getFrame(), printingPositionPanel, getConfiguration().getInitialState().getGenerateAddressesST().getLocalizedDescription(), JOptionPane.OK_CANCEL_OPTION);
            // Any answer other than OK, including closing the dialog, counts as a cancel and
            // returns false without saving the grid.
            if (choice == JOptionPane.OK_OPTION) {
                final int startIndex = labelChooserPanel.getSelectedStartposition();

                // Storing the grid, which the user may have changed, makes it the default for the
                // next label run.
                getConfiguration().setLabelPrintColumns(labelChooserPanel.getColumnCount());
                getConfiguration().setLabelPrintRows(labelChooserPanel.getRowCount());

                // The selected start position is passed with the orders to the compiled report,
                // and the result is shown in a preview window titled Adressen.
                DocumentGenerator.preview("Adressen", getDocumentGenerator().generateAddresses("/de/bradevia/res/addresses.jasper", ordersWithoutShippingAddress, startIndex));
            } else {
                return false;
            }
        } else {
            //AddressExport
            final AbstractAddressExportPanel addressExportPanel;
            // Scheme ids are matched exactly. Any id that is neither of the first two, including
            // an unknown one, gets the third export panel.
            if ("hermesCsvFiles".equals(scheme.getId())) {
                addressExportPanel = new HermesAddressExportPanel(getConfiguration(), scheme, ordersWithoutShippingAddress);
            } else if ("deutschePostCsvFiles".equals(scheme.getId())) {
                addressExportPanel = new DeutschePostAddressExportPanel(getConfiguration(), scheme, ordersWithoutShippingAddress);
            } else {
                addressExportPanel = new DPDAddressExportPanel(getConfiguration(), scheme, ordersWithoutShippingAddress);
            }
            // The localized menu text is a MessageFormat pattern whose placeholder receives the
            // scheme's localized name.
            final JDialog dialog = new JDialog(getMainView().getFrame(), MessageFormat.format(ResourceProvider.instance().getText("TEXT_Menu_generate_csv"), scheme.getLocalizedName()));
            dialog.add(addressExportPanel);
            dialog.setSize(900, 600);
            dialog.setLocationRelativeTo(getMainView().getFrame());
            // A JDialog built with this constructor is not modal, so setVisible returns at once
            // and the method reports success before the user has finished the export.
            dialog.setVisible(true);
        }
        return true;
    }

    /**
     * @return the mainView
     */
    public MainView getMainView() {
        return mainView;
    }

    /**
     * @return the documentGenerator
     */
    public DocumentGenerator getDocumentGenerator() {
        return documentGenerator;
    }

    /**
     * @return the configuration
     */
    public BradeviaConfiguration getConfiguration() {
        return configuration;
    }

}

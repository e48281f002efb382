package de.bradevia.gui;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.event.CFocusListener;
import bibliothek.gui.dock.common.intern.CDockable;
import com.bric.swing.PreferencePanel;
import com.bric.swing.PreferenceSetting;
import com.bric.swing.TitledWindow;
import com.google.inject.Provider;

import de.bradevia.BradeviaConstants;
import de.bradevia.config.global.GlobalConfiguration;
import de.bradevia.control.ApplicationController;
import de.bradevia.gui.config.AgentCustomerConfigPanel;
import de.bradevia.gui.config.BradeviaConfigPanel;
import de.bradevia.gui.config.BackupConfigurationPanel;
import de.bradevia.gui.config.CommissionModelConfigPanel;
import de.bradevia.gui.config.DocumentTemplatePanel;
import de.bradevia.gui.config.EbayConfigurationPanel;
import de.bradevia.gui.config.EmailConfigurationPanel;
import de.bradevia.gui.config.EmailTemplatePanel;
import de.bradevia.gui.config.FeedbackConfigurationPanel;
import de.bradevia.gui.config.InvoicePanelGeneral;
import de.bradevia.gui.config.InvoiceTemplatePanel;
import de.bradevia.gui.config.OrderStatePanel;
import de.bradevia.gui.config.PayPalConfigurationPanel;
import de.bradevia.gui.config.PersonalDataConfigPanel;
import de.bradevia.gui.config.VisualConfigurationPanel;
import de.bradevia.localization.ResourceProvider;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelListener;
import net.jakobmagiera.gui.image.ImageHelper;

/**
 * Main application frame that also listens to table model and property changes, including those of
 * the order state table.
 */
public class MainWindow extends JFrame implements TableModelListener, PropertyChangeListener, MainView {

	private final ApplicationController controller;
	private final Provider<UserView> userView;
	private final Provider<OrderStatePanel> orderStatePanel;
	private final GlobalConfiguration globalConfiguration;
	private DefaultSingleCDockable configDockable;

	private final Provider<DocumentTemplatePanel> documentTemplatePanel;
	private final Provider<InvoicePanelGeneral> invoicePanelGeneral;
	private final Provider<InvoiceTemplatePanel> invoiceTemplatePanel;
	private final Provider<VisualConfigurationPanel> visualConfigPanel;

	// Builds the preference panel with its setting categories and hooks it
	// into the configuration dockable and look and feel changes.
	private PreferencePanel createPreferencePanel() {
		final PreferencePanel pp = new PreferencePanel();
		pp.setAnimateTransitions(false);

		final PreferenceSetting[] emailSettings = {
				new PreferenceSetting(new ImageIcon(ImageHelper
						.loadImageAsResource(BradeviaConstants.SETTINGS_EMAIL_IMG)),
						"Allgemein", new EmailConfigurationPanel(controller.getConfiguration())),
				new PreferenceSetting(new ImageIcon(ImageHelper
						.loadImageAsResource(BradeviaConstants.SETTINGS_EMAILTEXTS_IMG)),
						"E-Mailtexte", new EmailTemplatePanel(controller.getConfiguration()))
		};

		// The panel is given this preference panel's search provider, so it can be placed only in
		// pp.
		final AgentCustomerConfigPanel agentCustomerPanel = new AgentCustomerConfigPanel(
				pp.getSearchProvider(),
				controller, userView.get().getAgentcustomerActions());

		// The agent panel is registered with the configuration for user and commission model
		// changes, and it stays registered after the preference panel is gone.
		controller.getConfiguration().addPropertyChangeListener(
				"user", agentCustomerPanel);
		controller.getConfiguration().addPropertyChangeListener(
				"commissionmodel", agentCustomerPanel);

		final PreferenceSetting[] agentSettings = {
				new PreferenceSetting(new ImageIcon(ImageHelper
						.loadImageAsResource(BradeviaConstants.SETTINGS_AGENT_IMG)),
						"Kundenverwaltung", agentCustomerPanel),
				new PreferenceSetting(new ImageIcon(ImageHelper
						.loadImageAsResource(BradeviaConstants.SETTINGS_COMMISSION_IMG)),
						"Provisionsmodelle",
						new CommissionModelConfigPanel(controller.getConfiguration()))
		};
		final PreferenceSetting[] ebaySettings = {
				new PreferenceSetting(new ImageIcon(ImageHelper
						.loadImageAsResource(BradeviaConstants.SETTINGS_FEEDBACK_IMG)),
						"Bewertungen", new FeedbackConfigurationPanel(controller
								.getConfiguration())),
				new PreferenceSetting(
						new ImageIcon(
								ImageHelper
										.loadImageAsResource(BradeviaConstants.SETTINGS_FETCH_AUCTIONS_IMG)),
						ResourceProvider.instance().getText("TEXT_ebay_sync_settings"),
						new EbayConfigurationPanel(controller.getConfiguration())),
				new PreferenceSetting(
						new ImageIcon(
								ImageHelper.loadImageAsResource(BradeviaConstants.SETTINGS_PAYPAL_IMG)),
						ResourceProvider.instance().getText("TEXT_Paypal_Configuration"),
						new PayPalConfigurationPanel(controller.getConfiguration()))
		};

		// Each provider is asked once per preference panel, so these panels come from the
		// provider's own scoping.
		final PreferenceSetting[] documentSettings = {
				new PreferenceSetting(new ImageIcon(ImageHelper
						.loadImageAsResource(BradeviaConstants.SETTINGS_INVOICES_IMG)),
						"Einstellungen", invoicePanelGeneral.get()),
				new PreferenceSetting(new ImageIcon(ImageHelper
						.loadImageAsResource(BradeviaConstants.SETTINGS_INVOICE_TEMPLATES_IMG)),
						"Rechnungstexte", invoiceTemplatePanel.get()),
				new PreferenceSetting(new ImageIcon(ImageHelper
						.loadImageAsResource(BradeviaConstants.SETTINGS_DOCUMENT_TEMPLATES_IMG)),
						"Dokumentvorlagen", documentTemplatePanel.get())
		};

		// The table model listener is set on the instance returned by this call, and MainWindow
		// then receives its tableChanged events.
		final OrderStatePanel orderStates = orderStatePanel.get();
		orderStates.setTableModelListener(MainWindow.this);

		final PreferenceSetting[] bradeviaSettings = {
				new PreferenceSetting(new ImageIcon(ImageHelper
						.loadImageAsResource(BradeviaConstants.SETTINGS_BRADEVIA_IMG)),
						"Allgemein", new BradeviaConfigPanel(controller.getConfiguration(),
								globalConfiguration)),
				new PreferenceSetting(new ImageIcon(ImageHelper
						.loadImageAsResource(BradeviaConstants.SETTINGS_BACKUPS_IMG)),
						"Backups", new BackupConfigurationPanel(controller
								.getConfiguration(), globalConfiguration)),
				new PreferenceSetting(new ImageIcon(ImageHelper
						.loadImageAsResource(BradeviaConstants.SETTINGS_PERSONAL_IMG)),
						ResourceProvider.instance().getText("TEXT_personal_data"),
						new PersonalDataConfigPanel(controller
								.getConfiguration(), controller
								.getConfiguration().getUserConfiguration()
								.getAddress(), controller
								.getConfiguration().getUserConfiguration()
								.getBankinformation())),
				new PreferenceSetting(
						new ImageIcon(
								ImageHelper
										.loadImageAsResource(BradeviaConstants.SETTINGS_ORDER_STATES_IMG)),
						ResourceProvider.instance().getText("TEXT_Orderstates"),
						false,
						orderStatePanel.get()),
				new PreferenceSetting(new ImageIcon(ImageHelper
					.loadImageAsResource(BradeviaConstants.SETTINGS_VISUALS_IMG)),
					ResourceProvider.instance().getText("TEXT_visual_configuration"),
					visualConfigPanel.get()),
		};

		pp.addPreferenceCategory("Bradevia", bradeviaSettings);
		pp.addPreferenceCategory("E-Mail", emailSettings);
		pp.addPreferenceCategory("Dokumente & Rechnungen", documentSettings);
		pp.addPreferenceCategory("ebay", ebaySettings);
		pp.addPreferenceCategory("Verkaufsagent", agentSettings);

		pp.setTitledWindow(new TitledWindow() {
			@Override
			public void setTitle(final String title) {
				// The field is read at call time, so the title follows whichever dockable the
				// field holds when the panel changes its title.
				configDockable.setTitleText(title);
			}
		});
		// This listener is added to UIManager, which is shared by the whole application, and it
		// holds pp, so each call to this method adds another listener that keeps its panel
		// reachable.
		UIManager.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				if ("lookAndFeel".equals(evt.getPropertyName())) {
					// Setting categories that are not currently on screen would keep their old UI
					// delegates, so the whole panel tree is refreshed when the look and feel
					// changes.
					SwingUtilities.updateComponentTreeUI(pp);
				}
			}
		});
		// configDockable must already be set before this method runs, or this call throws a
		// NullPointerException; the title callback above reads the field only later, when a title
		// is set.
		configDockable.addFocusListener(new CFocusListener() {
			@Override
			public void focusLost(final CDockable dockable) {
				// Losing dockable focus counts as hiding the current setting, and gaining focus
				// counts as showing it again.
				pp.firePreferenceSettingHidden();
			}

			@Override
			public void focusGained(final CDockable dockable) {
				pp.firePreferenceSettingShown();
			}
		});

		return pp;
	}

}

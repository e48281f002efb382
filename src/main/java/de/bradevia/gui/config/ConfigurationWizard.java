/*
 * Builds the first-run setup wizard from four pages in a fixed order: an introduction, the eBay
 * user name, e-mail settings and personal data. Every page is sized to fit the largest one, and
 * the user-name page rejects an empty name. Finishing reads that name from the wizard settings,
 * passes it to the configuration and fires a global change. The e-mail and personal-data pages
 * embed panels that receive the configuration directly. Callers go through the static factory
 * because the constructor is private.
 */
package de.bradevia.gui.config;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.gui.wizard.TextOnlyWizardPage;
import de.bradevia.localization.ResourceProvider;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Map;

import javax.swing.JTextField;

import net.jakobmagiera.gui.MultilineLabel;

import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardException;
import org.netbeans.spi.wizard.WizardPage;

public class ConfigurationWizard {
	private static final String ID_START = "start";
	private static final String ID_EBAYUSER = "ebayuser";
	private final BradeviaConfiguration configuration;
	
	private ConfigurationWizard(BradeviaConfiguration configuration) {
		super();
		this.configuration = configuration;
	}

	private Wizard create() {
		WizardPage[] pages = new WizardPage[] { createStartPage(), createEbayUserPage(),
				createEmailSettingsPage(), createPersonalDataPage() };
		
		// A Rectangle made from a Dimension starts at 0,0, so the union is just the largest width
		// and the largest height. Pages of 500x400 and 450x650 give 500x650, and the height stays
		// 650. If every page were under 600 high, say 500x400, the first page would ask for
		// 500x600.
		Rectangle pageArea = new Rectangle(pages[0].getPreferredSize());
		for(WizardPage currentPage: pages) {
			Rectangle currentBounds = new Rectangle(currentPage.getPreferredSize());
			pageArea.add(currentBounds);
		}
		// the first page determines the wizard size; make it at least 600 high
		pages[0].setPreferredSize(new Dimension(pageArea.width, Math.max(pageArea.height, 600)));
		
		return WizardPage.createWizard("Erstmalige Konfiguration", pages, new WizardPage.WizardResultProducer() {
			@Override
			public boolean cancel(Map settings) {
				return true;
			}

			@Override
			public Object finish(Map settings) throws WizardException {
				// The value is stored under ID_EBAYUSER because the user-name field carries that
				// name. The page's validation keeps it non-empty, and surrounding spaces are
				// trimmed before getEbayUser is called with it.
				configuration.getEbayUser(settings.get(ID_EBAYUSER).toString().trim());
				configuration.fireGlobalChange();
				// The configuration object itself is the wizard's result.
				return configuration;
			}
		});
	}
	
	public static Wizard createConfigurationWizard(BradeviaConfiguration configuration) {
		return new ConfigurationWizard(configuration).create();
	}
	
	private WizardPage createStartPage() {
		return new TextOnlyWizardPage("start", ResourceProvider.instance().getText("TEXT_config_wizard_short_introduction"),
				ResourceProvider.instance().getText("TEXT_config_wizard_short_introduction_content"));
	}
	
	private WizardPage createPersonalDataPage() {
		WizardPage personalDataPage = new WizardPage("pdata", ResourceProvider.instance().getText("TEXT_personal_data"));
		FormLayout layout = new FormLayout("fill:pref:grow", "top:pref, 7dlu, top:pref:grow");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout, personalDataPage);
		CellConstraints cc = new CellConstraints();
		builder.add(new MultilineLabel("Die folgenden Angaben erscheinen in generierten E-Mails und Rechnungen."),
				cc.rc(1, 1));
		builder.add(new PersonalDataConfigPanel(configuration, configuration.getUserConfiguration().getAddress(),
				configuration.getUserConfiguration().getBankinformation()), cc.rc(3, 1));
		return personalDataPage;
	}
	
	private WizardPage createEmailSettingsPage() {
		WizardPage emailSettings = new WizardPage("emailsettings", ResourceProvider.instance().getText("TEXT_config_wizard_email_settings"));
		FormLayout layout = new FormLayout("fill:pref:grow", "top:pref, 7dlu, top:pref:grow");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout, emailSettings);
		CellConstraints cc = new CellConstraints();
		builder.add(new MultilineLabel(ResourceProvider.instance().getText("TEXT_config_wizard_email_settings_content") + ":"), cc.rc(1, 1));
		builder.add(new EmailConfigurationPanel(configuration), cc.rc(3, 1));
		return emailSettings;		
	}
	
	private WizardPage createEbayUserPage() {
		final JTextField usernameField = new JTextField();
		usernameField.setName(ID_EBAYUSER);
		// An existing primary user's name is prefilled, so running the wizard again shows the
		// current value.
		if(configuration.getPrimaryEbayUser() != null) {
			usernameField.setText(configuration.getPrimaryEbayUser().getUsername());
		}
		WizardPage ebayUser = new WizardPage("ebayuser", ResourceProvider.instance().getText("TEXT_config_wizard_username")) {
			@Override
			protected String validateContents(Component c, Object e) {
				// A non-null message marks the page as invalid, and null lets the wizard move on.
				// Input made only of whitespace counts as empty.
				if(usernameField.getText().trim().length() == 0) {
					return "Der Benutzername darf nicht leer sein";
				} else {
					return null;
				}
			}

			@Override
			public void requestFocus() {
				// Focus is passed on to the text field so the user can start typing as soon as the
				// page opens.
				super.requestFocus();
				usernameField.requestFocus();
			}			
		};
		FormLayout layout = new FormLayout("120dlu, fill:pref:grow", "pref, 7dlu, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout, ebayUser);
		CellConstraints cc = new CellConstraints();
		// The label spans both columns, while the field sits in the 120dlu first column only.
		builder.add(new MultilineLabel(ResourceProvider.instance().getText("TEXT_config_wizard_username_content")),
				cc.rcw(1, 1, 2));
		builder.add(usernameField, cc.rc(3, 1));		
		return ebayUser;
	}
}

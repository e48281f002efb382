/*
 * Builds a form for the PayPal API credentials and the payment-check policy, and writes each edit
 * straight into the shared configuration's PayPal section. buildLayout stacks an explanation, a
 * link that opens PayPal profile pages in a browser, three credential text fields and a policy
 * combo box. Each text field comes from addField, which attaches a document listener that hands
 * the field's text to a receiver calling the matching setter. The field is then filled from the
 * stored value. The combo box writes the chosen policy back through an item listener.
 */
package de.bradevia.gui.config;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.BradeviaConstants;
import de.bradevia.BradeviaUtil;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.PaypalConfiguration;
import de.bradevia.gui.UpdaterDocumentListener;
import de.bradevia.localization.ResourceProvider;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import net.jakobmagiera.gui.MultilineLabel;
import net.magiera.jakob.rib.BackgroundWorkDisplayer;

import org.jdesktop.swingx.JXHyperlink;
import org.jdesktop.swingx.renderer.StringValue;

public class PayPalConfigurationPanel extends ConfigPanel {
	public PayPalConfigurationPanel(final BradeviaConfiguration configuration) {
		super(configuration);

		final Dimension preferredSize = new Dimension(640, 210);
		setPreferredSize(preferredSize);
	}

	@Override
	protected void buildLayout() {
		// Five columns: labels in column 1, fields starting in column 3, and a growing column 5.
		// Full-width rows span all 5 columns, and fields span 3 (columns 3 to 5), so they stretch
		// with the panel.
		final FormLayout layout = new FormLayout("pref, 7dlu, pref, 7dlu, pref:grow");

		final DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);
		builder.setDefaultDialogBorder();

		final MultilineLabel explanationLabel = new MultilineLabel(ResourceProvider.instance()
				.getText("TEXT_PayPal_Configuration_explanation"));
		builder.append(explanationLabel, 5);
		builder.nextLine();

		final JXHyperlink loginLink = new JXHyperlink(new AbstractAction(ResourceProvider.instance()
				.getText("TEXT_Login_Paypal")) {

			@Override
			public void actionPerformed(final ActionEvent event) {
				// The user's address country code, lowercased, becomes a path segment of the
				// PayPal URLs. A missing address or country code throws a NullPointerException
				// here.
				final String countryCode = configuration.getUserConfiguration().getAddress().getCountryCode().toString()
						.toLowerCase();
				// The sandbox flag swaps the PayPal host for its test host, and every URL below
				// uses it.
				final String baseUri = BradeviaConstants.USE_SANDBOX ? "https://www.sandbox.paypal.com/"
						: "https://www.paypal.com/";
				// Four URLs are handed over, from the country-specific API-access page, through
				// the country-specific and generic profile summaries, to the bare host.
				BradeviaUtil.openInBrowser(baseUri + countryCode + "/cgi-bin/webscr?cmd=_profile-api-access&upgrade.x=1",
						baseUri + countryCode + "/cgi-bin/webscr?cmd=_profile-summary&nav=0.5", baseUri
								+ "cgi-bin/webscr?cmd=_profile-summary&nav=0.5", baseUri);
			}
		});

		builder.append(loginLink, 5);
		builder.nextLine();
		builder.appendUnrelatedComponentsGapRow();
		builder.nextLine();

		final BackgroundWorkDisplayer.ResultReceiver<String> apiUsernameSetter = new BackgroundWorkDisplayer.ResultReceiver<String>() {
			@Override
			public void receiveResult(final String value) {
				configuration.getPaypalConfiguration().setApiUsername(value);
			}
		};
		final JTextField apiUsernameField = addField(builder, "API-Benutzername", apiUsernameSetter);
		final String apiUsername = configuration.getPaypalConfiguration().getApiUsername();
		apiUsernameField.setText(apiUsername);

		final BackgroundWorkDisplayer.ResultReceiver<String> apiPasswordSetter = new BackgroundWorkDisplayer.ResultReceiver<String>() {
			@Override
			public void receiveResult(final String value) {
				configuration.getPaypalConfiguration().setApiPassword(value);
			}
		};
		final JTextField apiPasswordField = addField(builder, "API-Passwort", apiPasswordSetter);
		final String apiPassword = configuration.getPaypalConfiguration().getApiPassword();
		apiPasswordField.setText(apiPassword);

		final BackgroundWorkDisplayer.ResultReceiver<String> apiSignatureSetter = new BackgroundWorkDisplayer.ResultReceiver<String>() {
			@Override
			public void receiveResult(final String value) {
				configuration.getPaypalConfiguration().setApiSignature(value);
			}
		};
		final JTextField apiSignatureField = addField(builder, "Unterschrift (Signatur)", apiSignatureSetter);
		final String apiSignature = configuration.getPaypalConfiguration().getApiSignature();
		apiSignatureField.setText(apiSignature);

		builder.appendRelatedComponentsGapRow();
		builder.nextLine();

		// Lists every CheckPaymentPolicy constant, shown by its toString text.
		final JComboBox checkPaymentPolicyBox = BradeviaUtil.buildComboBox(PaypalConfiguration.CheckPaymentPolicy.values(),
				StringValue.TO_STRING);
		final PaypalConfiguration.CheckPaymentPolicy checkPaymentPolicy = configuration.getPaypalConfiguration()
				.getCheckPaymentPolicy();
		// The stored policy is selected before the listener is attached at the addItemListener
		// call, so this initial selection is not written back.
		checkPaymentPolicyBox.setSelectedItem(checkPaymentPolicy);
		final ItemListener callback = new ItemListener() {

			@Override
			public void itemStateChanged(final ItemEvent e) {
				// A selection change fires DESELECTED for the old item and SELECTED for the new
				// one. Only SELECTED stores, so each change causes one write.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					configuration.getPaypalConfiguration().setCheckPaymentPolicy(
							(PaypalConfiguration.CheckPaymentPolicy) e.getItem());
				}
			}
		};
		checkPaymentPolicyBox.addItemListener(callback);
		// The label goes in the current column and the box in the next field column, without
		// spanning to the growing column.
		builder.append(ResourceProvider.instance().getText("TEXT_checkPaymentPolicy"));
		builder.append(checkPaymentPolicyBox);
	}

	/**
	 * Appends a labelled text field whose changes are passed to the given setter.
	 */
	private JTextField addField(final DefaultFormBuilder builder, final String label,
			final BackgroundWorkDisplayer.ResultReceiver<String> setter) {
		final JTextField textField = new JTextField();
		// Every edit pushes the field's full current text to the setter, so the configuration
		// follows the field keystroke by keystroke.
		textField.getDocument().addDocumentListener(new UpdaterDocumentListener() {
			@Override
			protected void updateOccured(final String value) {
				setter.receiveResult(value);
			}
		});
		builder.append(label);
		builder.append(textField, 3);
		builder.nextLine();

		return textField;
	}
}

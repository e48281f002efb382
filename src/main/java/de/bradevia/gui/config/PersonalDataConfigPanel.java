/*
 * Combines an address panel, a telephone field and a bank-information panel under three
 * separators. The Address and BankInformation objects given to the constructor are passed on to
 * their sub-panels. Telephone edits replace the user configuration's TelephoneNumber on every
 * change. Hiding the panel marks the whole configuration as changed.
 */
package de.bradevia.gui.config;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.config.BankInformation;
import de.bradevia.gui.UpdaterDocumentListener;
import de.bradevia.model.Address;
import de.bradevia.model.TelephoneNumber;

import javax.swing.JTextField;

public class PersonalDataConfigPanel extends ConfigPanel {
	private final Address address;
	private final BankInformation bankInformation;

	/**
	 * Konstruktor.
	 * 
	 */
	public PersonalDataConfigPanel(final BradeviaConfiguration configuration, final Address address,
			final BankInformation bankInformation) {
		super(configuration);
		this.address = address;
		this.bankInformation = bankInformation;
	}

	@Override
	protected void buildLayout() {
		final AddressPanel addressPanel = new AddressPanel(Address.ALL_COUNTRIES, address);
		final BankInformationPanel bankPanel = new BankInformationPanel(bankInformation);

		final JTextField telephoneNumberField = new JTextField(configuration.getUserConfiguration().getTelephoneNumber()
				.getValue());
		telephoneNumberField.getDocument().addDocumentListener(new UpdaterDocumentListener() {
			@Override
			protected void updateOccured(final String value) {
				configuration.getUserConfiguration().setTelephoneNumber(new TelephoneNumber(value));
			}
		});


		// Rows repeat a 7dlu gap, a 24dlu separator row and a pref content row. With offset
		// starting at 2, the sections use rows 2/3, 5/6 and 8/9.
		final FormLayout layout = new FormLayout("7dlu, 7dlu, pref, 7dlu, pref:grow, 7dlu",
				"7dlu, center:24dlu, pref, 7dlu, center:24dlu, pref, 7dlu, center:24dlu, pref, 7dlu, center:24dlu, pref");
		final DefaultFormBuilder builder = new DefaultFormBuilder(layout, this);
		final CellConstraints cc = new CellConstraints();

		// offset++ puts each separator on its row and the content one row below. offset += 2 then
		// skips the gap row to the next separator.
		int offset = 2;
		builder.addSeparator("Adresse", cc.rcw(offset++, 2, 4));
		builder.add(addressPanel, cc.rcw(offset, 2, 5));

		offset += 2;
		builder.addSeparator("Telefonnummer", cc.rcw(offset++, 2, 4));
		builder.add(telephoneNumberField, cc.rcw(offset, 3, 4));

		offset += 2;
		builder.addSeparator("Bankdaten", cc.rcw(offset++, 2, 4));
		// The bank panel spans columns 3 to 5, while the address panel spans columns 2 to 6.
		builder.add(bankPanel, cc.rcw(offset, 3, 3));
	}

	@Override
	protected void panelHidden() {
		// Runs unconditionally, so the configuration is flagged changed even if nothing was
		// edited.
		configuration.setChanged();
	}
}

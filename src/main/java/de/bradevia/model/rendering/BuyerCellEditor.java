package de.bradevia.model.rendering;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.gui.config.AddressPanel;
import de.bradevia.model.Address;
import de.bradevia.model.Buyer;
import de.bradevia.model.EmailAddress;

import javax.swing.JComponent;
import javax.swing.JTextField;

import net.jakobmagiera.gui.focus.RequestFocusProxy;
import net.jakobmagiera.gui.table.render.AbstractComplexCellEditor;
import net.jakobmagiera.gui.table.render.ColumnWidthAdjuster;
import net.jakobmagiera.lang.Cloner;

/**
 * Editor for a buyer cell: eBay name, email address and address of the buyer.
 */
public class BuyerCellEditor extends AbstractComplexCellEditor implements ColumnWidthAdjuster {
	/**
	 * Copy of the edited buyer, so a cancelled edit leaves the order's buyer unchanged.
	 */
	private Buyer buyer;
	/**
	 * Whether the shipping address was the main address when editing started; it then follows the edited address.
	 */
	private boolean sameShippingAddress;
	private final JTextField ebayNameField = new JTextField(15);
	private final JTextField emailField = new JTextField(15);

	@Override
	protected JComponent createEditingView(Object value) {
		buyer = Cloner.clone((Buyer) value);
		sameShippingAddress = buyer.getAddress().equals(buyer.getShippingAddress());
		ebayNameField.setText(buyer.getEbayName());
		emailField.setText(buyer.getEmailAddress() == null ? "" : buyer.getEmailAddress().toFullString());
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 7dlu, 120dlu", ""));
		builder.setDefaultDialogBorder();
		builder.append("eBay-Name", ebayNameField);
		builder.append("E-Mail", emailField);
		builder.append(new AddressPanel(Address.ALL_COUNTRIES, buyer.getAddress()), 3);
		// Focus requests on the cell go to the eBay name.
		return RequestFocusProxy.installOn(builder.getPanel(), ebayNameField).getProxy();
	}

	@Override
	protected Object retrieveValueFromEditor(Object editedValue) {
		buyer.setEbayName(ebayNameField.getText().trim());
		// An address that cannot be parsed keeps the old one.
		EmailAddress email = EmailAddress.parse(emailField.getText().trim(), false);
		if (email != null) {
			buyer.setEmailAddress(email);
		}
		if (sameShippingAddress) {
			buyer.setShippingAddress(buyer.getAddress());
		}
		return buyer;
	}

	@Override
	public int getDesiredWidth() {
		return editorComponent.getPreferredSize().width;
	}
}

/*
 * Builds the popup menu behind the address label link in an order table cell, with one action per
 * configured address generation scheme; each action generates labels for just the current order
 * when triggered. Schemes whose keyword occurs in the lowercased shipping name move to the front
 * and are marked bold. All other schemes are appended in configuration order.
 */
package de.bradevia.model.rendering;

import de.bradevia.config.AddressGenerationScheme;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.control.AddressLabelGenerator;
import de.bradevia.gui.OrderTable;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Order;
import de.bradevia.model.ShippingInformation;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.jdesktop.swingx.renderer.StringValue;

public class ShippingLinkAction extends PopupLinkAction<ShippingInformation> {
	
	/**
	 * Handle for address generation
	 */
	private final AddressLabelGenerator addressLabelGenerator;
	/**
	 * Backend configuration
	 */
	private final BradeviaConfiguration configuration;
	
	/**
	 * CTOR.
	 * @param configuration Backend configuration
	 * @param table Table holding these cells
	 * @param addressLabelGenerator LabelGenerator
	 */
	public ShippingLinkAction(final BradeviaConfiguration configuration, final OrderTable table, final AddressLabelGenerator addressLabelGenerator) {
		// The StringValue ignores its argument, so every cell shows the same link text.
		super(table, new StringValue() {
			@Override
			public String getString(Object arg0) {
				return "Adressetiketten generieren";
			}
		});
		this.configuration = configuration;
		this.addressLabelGenerator = addressLabelGenerator;
	}
	
	@SuppressWarnings("serial")
	@Override
	protected Collection<Action> getPopupActions() {
		List<Action> result = new ArrayList<Action>();
		// The order is read once, when the popup is built, and captured by each action. Later
		// selection changes do not affect actions that are already built.
		final Order order = getCurrentOrder();
		for (final AddressGenerationScheme addressGenerationScheme : configuration.getAddressGenerationSchemes()) {
			AbstractAction linkAction = new AbstractAction(addressGenerationScheme.getLocalizedName()) {
				@Override
				public void actionPerformed(ActionEvent e) {
					addressLabelGenerator.generateAddressLabelsForScheme(addressGenerationScheme, Collections.singletonList(order));
				}
			};
			// Every scheme except the one with id "addressLabels" gets a tooltip with its
			// localized name filled in.
			if (!"addressLabels".equals(addressGenerationScheme.getId())) {
				linkAction.putValue(Action.SHORT_DESCRIPTION, MessageFormat.format(ResourceProvider.instance().getText("TEXT_Tooltip_generate_csv"), addressGenerationScheme.getLocalizedName()));
			}
			// Schemes whose keyword matches the order's shipping type are shown first and in bold
			if ((addressGenerationScheme.getKeyWord() != null) && (order.getShippingInformation().getName().toLowerCase().indexOf(addressGenerationScheme.getKeyWord()) >= 0)) {
				linkAction.putValue("MAKE_BOLD_LINK",
						Boolean.valueOf(true));				
				// Inserting at index 0 reverses the order of matching schemes: if A and then B
				// match, the list starts B, A.
				result.add(0,linkAction);
			} else {
				result.add(linkAction);
			}			
		}
		return result;
	}

	@Override
	protected String getPopupTitle() {
		// The popup title is fixed text and does not depend on the order.
		return "Art der Adressetiketten";
	}

}

/*
 * Renders a Buyer table cell as a panel holding a text label and a warning icon. configureContent
 * sets the label text and an HTML tooltip that lists the address and, when it differs, the
 * shipping address. buildPanel lays the two labels out side by side and shows the icon only under
 * the configured conditions. Both labels are created once and reused for every cell.
 */
package de.bradevia.model.rendering;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import de.bradevia.BradeviaConstants;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.localization.ResourceProvider;
import de.bradevia.model.Address;
import de.bradevia.model.Buyer;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.jakobmagiera.gui.image.ImageHelper;
import net.jakobmagiera.gui.table.render.CompoundComponentProvider;

import org.jdesktop.swingx.renderer.CellContext;

public class BuyerComponentProvider extends CompoundComponentProvider {

	/**
	 * Shared by all instances: a growing text column at least 20dlu wide, a 2dlu gap, and a
	 * right-aligned icon column at preferred size, in one vertically centred row.
	 */
	private static final FormLayout FORM_LAYOUT = new FormLayout("20dlu:grow, 2dlu, right:pref", "center:pref:grow");

	private final JLabel label;

	private final JLabel internationalShippingImageLabel;

	private final BradeviaConfiguration configuration;

	public BuyerComponentProvider(BradeviaConfiguration configuration) {
		label = createLabel();
		internationalShippingImageLabel = new JLabel(new ImageIcon(ImageHelper
				.loadImageAsResource(BradeviaConstants.INTERNATIONAL_SHIPPING_ATTENTION_IMG)));
		this.configuration = configuration;
	}

	@Override
	protected void configureContent(CellContext context) {
		Buyer buyer = (Buyer) context.getValue();
		label.updateUI();
		label.setText(getString(buyer));
		label.setToolTipText(buildTooltipText(context));
		internationalShippingImageLabel.setToolTipText("Versand ins Ausland");

		super.configureContent(context);
	}

	private String buildTooltipText(CellContext context) {

		// A null context yields no tooltip.
		if (context == null) {
			return null;
		}

		Buyer buyer = (Buyer) context.getValue();

		StringBuffer buffer = new StringBuffer();
		buffer.append("<html>");

		buffer.append("<u>");
		buffer.append(ResourceProvider.instance().getText("TEXT_address"));
		buffer.append(":");

		buffer.append("</u>");
		buffer.append("<br />");

		addAddressToTooltip(buyer.getAddress(), buffer);

		// The shipping section is added only when the shipping address is not equal to the main
		// address, preceded by a blank line.
		if (!buyer.getShippingAddress().equals(buyer.getAddress())) {

			// render shippment address
			buffer.append("<br />");
			buffer.append("<br />");

			buffer.append("<u>");
			buffer.append(ResourceProvider.instance().getText("TEXT_Shipping_address"));
			buffer.append(":");

			buffer.append("</u>");
			buffer.append("<br />");

			addAddressToTooltip(buyer.getShippingAddress(), buffer);
		}

		buffer.append("</html>");
		return buffer.toString();
	}

	/**
	 * Appends the name in bold, then each address line followed by a break, then the country with
	 * no trailing break.
	 */
	private void addAddressToTooltip(Address address, StringBuffer buffer) {
		// render address

		buffer.append("<b>");
		buffer.append(address.getName());
		buffer.append("</b>");
		buffer.append("<br />");

		Iterable<String> lines = address.getAddresslines();

		for (String line : lines) {
			buffer.append(line);

			buffer.append("<br />");
		}

		buffer.append(address.getCountry());

	}

	@Override
	protected void buildPanel(JPanel panel, CellContext context) {
		DefaultFormBuilder builder = new DefaultFormBuilder(FORM_LAYOUT, panel);
		builder.append(label);
		builder.append(internationalShippingImageLabel);

		Buyer buyer = (Buyer) context.getValue();
		// The icon shows only if the warning is enabled and the shipping address is international
		// relative to the user's own country code; e.g. with the warning enabled, a foreign
		// shipping address shows it.
		internationalShippingImageLabel.setVisible(configuration.getVisualConfiguration()
				.getShowInternationalAddressWarning()
				&& buyer.getShippingAddress().isInternational(
						configuration.getUserConfiguration().getAddress().getCountryCode()));
	}

}

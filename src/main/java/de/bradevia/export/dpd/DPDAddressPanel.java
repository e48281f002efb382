package de.bradevia.export.dpd;

import com.ebay.soap.eBLBaseComponents.CountryCodeType;

import de.bradevia.export.AbstractExportAddressPanel;

/**
 * DPD address panel. In this panel the address and all its text fields is
 * exposed to the user.
 * 
 */
class DPDAddressPanel extends AbstractExportAddressPanel<DPDAddress> {

	/**
	 * Constructor.
	 * 
	 * @param address
	 *            The address to display.
	 * @param domesticCountry
	 *            The domestic country.
	 */
	public DPDAddressPanel(final DPDAddress address,
			final CountryCodeType domesticCountry) {
		// The base panel exposes all fields and the domestic country; this class only fixes the
		// address type to DPDAddress.
		super(address, domesticCountry);
	}

}

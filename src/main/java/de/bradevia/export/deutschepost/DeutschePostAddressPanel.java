/*
 * Editing panel for a DeutschePostAddress that adds nothing of its own and passes the address and
 * home country to the generic panel.
 */
package de.bradevia.export.deutschepost;

import com.ebay.soap.eBLBaseComponents.CountryCodeType;

import de.bradevia.export.AbstractExportAddressPanel;

/**
 * Panel for Deutsche Post address
 */
class DeutschePostAddressPanel extends AbstractExportAddressPanel<DeutschePostAddress> {
    public DeutschePostAddressPanel(DeutschePostAddress exportAddress, CountryCodeType homeCountry) {
        super(exportAddress, homeCountry);
    }
}

/*
 * Supplies the DPD pieces of the generic address export panel: factories for the address model,
 * its edit panel and the CSV exporter, plus fixed answers for the category, file overwriting and
 * the provider's web pages. The base class receives these through the overridden hooks. All
 * addresses share one empty category, and the category set holds only that value, so the two hooks
 * always agree.
 */
package de.bradevia.export.dpd;

import com.ebay.soap.eBLBaseComponents.CountryCodeType;

import de.bradevia.config.AddressGenerationScheme;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.export.AbstractAddressExportPanel;
import de.bradevia.export.AbstractExportAddressPanel;
import de.bradevia.export.CSVAddressExporter;
import de.bradevia.model.Order;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * DPD export panel. This panel shows the DPD addresses to the user and exports
 * them with the DPD CSV exporter.
 * 
 */
public class DPDAddressExportPanel extends
        AbstractAddressExportPanel<DPDAddress> {

    /**
     * Shared by getCategoryName and getCategoryNames, so the category given to each address is
     * always a member of the returned set.
     */
    private static final String EMPTY_CATEGORY = ""; //$NON-NLS-1$

    /**
     * Constructor.
     * 
     * @param bradeviaConfiguration
     *            Bradevia configuration.
     * @param addressScheme
     *            Address scheme.
     * @param orders
     *            Orders.
     */
    public DPDAddressExportPanel(final BradeviaConfiguration bradeviaConfiguration, final AddressGenerationScheme addressScheme,
            final List<Order> orders) {
        super(bradeviaConfiguration, addressScheme, orders);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DPDAddress createAddress() {
        // A fresh address starts with empty text fields, no country and the check-on-import flag
        // set to true.
        return new DPDAddress();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AbstractExportAddressPanel<DPDAddress> createAddressPanel(final DPDAddress address, final CountryCodeType domesticCountry) {
        return new DPDAddressPanel(address, domesticCountry);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CSVAddressExporter<DPDAddress> createCSVExporter(final BradeviaConfiguration configuration) {
        return new DPDCSVAddressExporter(configuration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getWebsiteImportLinkTitle() {
        return "Adressbuch => CSV Export/Import"; //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getCategoryName(final DPDAddress address, final BradeviaConfiguration configuration) {
        return EMPTY_CATEGORY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean getOverwriteExistingFile() {
        // Returns false on every call, independent of the configuration or orders.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String[] getShippingProviderUrls(final CountryCodeType domesticCountry) {
        // The domestic country is ignored, so every country gets the same two URLs, in insertion
        // order with the email confirmation page first.
        Collection<String> urls = new ArrayList<String>();
        urls.add("https://www.zf.dpddirect.de/confirmemail"); //$NON-NLS-1$
        urls.add("https://www.dpddirect.de/"); //$NON-NLS-1$
        return urls.toArray(new String[0]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Set<String> getCategoryNames() {
        // Collections.singleton returns an immutable one-element set holding the empty category.
        return Collections.singleton(EMPTY_CATEGORY);
    }

}

/*
 * Export panel for this address type. It plugs the address class, its edit panel and its CSV
 * exporter into the generic panel through factory methods. It sorts addresses into a national and
 * an international category by comparing them with the user's own country, and it supplies
 * candidate websites for each country. The names returned by getCategoryNames are the only two
 * values getCategoryName can give.
 */
package de.bradevia.export.hermes;

import com.ebay.soap.eBLBaseComponents.CountryCodeType;

import de.bradevia.config.AddressGenerationScheme;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.export.AbstractAddressExportPanel;
import de.bradevia.export.AbstractExportAddressPanel;
import de.bradevia.export.CSVAddressExporter;
import de.bradevia.model.Address;
import de.bradevia.model.Order;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HermesAddressExportPanel extends
        AbstractAddressExportPanel<HermesAddress> {
    private static final String CATEGORY_NATIONAL      = "national";
    private static final String CATEGORY_INTERNATIONAL = "international";

	public HermesAddressExportPanel(BradeviaConfiguration config,
			AddressGenerationScheme scheme, List<Order> orders) {
		super(config, scheme, orders);
	}

    @Override
    protected AbstractExportAddressPanel<HermesAddress> createAddressPanel(
            HermesAddress address, CountryCodeType defaultCountry) {
        return new HermesAddressPanel(address, defaultCountry);
    }

    @Override
    protected HermesAddress createAddress() {
        return new HermesAddress();
    }

    @Override
    protected CSVAddressExporter<HermesAddress> createCSVExporter(
            BradeviaConfiguration config) {
        return new HermesCSVAddressExporter();
    }

    @Override
    protected String getWebsiteImportLinkTitle() {
        return "Import Adressdaten";
    }

    @Override
    protected String getCategoryName(HermesAddress address,
            BradeviaConfiguration config) {
        // The reference country comes from the user's configured own address, not from the country
        // chosen for the single address.
        if (address.isInternational(config.getUserConfiguration().getAddress()
                .getCountryCode())) {
            return CATEGORY_INTERNATIONAL;
        }
        return CATEGORY_NATIONAL;
    }

    @Override
    protected String[] getShippingProviderUrls(CountryCodeType country) {
        // Builds five candidate sites for the country in a fixed order. The first uses https, with
        // the lowercased two-letter code as the domain suffix and the three-letter code in the
        // path. The other four use http and only the lowercased suffix.
        Collection<String> providerUrls = new ArrayList<String>();

        String lowerCase = country.toString().toLowerCase();
        String iso3Country = Address.getISO3Country(country);

        // Deutschland: https://privatpaketservice.hlg.de/wps/myportal/PRIPS_DEU
        providerUrls.add("https://privatpaketservice.hlg." + lowerCase
                + "/wps/myportal/PRIPS_" + iso3Country);

        providerUrls.add("http://privatpaketservice.hlg." + lowerCase);

        providerUrls.add("http://www.hermes-logistik-gruppe." + lowerCase);
        providerUrls.add("http://www.hermes-vs." + lowerCase);

        providerUrls.add("http://www.hlg." + lowerCase);

        return providerUrls.toArray(new String[0]);
    }

    @Override
    protected boolean getOverwriteExistingFile() {
        return true;
    }

    @Override
    protected Set<String> getCategoryNames() {
        // This set must hold every value getCategoryName can return, so both constants are added.
        Set<String> categories = new HashSet<String>();
        categories.add(CATEGORY_INTERNATIONAL);
        categories.add(CATEGORY_NATIONAL);

        return categories;
    }
}

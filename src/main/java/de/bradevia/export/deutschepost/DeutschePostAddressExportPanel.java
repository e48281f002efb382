/*
 * Supplies the Deutsche Post pieces to the generic address export panel: how to create an empty
 * address and its editing panel, which CSV exporter to use, which provider pages to open and how
 * addresses are grouped. Addresses are grouped by country name. getCategoryNames derives the full
 * set of groups from the same country list that an address accepts.
 */
package de.bradevia.export.deutschepost;

import com.ebay.soap.eBLBaseComponents.CountryCodeType;

import de.bradevia.config.AddressGenerationScheme;
import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.export.AbstractAddressExportPanel;
import de.bradevia.export.AbstractExportAddressPanel;
import de.bradevia.export.CSVAddressExporter;
import de.bradevia.model.Address;
import de.bradevia.model.Order;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;

/**
 * Displays address export for {@link DeutschePostAddress}es
 */
public class DeutschePostAddressExportPanel extends AbstractAddressExportPanel<DeutschePostAddress> {
    /**
     * Used only to read the valid country list, which is a static array and so does not depend on
     * any address's state.
     */
    private static final DeutschePostAddress SAMPLE = new DeutschePostAddress();

    private DeutschePostCSVAddressExporter csvExport;

    public DeutschePostAddressExportPanel(BradeviaConfiguration config, AddressGenerationScheme scheme,
            List<Order> allOrders) {
        super(config, scheme, allOrders);
    }

    @Override
    protected DeutschePostAddress createAddress() {
        return new DeutschePostAddress();
    }

    @Override
    protected AbstractExportAddressPanel<DeutschePostAddress> createAddressPanel(DeutschePostAddress address,
            CountryCodeType homeCountry) {
        return new DeutschePostAddressPanel(address, homeCountry);
    }

    @Override
    protected CSVAddressExporter<DeutschePostAddress> createCSVExporter(BradeviaConfiguration config) {
        // Built on the first call and reused afterwards; later calls return it even if passed a
        // different configuration.
        if (csvExport == null) {
            csvExport = new DeutschePostCSVAddressExporter(config);
        }
        return csvExport;
    }

    @Override
    protected String getWebsiteImportLinkTitle() {
        return "Adress-Datenimport";
    }

    @Override
    protected String getCategoryName(DeutschePostAddress address, BradeviaConfiguration config) {
        // Uses the same name lookup that getCategoryNames applies to each valid country.
        return Address.getCountryName(address.getCountry());
    }

    @Override
    protected String[] getShippingProviderUrls(CountryCodeType homeCountry) {
        // Three provider pages, returned in the order they are added.
        Collection<String> result = new ArrayList<String>();
        result.add("https://internetmarke.deutschepost.de/internetmarke");
        result.add("http://deutschepost.de/internetmarke");
        result.add("http://deutschepost.de");
        return result.toArray(new String[0]);
    }

    @Override
    protected boolean getOverwriteExistingFile() {
        return true;
    }

    @Override
    protected Set<String> getCategoryNames() {
        // Collected into a set, so two country codes that map to the same name yield a single
        // category.
        return new HashSet<String>(CollectionUtils.collect(Arrays.asList(SAMPLE.getValidCountries()),
                new Transformer() {
                    @Override
                    public Object transform(Object obj) {
                        return Address.getCountryName((CountryCodeType) obj);
                    }
                }));
    }
}

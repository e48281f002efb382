/*
 * Turns one address into a CSV row that always has twelve columns: seven name and address values,
 * a county column filled only for Ireland, the three-letter country code, and three empty trailing
 * columns. A missing country leaves both country columns empty.
 */
package de.bradevia.export.hermes;

import com.ebay.soap.eBLBaseComponents.CountryCodeType;

import de.bradevia.export.CSVAddressExporter;
import de.bradevia.model.Address;

import java.util.ArrayList;
import java.util.Collection;

class HermesCSVAddressExporter extends CSVAddressExporter<HermesAddress> {
    protected HermesCSVAddressExporter() {
        super(null);
    }

    @Override
    protected String[] getFields(HermesAddress address) {
        Collection<Object> out = new ArrayList<Object>();
        out.add(address.getFirstname());
        out.add(address.getLastname());
        out.add(address.getAdditionalAddressLine());
        out.add(address.getStreet());
        out.add(address.getHousenumber());
        out.add(address.getPostalCode());
        out.add(address.getCity());
        if (address.getCountry() != null) {
        	if (address.getCountry().equals(CountryCodeType.IE)) {
        		out.add(address.getCounty());
        	} else {
        		out.add("");
        	}
        	out.add(Address.getISO3Country(address.getCountry()));
        } else {
        	out.add("");
        	out.add("");
        }
        out.add("");
        out.add("");
        out.add("");
        // Every entry added is a string, which toArray into a String[] requires.
        return out.toArray(new String[0]);
    }
}

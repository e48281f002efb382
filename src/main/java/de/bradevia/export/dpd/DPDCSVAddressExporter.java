package de.bradevia.export.dpd;

import de.bradevia.config.BradeviaConfiguration;
import de.bradevia.export.CSVAddressExporter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * CSV address exporter for DPD. One line per address, the columns in the field order of
 * DPDAddress.
 */
class DPDCSVAddressExporter extends CSVAddressExporter<DPDAddress> {

	DPDCSVAddressExporter(final BradeviaConfiguration configuration) {
		super(configuration);
	}

	@Override
	protected String[] getFields(final DPDAddress address) {
		final Collection<String> collection = new ArrayList<String>();
		collection.add(address.getFirstname());
		collection.add(address.getLastname());
		collection.add(address.getAdditionalAddressLine());
		collection.add(address.getStreet());
		collection.add(address.getHousenumber());
		collection.add(address.getPostalCode());
		collection.add(address.getCity());
		// The country is written as its two-letter code, like the Deutsche Post export.
		collection.add(address.getCountry() == null ? "" : address.getCountry().name());
		collection.add(address.isCheckAddressOnImport() ? "1" : "0");
		return collection.toArray(new String[0]);
	}
}
